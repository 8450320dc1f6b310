/*
 * Shows the plot settings screen: a PreferenceFragment loaded from settings_plot that keeps the
 * summary lines of plot_min and plot_scale showing their current values. The fragment's onCreate
 * adds change listeners that rewrite a summary when its value changes. onActivityCreated fills in
 * the first summaries from the default shared preferences, because the listeners only fire on
 * later changes.
 */
package com.ellenia.measip

import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity

class PlotSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // The fragment is added only on first creation, because on recreation the framework
        // restores the existing one and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // This replaces the whole content area, so the fragment covers the layout set just
            // above.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, MyPreferenceFragment()).commit();
        }
    }

    class MyPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_plot)

            for (key in arrayOf("plot_min")) {
                val e: Preference? = findPreference(key)
                if (e!= null) {
                    e.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
                        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                            // The summary shows the raw new value, for example "6".
                            preference.setSummary(newValue.toString())
                            // Returning true accepts the change, so the new value is saved.
                            return true
                        }
                    })
                }
            }
            for (key in arrayOf("plot_scale")) {
                val e: ListPreference? = findPreference(key) as ListPreference?
                if (e!= null) {
                    e.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
                        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                            // Maps the stored value to its readable entry, so the summary shows
                            // the label and not the internal value.
                            preference.setSummary(e.entries[e.findIndexOfValue(newValue as String)])
                            return true
                        }
                    })
                }
            }
        }
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            val activity = getActivity()
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplication())
            for (key in arrayOf("plot_min")) {
                val e = findPreference(key)
                // Reads the value as an int and shows 6 when nothing is stored.
                e.setSummary(prefs.getInt(key, 6).toString())
            }
            for (key in arrayOf("plot_scale")) {
                val e = findPreference(key) as ListPreference?
                val v = e?.findIndexOfValue(prefs.getString(key, ""))
                // A negative index means the stored string, or the empty default, matches no entry
                // value, so the summary is left as it is.
                if (v != null && v >= 0) {
                    e!!.setSummary(e.entries[v] as String)
                }
            }
        }
    }
}
