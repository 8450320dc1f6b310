/*
 * Hands out numbered .bip file names in one storage directory, using an integer pivot kept in the
 * default shared preferences under "file_pivot". calculateFileName scans upward from the pivot to
 * the first name with no file and stores the pivot when it moved. lastFileName scans downward from
 * the pivot to the newest file that exists and never writes the pivot. decrementPivot steps the
 * stored pivot back by one. All three read the same pivot, name base and directory preferences, so
 * each call sees the others' writes.
 */
package com.ellenia.measip

import android.app.Application
import android.content.SharedPreferences
import android.os.Environment
import android.preference.PreferenceManager
import android.util.Log
import java.io.File

class BipFilenameUtil {
    companion object {
        /**
         * Queues the write with apply(); if the editor throws AbstractMethodError there, commit()
         * writes it synchronously instead.
         */
        fun setPivot(application: Application, pivot: Int) {
            Log.d("MEAS_IP", "setting filename pivot to $pivot")
            val editor: SharedPreferences.Editor =
                PreferenceManager.getDefaultSharedPreferences(application).edit()
            try {
                editor.putInt("file_pivot", pivot)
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
         * With no pivot stored this reads 0 and stores -1, and lastFileName then returns null
         * until the pivot is set again.
         */
        fun decrementPivot(application: Application) {
            val sp = PreferenceManager.getDefaultSharedPreferences(application)
            val pivot = sp.getInt("file_pivot", 0)
            setPivot(application, pivot - 1)
        }

        /**
         * Returns (name, full path). For example, with pivot 3 and meas_00003.bip and
         * meas_00004.bip present, it returns meas_00005.bip and stores 5. The loop only ends when
         * it finds a name with no file. A negative pivot is formatted as written, so -1 gives
         * meas_-0001.bip.
         */
        fun calculateFileName(application: Application): Pair<String, String> {
            val sp = PreferenceManager.getDefaultSharedPreferences(application)
            var file_pivot = sp.getInt("file_pivot", 0)
            val store_filename_base = sp.getString("store_filename_base", "meas")
            val store_path = sp.getString(
                "store_path",
                Environment.getExternalStorageDirectory().absolutePath
            )
            // Stays false when the first name is already free, so the stored pivot is only
            // rewritten after it advanced.
            var found_last = false
            while (true) {
                val next_file_name = String.format("%s_%05d.bip", store_filename_base, file_pivot)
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
         * Starts at the pivot itself because calculateFileName leaves it pointing at the name it
         * handed out. With pivot 5 and only meas_00003.bip present, it checks 5 and 4, then
         * returns 3. Returns null if no file exists from the pivot down to 0.
         */
        fun lastFileName(application: Application): Pair<String, String>? {
            val sp = PreferenceManager.getDefaultSharedPreferences(application)
            var file_pivot = sp.getInt("file_pivot", 0)
            val store_filename_base = sp.getString("store_filename_base", "meas")
            val store_path = sp.getString(
                "store_path",
                Environment.getExternalStorageDirectory().absolutePath
            )

            if (file_pivot < 0) {
                Log.d("MEAS_IP", "negative pivot: $file_pivot")
                return null
            }

            while (file_pivot >= 0) {
                val last_file_name = String.format("%s_%05d.bip", store_filename_base, file_pivot)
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
