/*
 * Exercises the time-log screen against the instrument object returned by Host.prepare(), which
 * each test sets to answer 13000 MN-voltage counts, with store_path on a temporary folder. Tests
 * reach the screen through the before-measurement screen's timelog button or start it directly. A
 * recording uses the shortest duration and ends in a save question: OK writes a .dat file and
 * cancel writes none. Other tests check the range, shift and auto buttons through the preferences
 * they store, the GPS columns from a simulated fix, what survives a rotation, what pause stops,
 * and that empty fields keep their values. Host.resetApp() runs after each test.
 */
package com.ellenia.measip

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TimeLogTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * This is set in setUp from Host.prepare() before any test body runs.
     */
    private lateinit var instrument: instrument.IpInstrument
    // range 0 of the Before measurement screen: gain 100, knormIP[0] = 1.26
    private val mV = 13000 * 1.26 / (32768 * 100.0) * 1000

    @Before
    fun setUp() {
        instrument = Host.prepare()
        // This is the count the instrument answers when the app reads the MN voltage.
        instrument.mnVoltageCounts = 13000
        // Saved .dat files land in the temporary folder, where the tests look for them.
        Host.prefs().edit().putString("store_path", folder.root.absolutePath).commit()
    }

    @After
    fun tearDown() = Host.resetApp()

    private fun timeLogScreen(): ActivityController<TimeLogActivity> {
        // Host.beforeMeasurement() gives the screen whose timelog button starts TimeLogActivity.
        // The controller is returned so that callers can pause or recreate the screen.
        val before = Host.beforeMeasurement().get()
        before.findViewById<Button>(R.id.button_timelog).performClick()
        return Host.next(before, TimeLogActivity::class.java)
    }

    private fun timeLog() = timeLogScreen().get()

    /** Record with the shortest duration (typed 0, clamped to 1 s). */
    private fun startRecording(activity: TimeLogActivity) {
        val duration = activity.findViewById<EditText>(R.id.timelog_edit_duration)
        duration.setText("0")
        // The DONE action makes the field check its text, and 0 is raised to the 1 s minimum.
        duration.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("1", duration.text.toString())
        activity.findViewById<Button>(R.id.timelog_record).performClick()
    }

    /** Record until the save question. */
    private fun record(activity: TimeLogActivity): AlertDialog {
        startRecording(activity)
        return saveQuestion()
    }

    private fun saveQuestion(): AlertDialog {
        // Waits until the newest dialog is an AlertDialog that is showing, which is the save
        // question that appears when the recording ends.
        Host.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun locationListeners(activity: TimeLogActivity) =
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).locationUpdateListeners

    /**
     * get(null) reads timer as a static field; a null value means no polling is scheduled.
     */
    private fun pollingTimer() = TimeLogActivity::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(null)

    @Test
    fun aRecordingIsSavedToADatFileWithTheInstrumentsVoltage() {
        val activity = timeLog()
        val ask = record(activity)
        // OK on the save question writes the recording to a file.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleUntil { true }
        // meas_00000.dat is the name the first save gets in the empty store folder.
        val lines = File(folder.root, "meas_00000.dat").readLines()
        assertEquals("MEASIP time log", lines[0])
        // The 1 s duration is written in milliseconds.
        assertEquals("Duration  1000", lines[7])
        assertEquals("Voltage(mV)        SysTime(GMT)", lines[9])
        // Rows start after the header at index 9, and the last line is dropped before the rows are
        // checked.
        val rows = lines.drop(10).dropLast(1)
        // A 1 s recording must give between 3 and 8 rows, a range that leaves room for timing.
        assertTrue(rows.size in 3..8)
        // Each row opens with the voltage as %10.2f, then two spaces and the system time, whose
        // year starts with 20.
        for (row in rows) assertTrue(row, row.startsWith(String.format("%10.2f  20", mV)))
    }

    @Test
    fun rangeButtonsZoomShiftAndStopAtTheirLimits() {
        val activity = timeLog()
        val prefs = Host.prefs()
        assertEquals(10f, prefs.getFloat("timelog_range_mv", 0f))
        val coarser = activity.findViewById<Button>(R.id.timelog_coarser)
        val finer = activity.findViewById<Button>(R.id.timelog_finer)
        var clicks = 0
        while (coarser.isEnabled) { coarser.performClick(); clicks++ }
        // Each coarser click doubles the range, so 10 * 2^14 = 163840, where the button disables
        // itself.
        assertEquals(14, clicks)
        assertEquals(163840f, prefs.getFloat("timelog_range_mv", 0f))
        while (finer.isEnabled) finer.performClick()
        // Finer halves the range down to 10 / 2^5 = 0.3125, after which coarser is enabled again.
        assertEquals(0.3125f, prefs.getFloat("timelog_range_mv", 0f))
        assertTrue(coarser.isEnabled)

        activity.findViewById<Button>(R.id.timelog_up).performClick()
        // One up step moves the shift by a tenth of the 0.3125 range, to -0.03125; two down steps
        // then end at +0.03125.
        assertEquals(-0.03125f, prefs.getFloat("timelog_shift_mv", 1f))
        activity.findViewById<Button>(R.id.timelog_down).performClick()
        activity.findViewById<Button>(R.id.timelog_down).performClick()
        assertEquals(0.03125f, prefs.getFloat("timelog_shift_mv", 1f))
        // Auto is clicked repeatedly until the stored shift lies within 1e-3 of the expected mV.
        Host.idleUntil {
            activity.findViewById<Button>(R.id.timelog_auto).performClick()
            Math.abs(prefs.getFloat("timelog_shift_mv", 0f) - mV) < 1e-3
        }
    }

    @Test
    fun withGpsRowsCarryTheLastLocation() {
        val activity = timeLog()
        // Ticking GPS makes the activity take location updates, so the simulated fix below reaches
        // it.
        activity.findViewById<CheckBox>(R.id.checkbox_gps).performClick()
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.longitude = 24.9384
        fix.latitude = 60.1699
        fix.time = 1_700_000_000_000
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // Waits until the activity's static longitude holds the fix.
        Host.idleUntil { TimeLogActivity.longitude == fix.longitude }
        val ask = record(activity)
        // recording_stream holds the recording's text while the save question is still open.
        val lines = TimeLogActivity.recording_stream!!.toString().lines()
        assertEquals("Voltage(mV)        SysTime(GMT)      Longitude   Latitude         GPSTime(GMT)", lines[9])
        // The first row ends with longitude and latitude to six decimals, followed by the fix time
        // in GMT to milliseconds.
        assertTrue(lines[10], lines[10].endsWith(" 24.938400  60.169900  2023.11.14 22:13:20.000"))
        // Cancel discards the recording, so no file is written.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idleUntil { true }
        assertFalse(File(folder.root, "meas_00000.dat").exists())
    }

    @Test
    fun aRecordingGoesOnAcrossRotationAndLeavingTheScreenStopsPollingAndGps() {
        val controller = timeLogScreen()
        controller.get().findViewById<CheckBox>(R.id.checkbox_gps).performClick()
        startRecording(controller.get())
        // recreate destroys and rebuilds the activity mid-recording, as a rotation does; the save
        // question still comes.
        controller.recreate()
        val rotated = controller.get()
        saveQuestion().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idleUntil { true }
        // After cancelling, the record button shows its idle label again and the GPS box is
        // enabled.
        assertEquals(rotated.getString(R.string.timelog_record), rotated.findViewById<Button>(R.id.timelog_record).text.toString())
        assertTrue(rotated.findViewById<CheckBox>(R.id.checkbox_gps).isEnabled)
        // The recreated activity holds exactly one location listener.
        assertEquals(1, locationListeners(rotated).size)

        controller.pause()
        // Pausing clears the static polling timer and removes every location listener; resuming
        // sets a timer again.
        assertNull(pollingTimer())
        assertTrue(locationListeners(rotated).isEmpty())
        controller.resume()
        assertNotNull(pollingTimer())
    }

    @Test
    fun withoutSamplesAutoCentresOnZeroAndAnEmptyPlotDraws() {
        val activity = Host.start(TimeLogActivity::class.java).get()
        // The activity is started directly, without a recording; with no samples, auto puts the
        // shift at 0.
        activity.findViewById<Button>(R.id.timelog_auto).performClick()
        assertEquals(0f, Host.prefs().getFloat("timelog_shift_mv", 1f))
        val plot = activity.findViewById<TimeLogView>(R.id.plot1)
        plot.setPoints(1000, java.util.ArrayDeque())
        // Drawing an empty point queue onto a 400 x 300 bitmap must not throw; nothing is asserted
        // afterwards.
        plot.draw(Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun emptySweepAndDurationFieldsKeepTheirValues() {
        val controller = Host.start(TimeLogActivity::class.java)
        val sweep = controller.get().findViewById<EditText>(R.id.timelog_edit_sweep)
        val duration = controller.get().findViewById<EditText>(R.id.timelog_edit_duration)
        for (field in listOf(sweep, duration)) {
            field.setText("")
            // An empty field confirmed with DONE is put back to its previous value.
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        assertEquals("1000", sweep.text.toString())
        // The duration is shown in seconds, 5 here.
        assertEquals("5", duration.text.toString())
        sweep.setText("")
        duration.setText("")
        // Pausing stores the last valid values even though both fields are empty again. The
        // duration is stored in milliseconds, so 5 s becomes 5000.
        controller.pause()
        assertEquals(1000, Host.prefs().getInt("timelog_sweep", 0))
        assertEquals(5000, Host.prefs().getInt("timelog_duration", 0))
    }
}
