/*
 * Hosts a preference screen for measurement settings and keeps each setting's summary in step with
 * its stored value. onCreate attaches change listeners, and onActivityCreated fills the
 * storage-directory choices, writes summaries and sets which preferences are visible. Both steps
 * read and write the same default SharedPreferences. The sync_mode and range_selection entries are
 * taken off the screen or put back depending on sync_type and sync_mode. Stored references to
 * those two entries let addOrRemove restore them later.
 */
package com.ellenia.measip

import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity

import androidx.appcompat.app.AppCompatActivity

import com.obsez.android.lib.filechooser.ChooserDialog

import java.io.File

class MeasurementSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Add the fragment only on a fresh start, because on recreation the framework restores the
        // existing fragment and a second replace would rebuild it needlessly.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, MyPreferenceFragment())
                .commit()
        }
    }

    class MyPreferenceFragment : PreferenceFragment() {
        /**
         * These fields hold the two entries that can be removed, since findPreference no longer
         * finds a preference once it is off the screen.
         */
        private var pref_sync_mode : Preference? = null
        private var pref_range_selection : Preference? = null

        /**
         * Does nothing if the entry is already in the requested state, so calling it twice is
         * harmless. When adding, it uses the stored pref_global object, because findPreference on
         * the key returns null at that point.
         */
        private fun addOrRemove(add: Boolean, key: String, pref_global: Preference?) {
            val preference = findPreference(key)
            if (add) {
                if (preference == null) {
                    Log.d("MEAS_IP", "adding preference $key")
                    preferenceScreen.addPreference(pref_global)
                }
            } else {
                if (preference != null) {
                    Log.d("MEAS_IP", "removing preference $key")
                    preferenceScreen.removePreference(preference)
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_measurement)
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity.application)

            val pref_file_location = findPreference("prm_file_location")
            // The chooser starts at prm_file_location, falls back to store_path, then to the
            // external storage root, and lists only files ending in .prm. Returning true marks the
            // click as handled.
            pref_file_location.setOnPreferenceClickListener {
                val chooserdialog = ChooserDialog()
                chooserdialog.with(activity)
                    .withStartFile(preferences.getString("prm_file_location", preferences.getString("store_path", Environment.getExternalStorageDirectory().absolutePath)))
                    .withFilterRegex(false, false, ".*\\.(prm)")
                    .titleFollowsDir(true)
                    .displayPath(true)
                    .customizePathView { view ->
                        //make it right aligned
                        view.gravity = Gravity.RIGHT
                    }
                    .withChosenListener { path, _ ->
                    Log.d("MEAS_IP", "got path: $path")
                    pref_file_location.summary = path.toString()
                    val editor = preferences.edit()
                    editor.putString("prm_file_location", path.toString())
                    // If apply is not implemented and throws AbstractMethodError, commit writes
                    // the value synchronously instead; the same fallback is used wherever the
                    // editor is saved.
                    try {
                        editor.apply()
                    } catch (e: AbstractMethodError) {
                        editor.commit()
                    }
                }.build().show()
                true
            }

            // Capture these before any listener can remove them, so addOrRemove always has an
            // object to re-add.
            pref_sync_mode = findPreference("sync_mode")
            pref_range_selection = findPreference("range_selection")

            for (key in arrayOf("root_dir_location", "store_path", "store_filename_base", "dat_store_filename_base", "naccum", "Timp", "measurement_tolerance")) {
                val pref = findPreference(key)
                pref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                        // Any change to a storage path or a filename base calls
                        // BipFilenameUtil.setPivot with 0.
                        if ((key == "root_dir_location") || (key == "store_path") ||
                            (key == "store_filename_base") || (key == "dat_store_filename_base")) {
                            BipFilenameUtil.setPivot(activity.application, 0)
                        }
                        preference.summary = newValue.toString()
                        // The root choice comes from a ListPreference, so newValue is a String
                        // here.
                        if (key == "root_dir_location") {
                            val store_path = findPreference("store_path")
                            store_path?.summary = newValue as String
                            // make store_path follow the root immediately
                            val editor = preferences.edit()
                            editor.putString("store_path", newValue as String)
                            try {
                                editor.apply()
                            } catch (e: AbstractMethodError) {
                                editor.commit()
                            }
                        }
                        // Returning true lets the framework persist newValue after this listener
                        // runs.
                        return true
                    }
                }
            }
            for (key in arrayOf("range_selection", "sync_type", "sync_mode", "measure_sign")) {
                val prefs  = findPreference(key) as ListPreference
                prefs.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                        val entries = prefs.entries
                        // The summary shows the human-readable entry label that matches the chosen
                        // value, not the raw value.
                        preference.summary = entries[prefs.findIndexOfValue(newValue as String)]
                        // With cable, sync_mode is hidden and range_selection is always shown.
                        // With any other type, sync_mode is shown and range_selection follows the
                        // check below.
                        if (key == "sync_type") {
                            // remove sync_mode if cable selected
                            addOrRemove(newValue != "cable", "sync_mode", pref_sync_mode)
                            // show range selection if cable selected
                            if (newValue == "cable") {
                                addOrRemove(true, "range_selection", pref_range_selection)
                            }
                        }
                        if ((key == "sync_type" && newValue != "cable") || (key == "sync_mode")) {
                            // The listener runs before the new value is saved, so newValue is used
                            // when sync_mode itself changed. Otherwise the stored sync_mode is
                            // read. Example: switching sync_type away from cable while the stored
                            // sync_mode is manual re-adds sync_mode and removes range_selection.
                            val sync_mode = if (key == "sync_mode") newValue else preferences.getString("sync_mode", "")
                            addOrRemove(sync_mode == "automatic", "range_selection", pref_range_selection)
                        }
                        // force update
                        fragmentManager.beginTransaction().detach(this@MyPreferenceFragment).attach(this@MyPreferenceFragment).commit()
                        return true
                    }
                }
            }
        }

        /**
         * Runs after onCreate has loaded the preferences, so every findPreference lookup below can
         * find its entry.
         */
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity.application)
            var values : Array<CharSequence>
            val list = findPreference("root_dir_location") as ListPreference?
            if (Build.VERSION.SDK_INT >= 19) {
                // An unavailable volume comes back as a null entry and is left out.
                val fns : Array<File?> = activity.getExternalFilesDirs(null)
                values = fns.filterNotNull().map { x: File -> x.absolutePath }.toTypedArray()
            } else {
                values = arrayOf(Environment.getExternalStorageDirectory().absolutePath)
            }
            // Label and value are the same path, so the summary and the stored value read
            // identically.
            list?.entries = values
            list?.entryValues = values

            for (key in arrayOf("prm_file_location", "root_dir_location", "store_path", "store_filename_base", "dat_store_filename_base", "Timp", "measurement_tolerance")) {
                val pref = findPreference(key)
                // The check that values is not empty guarantees that values[0] exists. An empty
                // stored path is replaced by the first listed directory, and that value is saved.
                if (((key == "store_path") || (key == "root_dir_location")) && values.isNotEmpty()) {
                    // empty default value for these string settings can cause subtle breakage
                    var summary = preferences.getString(key, "")
                    if (summary == "") {
                        val editor = preferences.edit()
                        summary = values[0].toString()
                        editor.putString(key, summary)
                        try {
                            editor.apply()
                        } catch (e: AbstractMethodError) {
                            editor.commit()
                        }
                    }
                    pref.summary = summary
                    Log.d("MEAS_IP", "$key set to $summary")
                } else {
                    // general settings (text boxes) most probably should never be empty, and if they are,
                    // that should not lead to any problems, hence the default string is ""
                    pref.summary = preferences.getString(key, "")
                }
            }

            for (key in arrayOf("naccum")) {
                // naccum is stored as an Int, unlike the text settings above, and reads as 10 when
                // absent.
                findPreference(key).summary = preferences.getInt(key, 10).toString()
            }

            for (key in arrayOf("range_selection", "sync_type", "sync_mode", "measure_sign")) {
                val prefs = findPreference(key) as ListPreference?
                if (prefs != null) {
                    // findIndexOfValue returns -1 for an unset or unknown value, so in that case
                    // the summary is left untouched.
                    val index = prefs.findIndexOfValue(preferences.getString(key, ""))
                    if (index >= 0) {
                        val entries = prefs.entries
                        val value = entries[index] as String
                        prefs.summary = value
                    }
                }
            }
            // Initial visibility follows the same rule as the change listener: cable hides
            // sync_mode, otherwise a manual sync_mode hides range_selection.
            if (preferences.getString("sync_type", defaultSyncType) == "cable") {
                addOrRemove(false, "sync_mode", findPreference("sync_mode"))
            } else {
                if (preferences.getString("sync_mode", defaultSyncMode) == "manual") {
                    addOrRemove(false, "range_selection", findPreference("range_selection"))
                }
            }

        }

    }
}
