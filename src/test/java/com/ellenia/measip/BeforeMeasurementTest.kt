/*
 * Exercises the screen shown before a measurement against the IpInstrument that Host.prepare
 * pairs. Each test sets instrument counts or settings and opens the screen through
 * Host.beforeMeasurement, which connects and then presses Repeat. Host.idleUntil then pumps the
 * main looper until the polled text or the instrument's data memory reaches the expected value,
 * and the test asserts. Host.resetApp after each test clears the connection, timers and range
 * companions, which would otherwise carry over into the next test.
 */
package com.ellenia.measip

import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeforeMeasurementTest {
    private lateinit var instrument: instrument.IpInstrument

    @Before
    fun setUp() {
        instrument = Host.prepare()
    }

    @After
    fun tearDown() = Host.resetApp()

    private fun voltageText(a: BeforeMeasurementActivity) = a.findViewById<TextView>(R.id.voltage).text.toString()

    @Test
    fun showsTheLiveMnVoltageAndOverflow() {
        instrument.mnVoltageCounts = 1000
        val activity = Host.beforeMeasurement().get()
        // pause range 0: gain 100, knormIP[0] = 1.26
        val mV = 1000 * 1.26 / (100 * 32768.0) * 1000
        Host.idleUntil { voltageText(activity) == String.format("%4.3f mV", mV) }
        // VoltageView keeps its bar level in a private field, read here by reflection; 1000 / 27e3
        // is about 0.037.
        val bar = VoltageView::class.java.getDeclaredField("value").apply { isAccessible = true }
        assertEquals(1000 / 27e3f, bar.get(activity.findViewById(R.id.voltage_view)))

        // At -30000 counts the screen must switch to the overflow string and colour the text red,
        // as the next two lines assert.
        instrument.mnVoltageCounts = -30000
        Host.idleUntil { voltageText(activity) == activity.getString(R.string.Uimp_overflow) }
        assertEquals(activity.getColor(R.color.red), activity.findViewById<TextView>(R.id.voltage).currentTextColor)
    }

    @Test
    fun withoutAConnectionGoIsDisabledAndNothingIsPolled() {
        // The screen is started directly rather than through Host.beforeMeasurement, so no
        // connection exists: after idling, Go is still disabled and the voltage text is empty.
        val activity = Host.start(BeforeMeasurementActivity::class.java).get()
        Host.idleUntil { true }
        assertFalse(activity.findViewById<Button>(R.id.button_go).isEnabled)
        assertEquals("", voltageText(activity))
    }

    @Test
    fun infoLinesFollowTheSettings() {
        // commit writes synchronously, so the three settings are in place before the screen is
        // built.
        Host.prefs().edit().putString("sync_type", "cable").putString("range_selection", "manual")
            .putString("Timp", "2").commit()
        val activity = Host.beforeMeasurement().get()
        assertEquals(activity.getString(R.string.info_sync_cable), activity.findViewById<TextView>(R.id.text_sync).text)
        assertEquals(activity.getString(R.string.info_ranges_manual), activity.findViewById<TextView>(R.id.text_ranges).text)
        assertEquals("Pulse: 2 s", activity.findViewById<TextView>(R.id.text_pulse).text.toString())
    }

    @Test
    fun coarserAndFinerChangeTheRangeAndWriteItToTheInstrument() {
        instrument.mnVoltageCounts = 5000
        val controller = Host.beforeMeasurement()
        val activity = controller.get()
        val coarser = activity.findViewById<Button>(R.id.button_coarser)
        val finer = activity.findViewById<Button>(R.id.button_finer)
        // Finer starts disabled on the pause range, and three Coarser clicks reach 10 V, where
        // Coarser is disabled too.
        assertFalse(finer.isEnabled)
        coarser.performClick()
        assertEquals("Pause range: 100 mV", activity.findViewById<TextView>(R.id.text_range).text.toString())
        // pause range at index 49, its shift at 26, the gain factor Kcomp at 22 of the block at 0x3F91
        Host.idleUntil { instrument.dataMemory[0x3F91 + 49] == 2 }
        assertEquals(ElgeoUtils.kshiftIP[1] and 0xFFFF, instrument.dataMemory[0x3F91 + 26])
        assertEquals(3200, instrument.dataMemory[0x3F91 + 22])
        // the live voltage goes on, converted on the new range: gain 10, knormIP[1], two decimals
        val mV = 5000 * ElgeoUtils.knormIP[1] / (10 * 32768.0) * 1000
        Host.idleUntil { voltageText(activity) == String.format("%4.2f mV", mV) }
        coarser.performClick()
        coarser.performClick()
        assertFalse(coarser.isEnabled)
        assertEquals("Pause range: 10 V", activity.findViewById<TextView>(R.id.text_range).text.toString())

        // The pulse radio shows the pulse range, which Finer changes independently of the pause
        // range chosen above.
        activity.findViewById<Button>(R.id.radio_pulse).performClick()
        finer.performClick()
        assertEquals("Pulse range: 10 mV", activity.findViewById<TextView>(R.id.text_range).text.toString())

        // After a full teardown, a freshly started screen still shows the pulse selection with 10
        // mV, and switching back shows the pause range at 10 V, so both choices are restored.
        controller.pause().stop().destroy()
        val reopened = Host.start(BeforeMeasurementActivity::class.java).get()
        assertEquals("Pulse range: 10 mV", reopened.findViewById<TextView>(R.id.text_range).text.toString())
        reopened.findViewById<Button>(R.id.radio_pause).performClick()
        assertEquals("Pause range: 10 V", reopened.findViewById<TextView>(R.id.text_range).text.toString())
    }

    @Test
    fun compensationStoresTheInstrumentsValue() {
        instrument.compensationCounts = 2100
        val activity = Host.beforeMeasurement().get()
        // after a range change, whose parameter block is written over the published addresses
        activity.findViewById<Button>(R.id.button_coarser).performClick()
        Host.idleUntil { instrument.dataMemory[0x3F91 + 49] == 2 }
        // Comp reads the instrument's compensation value into the Ncomp companion and slot 33 of
        // prm_array; waiting on Ncomp lets the background read finish before prm_array is checked.
        activity.findViewById<Button>(R.id.button_comp).performClick()
        Host.idleUntil { BeforeMeasurementActivity.Ncomp == 2100 }
        assertEquals(2100, BeforeMeasurementActivity.prm_array[33])
    }
}
