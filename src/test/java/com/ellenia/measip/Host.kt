package com.ellenia.measip

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.widget.ListView
import instrument.IpInstrument
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part, shared by the tests and the start: the Bluetooth adapter on, the permissions
 * a user grants, and the instrument stand-in paired and serving the RFCOMM socket.
 */
object Host {
    const val DEVICE_NAME = "IP-DSP 34"
    const val DEVICE_ADDRESS = "00:11:22:33:44:55"

    fun prepare(): IpInstrument {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
        resetApp()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(DEVICE_ADDRESS)
        shadowOf(device).setName(DEVICE_NAME)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val instrument = IpInstrument(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        instrument.batteryTenths = 124
        instrument.start()
        return instrument
    }

    /** The app keeps its connection and measurement state in companions, which outlive a test. */
    fun resetApp() {
        val looper = ElgeoConnector.connHandlerGlobal?.looper
        looper?.quit()
        ElgeoConnector.connGlobal?.stop()
        looper?.thread?.join(2000)
        ElgeoConnector.connGlobal = null
        ElgeoConnector.connHandlerGlobal = null
        BeforeMeasurementActivity.measurementThread = null
        BeforeMeasurementActivity.measuringNow = false
        BeforeMeasurementActivity.Nimp = -1
        ElgeoUtils.lastFileName = ""
        ElgeoUtils.lastFilePath = ""
        ElgeoUtils.canIncrement = false
        for (cls in listOf(BeforeMeasurementActivity::class.java, TimeLogActivity::class.java)) {
            val timer = cls.getDeclaredField("timer").apply { isAccessible = true }
            (timer.get(null) as java.util.Timer?)?.cancel()
            timer.set(null, null)
        }
        for (name in listOf("v_rangeI", "v_rangeP", "CurRange", "v_rangeI_chosen", "v_rangeP_chosen")) {
            BeforeMeasurementActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(null, -1)
        }
        TimeLogActivity::class.java.getDeclaredField("v_rangeI").apply { isAccessible = true }.setInt(null, -1)
        TimeLogActivity::class.java.getDeclaredField("recording").apply { isAccessible = true }.setBoolean(null, false)
        (TimeLogActivity::class.java.getDeclaredField("values").apply { isAccessible = true }.get(null) as java.util.ArrayDeque<*>).clear()
    }

    fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Runs the main looper, where the app's background threads post, until the condition holds. */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Menu Bluetooth, then the paired instrument chosen in the device list, as a user does. */
    fun connect(main: MainActivity) {
        shadowOf(main).clickMenuItem(R.id.action_bluetooth)
        val request = shadowOf(main).nextStartedActivityForResult
        val list = Robolectric.buildActivity(ru.sash0k.bluetooth_terminal.bluetooth.DeviceListActivity::class.java,
            request.intent).setup().get()
        val listView = list.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        listView.performItemClick(null, 0, 0)
        shadowOf(main).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        idleUntil { ElgeoConnector.connHandlerGlobal != null && main.supportActionBar?.title != "MEAS IP" }
    }

    /** The first view of a class in a dialog or screen, such as the file chooser's list. */
    fun <T : android.view.View> find(v: android.view.View, cls: Class<T>): T? = when {
        cls.isInstance(v) -> cls.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), cls) }
        else -> null
    }

    fun <T : Activity> start(cls: Class<T>): ActivityController<T> = Robolectric.buildActivity(cls).setup()

    /** The activity of class [cls] that [from] started, brought up as the system would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        var intent: android.content.Intent? = null
        idleUntil {
            intent = shadowOf(from).nextStartedActivity
            while (intent != null && intent!!.component?.className != cls.name) intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The main screen connected to the stand-in, then Repeat: the Before measurement screen. */
    fun beforeMeasurement(): ActivityController<BeforeMeasurementActivity> {
        val main = start(MainActivity::class.java).get()
        connect(main)
        main.findViewById<android.widget.Button>(R.id.button_repeat).performClick()
        return next(main, BeforeMeasurementActivity::class.java)
    }
}
