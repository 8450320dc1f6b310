/*
 * Settings screen that edits two list-style preferences through an embedded preference fragment
 * and eight numeric parameters through edit boxes, all kept in the default SharedPreferences. On
 * creation the activity places the fragment in the vp_settings container and fills each box from
 * its stored float or a default. On pause each box is parsed back and written under the same key.
 * The fragment keeps its preference summaries in line with stored values, and resizes the
 * container to the list's full content height so the list does not scroll inside it.
 */
package com.ellenia.measip

import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.View
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class VPSettingsActivity : AppCompatActivity() {

    class MyPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // The loops below attach listeners only to keys that this XML defines, since
            // findPreference finds nothing otherwise.
            addPreferencesFromResource(R.xml.setting_vp_type)
            for (key in arrayOf("movement_type"))
                if (findPreference(key) != null) {
                    val preference = findPreference(key) as ListPreference

                    preference.setOnPreferenceChangeListener { pref, o ->
                        val entries = preference.entries
                        // The new value is looked up among the entry values, and the summary shows
                        // the readable entry at that index.
                        pref.summary = entries[preference.findIndexOfValue(o as String)]
                        // Returning true accepts the change, so the preference stores the new
                        // value.
                        true
                    }
                }
            for (key in arrayOf("measurement_step"))
                if (findPreference(key) != null) {
                    val preference = findPreference(key)
                    // The step summary shows the new value as is, with no lookup.
                    preference.setOnPreferenceChangeListener { preference, o ->
                        preference.summary = o.toString()
                        true
                    }
                }
        }

        /**
         * Iteratively measure the required height of the ListView by summing up all the elements.
         * The result is used to resize the view containing the ListView, getting rid of the scrollable area.
         */
        private fun updateView() {
            if (view != null) {
                val v = view.findViewById<ListView>(android.R.id.list)
                v.requestLayout() // shouldn't be necessary!

                val adapter = v.adapter
                if (adapter != null) {
                    // iterative computation of ListView height
                    val count = adapter.count
                    var ListViewHeight = 0
                    (0 until count).forEach {
                        val listItem = adapter.getView(it, null, v)
                        // UNSPECIFIED specs let each row report its natural height, not limited by
                        // the list's current size.
                        listItem.measure(
                                makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                        ListViewHeight += listItem.measuredHeight
                    }

                    // resize the view that contains the fragment
                    val viewroot = getActivity().findViewById<LinearLayout>(R.id.vp_settings)
                    val layoutParams = viewroot.layoutParams
                    // Adds one divider per item: 4 rows of 120 px with a 2 px divider give 4*120 +
                    // 2*4 = 488 px.
                    layoutParams.height = ListViewHeight + v.dividerHeight * adapter.count
                    // Assigning the params back makes the container lay out again with the new
                    // height.
                    viewroot.layoutParams = layoutParams

                }
            }
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // The listeners fire only on later changes, so the first summaries are read here from
            // the stored values.
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity.application)

            for (key in arrayOf("movement_type"))
                if (findPreference(key) != null) {
                    val preference = findPreference(key) as ListPreference
                    val index = preference.findIndexOfValue(prefs.getString(key, ""))

                    // A value that is missing or not among the entry values gives -1 and leaves
                    // the summary as it is.
                    if (index >= 0)
                        preference.summary = preference.entries[index] as String
                }
            for (key in arrayOf("measurement_step"))
                if (findPreference(key) != null) {
                    val preference = findPreference(key)
                    preference.summary = prefs.getString(key, defaultMeasurementStep)
                }
            // Called here because the fragment's view exists by now; updateView does nothing while
            // view is null.
            updateView()

        }
    }


    /**
     * The three lists are parallel: index i gives an edit box, its preference key and its default.
     * zip stops at the shortest list, so all three must keep the same length and order.
     */
    private val list_id = listOf(R.id.edit_PRA, R.id.edit_PKA, R.id.edit_PRB, R.id.edit_PKB, R.id.edit_PRM, R.id.edit_PKM, R.id.edit_PRN, R.id.edit_PKN)
    private val list_str = listOf("PRA", "PKA", "PRB", "PKB", "PRM", "PKM", "PRN", "PKN")
    private val list_default = listOf(defaultPR, defaultPKA, defaultPR, defaultPKB, defaultPR, defaultPKM, defaultPR, defaultPKN)

    override fun onPause() {
        super.onPause()
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val editor = prefs.edit()

        // edit box contents must not be incremented here
        ElgeoUtils.canIncrement = false
        list_id.zip(list_str).forEach {
            val edit_box = findViewById<EditText>(it.first)
            try {
                // Text that does not parse as a float is skipped, so the value stored earlier
                // under that key stays.
                editor.putFloat(it.second, edit_box.text.toString().toFloat())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            editor.apply()
        } catch (e: AbstractMethodError) {
            editor.commit() // fallback, preferences will save but app will lose responsiveness
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vp_settings_activity)

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would make a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.vp_settings, MyPreferenceFragment())
                    .commit()
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        list_id.zip(list_str).zip(list_default).forEach {
            val edit_box = findViewById<EditText>(it.first.first)
            // Keys never saved fall back to their defaults, so the PKA box shows defaultPKA until
            // a value is stored.
            edit_box.setText(prefs.getFloat(it.first.second, it.second).toString())
        }
    }

}
