/*
 * Runs whole measurements end to end against the paired IpInstrument. setUp gives it pulse counts
 * of 20000 and pause counts of 800 with a decay of 0.8, and sets the current to 100 with a
 * temporary store folder. go() then sets naccum and the tolerance, opens the screen before
 * measurement and presses Go. The tests follow what the measurement produces: the result dialog,
 * the meas_00000 .bip and .txt files, the plot screen and toasts. They also check how Save,
 * Terminate, a failing store path and a lost sync end the run, and Host.resetApp clears the
 * companions afterwards.
 */
package com.ellenia.measip

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import java.io.File
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToLong
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var instrument: instrument.IpInstrument

    @Before
    fun setUp() {
        instrument = Host.prepare()
        instrument.pulseCounts = 20000
        instrument.pauseCounts = 800
        instrument.decay = 0.8
        Host.prefs().edit().putString("store_path", folder.root.absolutePath).putInt("current", 100).commit()
    }

    @After
    fun tearDown() = Host.resetApp()

    private fun go(naccum: Int, tolerance: String = "1.5"): BeforeMeasurementActivity {
        // The tolerance is a string setting. At "-1" the error, which is at least 0, never falls
        // below it, so the runs below end only by Save, Terminate or reaching naccum.
        Host.prefs().edit().putInt("naccum", naccum).putString("measurement_tolerance", tolerance).commit()
        val activity = Host.beforeMeasurement().get()
        activity.findViewById<Button>(R.id.button_go).performClick()
        return activity
    }

    private fun dialogText(id: Int) =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(id).text.toString()

    private fun bip() = File(folder.root, "meas_00000.bip")

    /** The accumulation count, the second short of the saved .bip file. */
    private fun savedAccumulations() = bip().inputStream().use { PlotActivity.readShort(it); PlotActivity.readShort(it) }

    @Test
    fun goMeasuresSavesBipAndTxtAndOpensThePlot() {
        val activity = go(naccum = 4)
        val plot = Host.next(activity, PlotActivity::class.java).get()
        assertEquals("Pulses: 4", dialogText(R.id.measdlg_npulses))
        assertTrue(File(folder.root, "meas_00000.txt").readText().contains("Accumulations: 4"))
        assertTrue(File(folder.root, "meas_00000.txt").readText().contains("Synchronisation: front"))
        // the analysis found no signal, so both ranges are 0 and the gain cancels in the ratio
        val tstrob = ElgeoUtils.calcTimePoints(32).second
        var weighted = 0.0
        var logSum = 0.0
        // Worked: each of the first 14 time points weights ln(t) by the rounded decayed pause, 800
        // × 0.8^i (800, 640, 512, 410, …). The weighted sum is divided by the plain sum of ln(t)
        // times the 20000 pulse counts, in percent.
        for (i in 0 until 14) {
            logSum += ln(tstrob[i])
            weighted += ln(tstrob[i]) * (800 * 0.8.pow(i)).roundToLong()
        }
        val chargeability = 100.0 * weighted / (logSum * 20000)
        assertEquals(String.format("Chargeability: %.2f %%", chargeability), dialogText(R.id.measdlg_chargeability))

        // The plot title is the saved file name followed by a parenthesised timestamp.
        assertTrue(plot.title.startsWith("meas_00000.bip ("))
        val details = plot.findViewById<TextView>(R.id.plot_details_text).text.toString()
        assertTrue(details.contains(String.format("Chargeability = %.2f %%", chargeability)))
        // Uimp with both ranges at 0: 20000 × 1.26 / (100 × 32768) × 1000 ≈ 7.690 mV.
        assertTrue(details.contains(String.format("Uimp = %.3f mV", 20000 * 1.26 / (100 * 32768.0) * 1000)))

        // A new main screen shows the last chargeability, and Plot last opens the same file.
        val main = Host.start(MainActivity::class.java).get()
        assertEquals(String.format("%.2f %%", chargeability), main.findViewById<TextView>(R.id.text_chargeability).text)
        main.findViewById<Button>(R.id.button_plotlast).performClick()
        assertTrue(Host.next(main, PlotActivity::class.java).get().title.startsWith("meas_00000.bip"))
    }

    @Test
    fun accumulationStopsWhenTheErrorFallsBelowTheTolerance() {
        val activity = go(naccum = 10)
        Host.next(activity, PlotActivity::class.java)
        // impulse 5 finds the error (0 for a steady signal) below 1.5 %; the odd one is dropped
        assertEquals(4, savedAccumulations())
    }

    @Test
    fun saveStopsAndSavesWhatWasAccumulated() {
        // impulseMs = 100 slows each impulse, so the test can act while the run is still going.
        instrument.impulseMs = 100
        val activity = go(naccum = 60, tolerance = "-1")
        Host.idleUntil { BeforeMeasurementActivity.Nimp >= 3 }
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.measdlg_save).performClick()
        Host.next(activity, PlotActivity::class.java)
        // How many impulses finished before Save took effect depends on timing, so only a range is
        // asserted.
        assertTrue(savedAccumulations() in 2..10)
    }

    @Test
    fun terminateEndsWithoutSavingAndReturnsToTheMainScreen() {
        instrument.impulseMs = 100
        val activity = go(naccum = 8, tolerance = "-1")
        Host.idleUntil { BeforeMeasurementActivity.Nimp >= 2 }
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.measdlg_terminate).performClick()
        Host.next(activity, MainActivity::class.java)
        Host.idleUntil { BeforeMeasurementActivity.Nimp == 8 }
        Thread.sleep(200)
        Host.idleUntil { true }
        assertFalse(bip().exists())
    }

    @Test
    fun aFailedSaveShowsItsToastAndPlotsNothing() {
        // The store path points into a folder that is never created, so saving fails.
        Host.prefs().edit().putString("store_path", File(folder.root, "missing").absolutePath).commit()
        val activity = go(naccum = 4)
        Host.idleUntil { ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast() ==
            activity.getString(R.string.error_saving_file) }
        // Joining the measurement thread means nothing it posts later can start the plot before
        // the started intents are drained; lastFileName stays empty.
        BeforeMeasurementActivity.measurementThread!!.join(5000)
        Host.idleUntil { true }
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }
            .none { it.component?.className == PlotActivity::class.java.name })
        assertEquals("", ElgeoUtils.lastFileName)
    }

    @Test
    fun aSyncErrorEndsTheMeasurementAndFewerThanTwoImpulsesSaveNothing() {
        // syncLostAt = 1 ends the run with a sync error: its toast shows, and the last toast says
        // there is no data, with no .bip saved.
        instrument.syncLostAt = 1
        go(naccum = 4)
        Host.idleUntil { ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast() ==
            RuntimeEnvironment.getApplication().getString(R.string.toast_no_data) }
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.error_sync)))
        assertFalse(bip().exists())
    }
}
