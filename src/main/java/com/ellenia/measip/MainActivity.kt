/*
 * Main screen of a field measurement app: it shows a summary of the last saved .bip file and the
 * battery voltage, and it manages the Bluetooth link to the instrument. Connection state lives in
 * ElgeoConnector's shared globals, so this activity, its ConnectionHandler and
 * BeforeMeasurementActivity all read and reset the same connector. Connecting runs in this order:
 * stopConnection clears any old link, DeviceListActivity returns an address, setupConnector builds
 * a connector with the bundled firmware, and the handler updates the UI when the link state
 * changes. Electrode positions live in default SharedPreferences under PKA/PKB/PKM/PKN, and
 * moveSetting shifts them between measurements.
 */
package com.ellenia.measip

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SubscriptSpan
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obsez.android.lib.filechooser.ChooserDialog
import java.io.File
import java.io.FileInputStream
import ru.sash0k.bluetooth_terminal.DeviceData
import ru.sash0k.bluetooth_terminal.bluetooth.DeviceListActivity

class MainActivity : AppCompatActivity() {

    /**
     * Holds the default adapter, or null if the device has no Bluetooth; isAdapterReady and
     * onStart check for null before using it.
     */
    var btAdapter: BluetoothAdapter? = null
    /**
     * Set while a system enable-Bluetooth prompt is open, so onStart does not open a second one.
     * It is saved in the instance state so a recreated activity keeps the flag.
     */
    internal var pendingRequestEnableBt = false
    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult tells the
     * results apart by these distinct values.
     */
    val REQUEST_CONNECT_DEVICE = 1
    val REQUEST_ENABLE_BT = 2
    val REQUEST_WRITE_STORAGE = 3



    /**
     * Null until onCreateOptionsMenu runs. stopConnection and ConnectionHandler retitle the
     * Bluetooth item through it, and the safe calls skip that when no menu exists yet.
     */
    private var optionsMenu: Menu? = null



