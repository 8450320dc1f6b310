/*
 * Does the same numbered-file bookkeeping as the .bip helper, but for .dat files. It keeps its own
 * pivot under "dat_file_pivot" and its own name base under "dat_store_filename_base", and shares
 * "store_path" with the .bip names. calculateFileName walks up to the first free name and stores
 * the pivot when it advanced. lastFileName walks down to the newest existing file. decrementPivot
 * rewinds the stored pivot by one.
 */
package com.ellenia.measip

import android.app.Application
import android.content.SharedPreferences
import android.os.Environment
import android.preference.PreferenceManager
import android.util.Log
import java.io.File

class DatFilenameUtil {
    companion object {
        /**
         * Tries apply() first and falls back to a blocking commit() only when apply() throws
         * AbstractMethodError.
         */
        fun setPivot(application: Application, pivot: Int) {
            Log.d("MEAS_IP", "setting dat filename pivot to $pivot")
            val editor: SharedPreferences.Editor =
                PreferenceManager.getDefaultSharedPreferences(application).edit()
            try {
                editor.putInt("dat_file_pivot", pivot)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                editor.apply()
            } catch (e: AbstractMethodError) {
                editor.commit() //fall back when apply() is unavailable
            }
        }

        /**
         * The default of 0 means an unset pivot becomes -1, which makes lastFileName return null.
         */
        fun decrementPivot(application: Application) {
            val sp = PreferenceManager.getDefaultSharedPreferences(application)
            val pivot = sp.getInt("dat_file_pivot", 0)
            setPivot(application, pivot - 1)
        }

        /**
         * Example: pivot 0 with meas_00000.dat present and meas_00001.dat missing returns
         * ("meas_00001.dat", "<store_path>/meas_00001.dat") and stores 1. If the very first name
         * is free, nothing is written. The loop runs until it meets a missing file.
         */
        fun calculateFileName(application: Application): Pair<String, String> {
            val sp = PreferenceManager.getDefaultSharedPreferences(application)
            var file_pivot = sp.getInt("dat_file_pivot", 0)
            val store_filename_base = sp.getString("dat_store_filename_base", "meas")
            val store_path = sp.getString(
                "store_path",
                Environment.getExternalStorageDirectory().absolutePath
            )
            // Set only after one existing file has been skipped, which limits preference writes to
            // pivots that changed.
            var found_last = false
            while (true) {
                val next_file_name = String.format("%s_%05d.dat", store_filename_base, file_pivot)
                val next_file_path = String.format("%s/%s", store_path, next_file_name)
                val file = File(next_file_path)
                if (!file.exists()) {
                    if (found_last) {
                        setPivot(application, file_pivot)
                    }
                    return Pair(next_file_name, next_file_path)
                }
                file_pivot++
                found_last = true
            }
        }

        /**
         * Checks the pivot's own name first, then each lower number down to 0. For example, pivot
         * 2 with only meas_00000.dat present returns that file. Returns null when nothing exists,
         * and leaves the stored pivot unchanged.
         */
        fun lastFileName(application: Application): Pair<String, String>? {
            val sp = PreferenceManager.getDefaultSharedPreferences(application)
            var file_pivot = sp.getInt("dat_file_pivot", 0)
            val store_filename_base = sp.getString("dat_store_filename_base", "meas")
            val store_path = sp.getString(
                "store_path",
                Environment.getExternalStorageDirectory().absolutePath
            )

            if (file_pivot < 0) {
                Log.d("MEAS_IP", "negative pivot: $file_pivot")
                return null
            }

            while (file_pivot >= 0) {
                val last_file_name = String.format("%s_%05d.dat", store_filename_base, file_pivot)
                val last_file_path = String.format("%s/%s", store_path, last_file_name)
                val file = File(last_file_path)
                if (file.exists()) {
                    return Pair(last_file_name, last_file_path)
                }
                file_pivot--
            }
            return null
        }
    }
}
