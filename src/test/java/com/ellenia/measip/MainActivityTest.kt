/*
 * Checks the main screen's idle state, its connect and disconnect cycle through the Bluetooth menu
 * item and device list, and its handling of a connection that fails. setUp pairs the instrument
 * through Host.prepare and points store_path at a fresh temporary folder, so no earlier
 * measurement is found and the result fields start blank. These tests have no tearDown;
 * Host.prepare calls Host.resetApp itself, clearing whatever state an earlier test left.
 */
package com.ellenia.measip

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import androidx.appcompat.widget.Toolbar
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        Host.prepare()
        Host.prefs().edit().putString("store_path", folder.root.absolutePath).commit()
    }

    @Test
    fun startsWithButtonsAndBlankResultsWhenNoFileExists() {
        val main = Host.start(MainActivity::class.java).get()
        for (id in listOf(R.id.button_new, R.id.button_repeat, R.id.button_plotfile, R.id.button_plotlast)) {
            assertTrue(main.findViewById<Button>(id).isShown)
        }
        for (id in listOf(R.id.text_profiles, R.id.text_pikets, R.id.text_filename, R.id.text_chargeability,
                R.id.text_rho, R.id.text_uimp, R.id.text_current)) {
            assertEquals("", main.findViewById<TextView>(id).text.toString())
        }
        assertFalse(main.findViewById<Button>(R.id.button_plotlast).isEnabled)
        assertEquals("MEAS IP", main.supportActionBar!!.title)
    }

    @Test
    fun connectsToThePairedInstrumentShowsBatteryAndDisconnects() {
        val main = Host.start(MainActivity::class.java).get()
        Host.connect(main)
        // Once connected, the action bar appends the paired device's name and the menu item
        // switches to its disconnect title.
        assertEquals("MEAS IP: " + Host.DEVICE_NAME, main.supportActionBar!!.title)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(main.getString(R.string.bluetooth_disconnect), menu.findItem(R.id.action_bluetooth).title)
        assertEquals(ElgeoConnector.STATE_CONNECTED, ElgeoConnector.connGlobal!!.getState())
        // The battery text arrives asynchronously, hence the wait; batteryTenths = 124, set in
        // Host.prepare, reads as "12.4 V".
        Host.idleUntil { main.findViewById<TextView>(R.id.text_batteryV).text.isNotEmpty() }
        assertEquals("12.4 V", main.findViewById<TextView>(R.id.text_batteryV).text.toString())

        // Clicking the same menu item again disconnects synchronously: connGlobal is null right
        // after the click, without any idling.
        shadowOf(main).clickMenuItem(R.id.action_bluetooth)
        assertNull(ElgeoConnector.connGlobal)
        assertEquals("MEAS IP", main.supportActionBar!!.title)
        assertEquals(main.getString(R.string.bluetooth_connect), menu.findItem(R.id.action_bluetooth).title)
    }

    @Test
    fun aRefusedConnectionShowsItsToastAndResets() {
        // A socket to the same address is created and closed before the screen connects; the test
        // then expects the screen's own connection attempt to be refused.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.DEVICE_ADDRESS)
            .createRfcommSocketToServiceRecord(null)
        socket.close()
        val main = Host.start(MainActivity::class.java).get()
        shadowOf(main).clickMenuItem(R.id.action_bluetooth)
        val request = shadowOf(main).nextStartedActivityForResult
        // The device list is skipped: its result, RESULT_OK with the device_address extra, is fed
        // straight back to the main screen.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("device_address", Host.DEVICE_ADDRESS))
        // The failure toast is awaited on the looper; afterwards connGlobal must be cleared and
        // the plain title restored.
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.bluetooth_connection_failed) }
        assertNull(ElgeoConnector.connGlobal)
        assertEquals("MEAS IP", main.supportActionBar!!.title)
    }
}