    companion object {

        /**
         * Shifts the four stored electrode positions by one measurement step. backward=true shifts
         * them the other way. The step is stored as a string, parsed as a float and truncated, so
         * "2.5" gives 2. Example with step "10" and PKA/PKB/PKM/PKN = 0/10/20/30: with "move_abmn"
         * the result is 10/20/30/40, with any other movement_type it is 0/10/30/40.
         */
        fun moveSetting(preferences: SharedPreferences, backward: Boolean = false) {
            var step = preferences.getString("measurement_step", defaultMeasurementStep)!!.toFloat().toInt()
            if (backward) { step = -step }
            var pka = preferences.getFloat("PKA", defaultPKA)
            var pkb = preferences.getFloat("PKB", defaultPKB)
            var pkm = preferences.getFloat("PKM", defaultPKM)
            var pkn = preferences.getFloat("PKN", defaultPKN)
            val moveable = preferences.getString("movement_type", "move_abmn")

            // M and N always move; A and B only when the whole array is moved
            if (moveable == "move_abmn") {
                pka += step
                pkb += step
            }
            pkm += step
            pkn += step

            val sedit = preferences.edit()

            try {
                Log.d("MEAS_IP","pikets after movement: $pka, $pkb, $pkm, $pkn")
                sedit.putFloat("PKA", pka)
                sedit.putFloat("PKB", pkb)
                sedit.putFloat("PKM", pkm)
                sedit.putFloat("PKN", pkn)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            // apply() writes asynchronously. If the SharedPreferences.Editor implementation lacks
            // apply, the AbstractMethodError is caught and commit() writes synchronously instead.
            try {
                sedit.apply()
            }
            catch (e: AbstractMethodError) {
                sedit.commit()
            }
        }
    }




    /**
     * True only when an adapter exists and Bluetooth is currently switched on.
     */
    internal fun isAdapterReady(): Boolean {
        return if (btAdapter == null || !btAdapter!!.isEnabled) {
            false
        } else {
            true
        }
    }

    /**
     * Connected means a global connector exists and reports STATE_CONNECTED. A connector that is
     * still connecting counts as not connected.
     */
    private fun isConnected(): Boolean {
        val conn = ElgeoConnector.connGlobal
        return conn != null && conn.getState() == ElgeoConnector.STATE_CONNECTED
    }

    private fun showAlertDialog(message: String) {
        val dialogBox = AlertDialog.Builder(this)
        dialogBox.setTitle(getString(R.string.app_name))
        dialogBox.setMessage(message)
        val alert = dialogBox.create()
        alert.show()
    }


    /**
     * Builds the UI, finds the Bluetooth adapter, sets the title from the current connection
     * state, wires the four main buttons and writes the plot defaults. The connector is global, so
     * a recreated activity shows the device name of a link that is still open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MEAS_IP","Creating main activity")
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        var uimp = findViewById<TextView>(R.id.textView_uimp)
        var str = uimp.text
        // Renders every character after the first of the uimp label as a 75% subscript. For a
        // four-character label, characters 1 to 3 are lowered and the first keeps normal size.
        var spannable = SpannableStringBuilder(str)
        spannable.setSpan(SubscriptSpan(), 1, findViewById<TextView>(R.id.textView_uimp).text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(RelativeSizeSpan(0.75f), 1, findViewById<TextView>(R.id.textView_uimp).text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.textView_uimp).setText(spannable, TextView.BufferType.SPANNABLE)

        var rhok = findViewById<TextView>(R.id.textView_rhok)
        str = rhok.text
        spannable = SpannableStringBuilder(str)
        // For the rho and eta labels only the character at index 1 becomes subscript. Any text
        // after it keeps normal size.
        spannable.setSpan(SubscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(RelativeSizeSpan(0.75f), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.textView_rhok).setText(spannable, TextView.BufferType.SPANNABLE)

        var etak = findViewById<TextView>(R.id.textView_etak)
        str = etak.text
        spannable = SpannableStringBuilder(str)
        spannable.setSpan(SubscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(RelativeSizeSpan(0.75f), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.textView_etak).setText(spannable, TextView.BufferType.SPANNABLE)


        if (btAdapter == null) {
            Log.d("MEAS_IP","creating bluetooth adapter")
            btAdapter = BluetoothAdapter.getDefaultAdapter()
            // The pending-enable flag is restored only on this first-adapter path, which runs
            // because btAdapter starts null in every new instance.
            if (savedInstanceState != null) {
                pendingRequestEnableBt = savedInstanceState.getBoolean("PENDING_REQUEST_ENABLE_BT")
            }
            if (btAdapter == null) {
                val message = getString(R.string.no_bt_support)
                showAlertDialog(message)
                Log.d("MEAS_IP","No Bluetooth support")
            }
        }
        if (!isConnected()) {
            this.actionBar?.title = "MEAS IP"
            this.supportActionBar?.title = "MEAS IP"
        } else {
            this.actionBar?.title = "MEAS IP: " + ElgeoConnector.connectedDeviceName
            this.supportActionBar?.title = "MEAS IP: " + ElgeoConnector.connectedDeviceName
        }

        val preferences: SharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(application)

        // Advances the electrode positions before opening a new measurement, but only when
        // ElgeoUtils.canIncrement is set. The repeat button clears that flag, so a repeated
        // measurement reuses the current positions.
        findViewById<Button>(R.id.button_new).setOnClickListener {
            if (ElgeoUtils.canIncrement) {
                moveSetting(preferences)
            }
            val intent = Intent(this, NewMeasurementActivity::class.java)
            startActivity(intent)
        }
        findViewById<Button>(R.id.button_repeat).setOnClickListener {
            ElgeoUtils.canIncrement = false
            val intent = Intent(this, BeforeMeasurementActivity::class.java)
            startActivity(intent)
        }

        // Opens a file chooser at the stored path, falling back to external storage. It lists only
        // names ending in .bip and sends the chosen path to PlotActivity under the extra
        // "path_to_bpi".
        findViewById<Button>(R.id.button_plotfile).setOnClickListener {
            val path = preferences.getString("store_path", Environment.getExternalStorageDirectory().absolutePath)
            val chooserDialog = ChooserDialog().with(this)
                    .withStartFile(path)
                    .withFilterRegex(false, false, ".*\\.(bip)")
                    .titleFollowsDir(true)
                    .displayPath(true)
                    .customizePathView { view -> view.gravity = Gravity.RIGHT }
                    .withChosenListener { dir, dirFile ->
                        Log.d("MEAS_IP", "got path: " + dir)
                        val intent = Intent(this, PlotActivity::class.java)
                        intent.putExtra("path_to_bpi", dir)
                        startActivity(intent)
                    }
            chooserDialog.build().show()

        }
        // Does nothing when no last file is known. onResume also disables this button in that
        // case.
        findViewById<Button>(R.id.button_plotlast).setOnClickListener {
            if (ElgeoUtils.lastFileName != "") {
                val intent = Intent(this, PlotActivity::class.java)
                intent.putExtra("path_to_bpi", ElgeoUtils.lastFilePath)
                startActivity(intent)
            }
        }

        // set plot settings to defaults (first time run)
        var plot_min = preferences.getInt("plot_min",-1)
        // -1 marks a value that has never been stored. The defaults are 6 and 10, and both values
        // are written back on every onCreate, so stored values are rewritten unchanged.
        if (plot_min == -1) { plot_min = 6 }
        var naccum = preferences.getInt("naccum", -1)
        if (naccum == -1) { naccum = 10 }

        var sedit= preferences.edit()
        try {
            sedit.putInt("plot_min", plot_min)
            sedit.putInt("naccum", naccum)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            sedit.apply()
        }
        catch (e: AbstractMethodError) {
            sedit.commit()
        }


    }

    /**
     * Saves the pending-enable flag so onCreate can restore it after the activity is recreated.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("PENDING_REQUEST_ENABLE_BT", pendingRequestEnableBt)
    }

    /**
     * Runs on every start. It asks for storage permission if that is not yet granted, then prompts
     * to enable Bluetooth only if the adapter exists, is off and no prompt is already pending. The
     * result clears the flag in onActivityResult.
     */
    public override fun onStart() {
        super.onStart()
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_STORAGE)
        }

