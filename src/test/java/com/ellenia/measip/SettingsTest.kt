/*
 * Drives the app's three settings screens under Robolectric, opening each from the main screen's
 * menu and checking what the preferences show as summaries and what lands in the shared
 * preferences that Host.prefs() returns. Helpers reach a PreferenceFragment through open and then
 * act on it in one of three ways: tap clicks a list row, choose applies a list value the way its
 * dialog would, and okLatestDialog presses OK on the newest dialog. Each UI action is followed by
 * a Host.idleUntil call before anything is asserted. Some tests seed preferences before the screen
 * opens, so the screen shows them on creation.
 */
package com.ellenia.measip

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * TemporaryFolder gives each test a fresh directory, used as store_path and as the folder the
     * file chooser lists.
     */
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // Host.prepare() runs before every test; the time-log tests use its result, but these
        // tests do not.
        Host.prepare()
    }

    /** The settings screen that the main screen's menu item opens. */
    private fun open(item: Int, cls: Class<out Activity>, container: Int): PreferenceFragment {
        val main = Host.start(MainActivity::class.java).get()
        shadowOf(main).clickMenuItem(item)
        // Host.next is given the main activity and the expected class, and its controller's get()
        // is the settings screen the menu click started.
        val settings = Host.next(main, cls).get()
        Host.idleUntil { true }
        // The container is the view id that holds the screen's fragment; the measurement and plot
        // screens use android.R.id.content. The cast throws ClassCastException if something else
        // sits there.
        return settings.fragmentManager.findFragmentById(container) as PreferenceFragment
    }

    /** A tap on the preference's row in the fragment's list. */
    private fun tap(fragment: PreferenceFragment, key: String) {
        val list = fragment.view.findViewById<ListView>(android.R.id.list)
        // first throws NoSuchElementException when no row has this key, so a missing preference
        // fails the test here. Every adapter item is cast to Preference.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Preference).key == key }
        // The row view comes from the adapter because performItemClick needs one; the click goes
        // through the list's item-click path, which opens the preference's dialog.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        Host.idleUntil { true }
    }

    /** A choice in a list preference, as its dialog makes it. */
    private fun choose(fragment: PreferenceFragment, key: String, value: String) {
        val pref = fragment.findPreference(key) as ListPreference
        // Like the preference's own dialog, this stores the value only when the change listener
        // accepts it; a refused value leaves the old one.
        if (pref.onPreferenceChangeListener.onPreferenceChange(pref, value)) pref.value = value
        Host.idleUntil { true }
    }

    private fun okLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleUntil { true }
    }

    @Test
    fun measurementSettingsShowStoreAndFollowTheirRules() {
        // Writing 42 bytes makes calib.prm a non-empty file; other.bip is empty and has another
        // extension, and only calib.prm is listed by the chooser below.
        val prm = File(folder.root, "calib.prm").apply { writeBytes(ByteArray(42)) }
        File(folder.root, "other.bip").writeText("")
        // store_path points at the temporary folder, and file_pivot is 7 so that its reset to 0
        // below can be seen.
        Host.prefs().edit().putString("store_path", folder.root.absolutePath).putInt("file_pivot", 7).commit()
        var fragment = open(R.id.action_measurement_settings, MeasurementSettingsActivity::class.java, android.R.id.content)
        // naccum was never stored, so 10 is the summary shown for its default.
        assertEquals("10", fragment.findPreference("naccum").summary)
        assertEquals(folder.root.absolutePath, fragment.findPreference("store_path").summary)

        tap(fragment, "prm_file_location")
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        val list = Host.find(chooser.window!!.decorView, ListView::class.java)!!
        // The chooser lists ".." first, then calib.prm; other.bip does not appear.
        assertEquals(listOf("..", "calib.prm"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Row 1 is calib.prm; choosing it stores its absolute path under prm_file_location.
        list.performItemClick(null, 1, 1)
        assertEquals(prm.absolutePath, Host.prefs().getString("prm_file_location", ""))

        val root = fragment.findPreference("root_dir_location") as ListPreference
        // The first root entry is the activity's first external files directory.
        assertEquals(fragment.activity.getExternalFilesDirs(null)[0].absolutePath, root.entryValues[0].toString())
        // The listener is called directly and the preference value is never set, so the listener
        // itself writes store_path and resets file_pivot from 7 to 0.
        root.onPreferenceChangeListener.onPreferenceChange(root, root.entryValues[0].toString())
        assertEquals(root.entryValues[0].toString(), Host.prefs().getString("store_path", ""))
        assertEquals(0, Host.prefs().getInt("file_pivot", -1))

        tap(fragment, "naccum")
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<NumberPicker>(R.id.number_picker).value = 6
        // The picker was set to 6, yet OK stores 12 under naccum, so the stored count is not the
        // raw picker value; the summary follows the stored 12.
        okLatestDialog()
        assertEquals(12, Host.prefs().getInt("naccum", 0))
        assertEquals("12", fragment.findPreference("naccum").summary)

        (fragment.findPreference("measurement_tolerance") as EditTextPreference).text = "2.5"
        // EditTextPreference keeps its text as a string, so the tolerance is read back with
        // getString.
        assertEquals("2.5", Host.prefs().getString("measurement_tolerance", ""))
        // A non-empty text such as 2.5 does not disable the preference's dependents.
        assertFalse(fragment.findPreference("measurement_tolerance").shouldDisableDependents())

        choose(fragment, "sync_type", "cable")
        // Choosing cable replaces the fragment in the content container, so it is looked up again.
        // The cable screen has no sync_mode but does have range_selection.
        fragment = fragment.activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        assertNull(fragment.findPreference("sync_mode"))
        assertNotNull(fragment.findPreference("range_selection"))
        choose(fragment, "sync_type", "front")
        // Choosing front brings sync_mode back on this same fragment, without a new lookup.
        assertNotNull(fragment.findPreference("sync_mode"))
        choose(fragment, "sync_mode", "manual")
        // Choosing manual removes range_selection.
        assertNull(fragment.findPreference("range_selection"))
        // The summary shows the entry label Manual, not the stored value manual.
        assertEquals("Manual", fragment.findPreference("sync_mode").summary)
    }

    @Test
    fun measurementSettingsOpenWithAnUnavailableVolume() {
        // With the storage state set to unknown the screen still opens, and the root list has no
        // entries.
        ShadowEnvironment.setExternalStorageState("unknown")
        val fragment = open(R.id.action_measurement_settings, MeasurementSettingsActivity::class.java, android.R.id.content)
        assertEquals(0, (fragment.findPreference("root_dir_location") as ListPreference).entryValues.size)
    }

    @Test
    fun plotSettingsShowAndStoreTheirValues() {
        val fragment = open(R.id.action_plot_settings, PlotSettingsActivity::class.java, android.R.id.content)
        // plot_min shows 6 before any change.
        assertEquals("6", fragment.findPreference("plot_min").summary)
        tap(fragment, "plot_min")
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<NumberPicker>(R.id.number_picker).value = 9
        okLatestDialog()
        // Unlike naccum, the plot_min picker value 9 is stored as 9.
        assertEquals(9, Host.prefs().getInt("plot_min", 0))
        assertEquals("9", fragment.findPreference("plot_min").summary)
        choose(fragment, "plot_scale", "logarithmic")
        assertEquals("logarithmic", Host.prefs().getString("plot_scale", ""))
        // The stored value is logarithmic, while the summary shows the entry label Logarithmic.
        assertEquals("Logarithmic", fragment.findPreference("plot_scale").summary)
    }

    @Test
    fun electrodeLayoutLoadsAndSavesItsFieldsAndPreferences() {
        // PKM 300 and PKA 55 are seeded before the screen reads them. PRN is not seeded and shows
        // 1.0.
        Host.prefs().edit().putFloat("PKM", 300f).putFloat("PKA", 55f).commit()
        val main = Host.start(MainActivity::class.java).get()
        shadowOf(main).clickMenuItem(R.id.action_vp_settings)
        // The controller is kept so that the screen can be paused below.
        val controller = Host.next(main, VPSettingsActivity::class.java)
        val vp = controller.get()
        Host.idleUntil { true }
        assertEquals("300.0", vp.findViewById<EditText>(R.id.edit_PKM).text.toString())
        assertEquals("1.0", vp.findViewById<EditText>(R.id.edit_PRN).text.toString())
        vp.findViewById<EditText>(R.id.edit_PRN).setText("4.5")
        // Text that is not a number goes into the PKA field; after the pause PKA still holds 55.
        vp.findViewById<EditText>(R.id.edit_PKA).setText("not a number")

        // Here the preferences sit in a fragment inside the vp_settings container, beside the edit
        // fields.
        val fragment = vp.fragmentManager.findFragmentById(R.id.vp_settings) as PreferenceFragment
        assertEquals("10.0", fragment.findPreference("measurement_step").summary)
        choose(fragment, "movement_type", "move_mn")
        assertEquals("Move M and N only", fragment.findPreference("movement_type").summary)
        val step = fragment.findPreference("measurement_step") as EditTextPreference
        // This follows the same accept-then-store order as choose, here for an EditTextPreference:
        // the listener accepts 12.5 and the summary follows it.
        if (step.onPreferenceChangeListener.onPreferenceChange(step, "12.5")) step.text = "12.5"
        assertEquals("12.5", step.summary)

        // Pausing writes the fields to preferences: PRN becomes 4.5, while the unparseable PKA
        // leaves 55 stored.
        controller.pause()
        assertEquals(4.5f, Host.prefs().getFloat("PRN", 0f))
        assertEquals(55f, Host.prefs().getFloat("PKA", 0f))
        // the stored step and movement type move only M and N, by 12
        MainActivity.moveSetting(Host.prefs())
        assertEquals(55f, Host.prefs().getFloat("PKA", 0f))
        // 300 + 12 = 312 for PKM, while PKA stays at 55.
        assertEquals(312f, Host.prefs().getFloat("PKM", 0f))
    }
}