        if (btAdapter != null) {
            if (!this.btAdapter!!.isEnabled && !pendingRequestEnableBt) {
                pendingRequestEnableBt = true
                val enableIntentBt = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableIntentBt, REQUEST_ENABLE_BT)
            }
        }

    }

    /**
     * Asks the connection handler for a battery voltage reading. It does nothing without a
     * connection handler. The callback receives volts as a Double, and runOnUiThread ensures the
     * indicator and text views are updated on the main thread whichever thread calls it.
     */
    private fun measureUaccum() {
        val connHandler = ElgeoConnector.connHandlerGlobal
        if (connHandler != null) {
            connHandler.obtainMessage(ElgeoConnector.MEASURE_UACCUM) { uaccumV: Double ->
                runOnUiThread {
                    findViewById<BatteryIndicatorView>(R.id.battery_indicator).setValue(uaccumV.toFloat())
                    findViewById<TextView>(R.id.text_batteryV).text = String.format(getString(R.string.battery_indicator_format), uaccumV)
                }
            }.sendToTarget()
        }
    }

    /**
     * f.first is the name shown on screen and f.second is the file path. Values are read in a
     * fixed order from the start of the file, so the skipped shorts and floats only advance the
     * stream to the wanted fields. Changing the number or order of reads shifts every later value.
     */
    private fun updateFromFile(f: Pair<String, String>) {
        var bfile: FileInputStream? = null
        try {
            bfile = FileInputStream(File(f.second))
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)
            PlotActivity.readShort(bfile)

            PlotActivity.readFloat(bfile)
            PlotActivity.readFloat(bfile)
            PlotActivity.readFloat(bfile)
            PlotActivity.readFloat(bfile)
            val current = PlotActivity.readFloat(bfile)
            val res = PlotActivity.readFloat(bfile)
            val chargeability = PlotActivity.readFloat(bfile)
            val piket1 = PlotActivity.readFloat(bfile)
            val profile1 = PlotActivity.readFloat(bfile)
            val piket2 = PlotActivity.readFloat(bfile)
            val profile2 = PlotActivity.readFloat(bfile)
            val piket3 = PlotActivity.readFloat(bfile)
            val profile3 = PlotActivity.readFloat(bfile)
            val piket4 = PlotActivity.readFloat(bfile)
            val profile4 = PlotActivity.readFloat(bfile)
            PlotActivity.readFloat(bfile)
            PlotActivity.readFloat(bfile)
            PlotActivity.readFloat(bfile)
            val uimp = PlotActivity.readFloat(bfile)
            // The stream is closed before the views are filled, so formatting does not hold the
            // file open.
            bfile.close()





            findViewById<TextView>(R.id.text_profiles).text =
                    String.format("%.1f; %.1f; %.1f; %.1f", profile1, profile2, profile3, profile4)
            findViewById<TextView>(R.id.text_pikets).text =
                    String.format("%.1f; %.1f; %.1f; %.1f", piket1, piket2, piket3, piket4)
            findViewById<TextView>(R.id.text_filename).text = this.getString(R.string.mainscreen_filename) + ": " + f.first

            findViewById<TextView>(R.id.text_chargeability).text =
                    String.format("%.2f %%", chargeability)
            findViewById<TextView>(R.id.text_rho).text = String.format(this.getString(R.string.mainscreen_fmt_resistance), res)
            // uimp is multiplied by 1000 before formatting, and current is truncated to an
            // integer, so 12.9 shows as 12.
            findViewById<TextView>(R.id.text_uimp).text = String.format(this.getString(R.string.mainscreen_fmt_uimp), 1000.0 * uimp)
            findViewById<TextView>(R.id.text_current).text = String.format(this.getString(R.string.mainscreen_fmt_current), current.toInt())

        } catch (e: Exception) {
            bfile?.close()
            findViewById<TextView>(R.id.text_filename).text = "ERROR READING FILE " + f.first
        }

    }

    /**
     * Refreshes on every return to this screen. It recomputes the file name state, fills or clears
     * the summary, requests a battery reading, updates the plot-last button and reloads the PRM
     * file.
     */
    public override fun onResume() {
        super.onResume()
        val preferences: SharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(application)

        // Called before lastFileName, which reads the state this call sets up. A null result
        // clears every summary field rather than leaving stale values.
        BipFilenameUtil.calculateFileName(application)

        val f = BipFilenameUtil.lastFileName(application)
        if (f == null) {
            findViewById<TextView>(R.id.text_profiles).text = ""
            findViewById<TextView>(R.id.text_pikets).text = ""
            findViewById<TextView>(R.id.text_filename).text = ""
            findViewById<TextView>(R.id.text_chargeability).text = ""
            findViewById<TextView>(R.id.text_rho).text = ""
            findViewById<TextView>(R.id.text_uimp).text = ""
            findViewById<TextView>(R.id.text_current).text = ""
        } else {
            updateFromFile(f)
        }



        measureUaccum()
        findViewById<Button>(R.id.button_plotlast).isEnabled = ElgeoUtils.lastFileName != ""

        // A missing or empty PRM path only shows a toast. A load failure is caught and reported
        // the same way, so onResume always finishes.
        val prm_path = preferences.getString("prm_file_location", "")
        if (prm_path == null || prm_path == "") {
            Toast.makeText(applicationContext, resources.getString(R.string.no_prm_file), Toast.LENGTH_LONG).show()
        } else {
            try {
                ElgeoUtils.readNormPRM(prm_path)
            }
            catch(e: Exception) {
                Toast.makeText(applicationContext, resources.getString(R.string.error_loading_prm_file), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Tears down both the link and any measurement in progress. It stops and forgets the global
     * connector, resets the title and menu text, dismisses the measurement dialog, interrupts the
     * measurement thread and disables BeforeMeasurementActivity's go button. Safe calls make it a
     * no-op on parts that do not exist, so it can be called with no connection.
     */
    private fun stopConnection() {
        Log.d("MEAS_IP", "stopping connection")
        val connToStop = ElgeoConnector.connGlobal
        connToStop?.stop()
        ElgeoConnector.connGlobal = null
        this.actionBar?.title = "MEAS IP"
        this.supportActionBar?.title = "MEAS IP"
        this.optionsMenu?.findItem(R.id.action_bluetooth)?.title = resources.getString(R.string.bluetooth_connect)
        BeforeMeasurementActivity.measurementThread?.dialog?.dismiss()
        BeforeMeasurementActivity.measurementThread?.interrupt()
        BeforeMeasurementActivity.measurementThread = null
        BeforeMeasurementActivity.measuringNow = false
        BeforeMeasurementActivity.instance?.findViewById<Button>(R.id.button_go)?.isEnabled = false
    }

    /**
     * Drops any previous link first, so only one connector exists at a time. It then loads the
     * firmware from a raw resource, creates the global connector with it and starts connecting
     * while a non-cancelable progress dialog waits for the result.
     */
    private fun setupConnector(connectedDevice: BluetoothDevice?) {
        stopConnection()
        try {

            val deviceName = getString(R.string.empty_device_name)
            val data = DeviceData(connectedDevice, deviceName)
            val menuItem = this.optionsMenu?.findItem(R.id.action_bluetooth)

            val raw_stream = resources.openRawResource(R.raw.ip_dsp34_exe)
            // Sizes the buffer from available() and reads the resource into it with a single read
            // call.
            val firmware = ByteArray(raw_stream.available())
            raw_stream.read(firmware)
            raw_stream.close()
            Log.d("MEAS_IP", "waiting for connection to be established")
            ElgeoConnector.connGlobal = ElgeoConnector(data, firmware)
            val connDialog = ProgressDialog(this)
            connDialog.setMessage(getString(R.string.action_bluetooth_connecting))
            connDialog.setCancelable(false)
            // Cancel stops and forgets the connector directly. The dialog is not cancelable any
            // other way.
            connDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", DialogInterface.OnClickListener { dialog, which ->
                Log.d("MEAS_IP","Aborting connection")
                ElgeoConnector.connGlobal?.stop()
                ElgeoConnector.connGlobal = null
            })

            // Handler() with no looper binds to the thread that creates it, which is the UI thread
            // here, so handleMessage can touch views. A connected message sets the title and menu
            // to the device name and reads the battery, while a disconnected or error message
            // shows a toast and runs the full stopConnection cleanup.
            class ConnectionHandler(private val myDialog: ProgressDialog, private val menuItem: MenuItem?, private val connectedDevice: BluetoothDevice?) : Handler() {
                override fun handleMessage(msg: Message) {
                    if (msg.what == ElgeoConnector.MSG_CONNECTED) {
                        myDialog.dismiss()
                        menuItem?.title = resources.getString(R.string.bluetooth_disconnect)
                        ElgeoConnector.connectedDeviceName = connectedDevice?.name ?: ""
                        this@MainActivity.actionBar?.title = "MEAS IP: " + ElgeoConnector.connectedDeviceName
                        this@MainActivity.supportActionBar?.title = "MEAS IP: " + ElgeoConnector.connectedDeviceName
                        measureUaccum()
                    }
                    if (msg.what == ElgeoConnector.MSG_DISCONNECTED) {
                        myDialog.dismiss()
                        Toast.makeText(applicationContext, resources.getString(R.string.bluetooth_disconnected_by_error), Toast.LENGTH_SHORT).show()
                        stopConnection()
                    }
                    if (msg.what == ElgeoConnector.MSG_CONNECTION_ERROR) {
                        myDialog.dismiss()
                        Toast.makeText(applicationContext, resources.getString(R.string.bluetooth_connection_failed), Toast.LENGTH_SHORT).show()
                        stopConnection()
                    }
                }
            }
            ElgeoConnector.connGlobal?.connect(ConnectionHandler(connDialog, menuItem, connectedDevice))
            connDialog.show()
        } catch (e: IllegalArgumentException) {
            Log.d("MEAS_IP", "setupConnector failed: " + e.message)
        }
    }

    /**
     * A device pick connects only if the picker succeeded, Bluetooth is on and no connector exists
     * yet. An enable result just clears the pending flag, whether or not the user agreed.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CONNECT_DEVICE) {
            if (resultCode == Activity.RESULT_OK) {
                // The address comes from the picker under the extra "device_address", and
                // getRemoteDevice turns it into a device object.
                val address = data?.getStringExtra("device_address")
                val connectedDevice = btAdapter?.getRemoteDevice(address)
                if (isAdapterReady() && ElgeoConnector.connGlobal == null) {
                    setupConnector(connectedDevice)
                }
            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
            pendingRequestEnableBt = false
            if (resultCode != Activity.RESULT_OK) {
                Log.d("MEAS_IP","BT not enabled")
            }
        }
    }

    /**
     * Keeps the menu for later retitling and labels the Bluetooth item from the current connection
     * state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        this.optionsMenu = menu
        val menuItem = menu.findItem(R.id.action_bluetooth)
        if (!isConnected()) {
            menuItem.title = resources.getString(R.string.bluetooth_connect)
        } else {
            menuItem.title = resources.getString(R.string.bluetooth_disconnect)
        }
        return true
    }

    /**
     * Stops any running link before picking a new device, so the result handler sees no connector
     * and can connect.
     */
    private fun startDeviceListActivity() {
        // stop running connection
        stopConnection()
        // launch the DeviceListActivity to see devices and do scan
        val serverIntent = Intent(this, DeviceListActivity::class.java)
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE)
    }

    /**
     * The Bluetooth item toggles the link: it disconnects when connected and opens the device list
     * otherwise. When Bluetooth is off it asks to enable it, without setting
     * pendingRequestEnableBt. The other items each open their own screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        R.id.action_bluetooth -> {
            // Toggle the connection, or ask to enable Bluetooth first
            if (isAdapterReady()) {
                if (isConnected()) {
                    stopConnection()
                } else {
                    startDeviceListActivity()
                }
            } else {
                val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT)
            }
            return true
        }
        R.id.action_about -> {
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
            return true
        }
        R.id.action_licenses -> {
            val intent = Intent(this, LicensesActivity::class.java)
            startActivity(intent)
            return true
        }
        R.id.action_measurement_settings -> {
            val intent = Intent(this, MeasurementSettingsActivity::class.java)
            startActivity(intent)
            return true
        }
        R.id.action_plot_settings -> {
            val intent = Intent(this, PlotSettingsActivity::class.java)
            startActivity(intent)
            return true
        }
        R.id.action_vp_settings -> {
            val intent = Intent(this, VPSettingsActivity::class.java)
            startActivity(intent)
            return true
        }
        else -> return super.onOptionsItemSelected(item)
        }
    }


}
