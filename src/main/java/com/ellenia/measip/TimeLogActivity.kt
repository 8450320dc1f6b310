/*
 * Shows a live plot of readings polled from a connected device and can record them, optionally
 * with a GPS fix, into a text log held in memory. A timer posts a tick every period milliseconds,
 * and each tick asks the connection handler for a raw reading. The reading comes back to a
 * callback, is scaled by unormIP, stored by putValue in a sliding window sweep milliseconds wide
 * and drawn by plot. While recording, putValue also appends a row to the log and calls
 * stopRecording once duration has elapsed, which then offers to save the log to a file. State
 * lives in the companion object, so it outlives a single activity instance, and display range and
 * shift are kept in shared preferences.
 */
package com.ellenia.measip

import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.Math.exp
import java.lang.Math.log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class TimeLogActivity : AppCompatActivity() {

    companion object {
        /**
         * Range index taken from the launching intent. Starting at -1 makes the first onCreate in
         * the process write a fresh range and shift, unless the extra is itself -1.
         */
        private var v_rangeI: Int = -1
        /**
         * Width of the plotted and retained sample window, clamped to 100..60000 when edited.
         */
        private var sweep: Int = 1000  // in millis
        /**
         * Polling interval of the timer. With the default sweep of 1000 ms the window holds about
         * seven samples.
         */
        private val period: Int = 160 // in millis
        /**
         * One timer is shared by all instances and is null whenever polling is stopped, which is
         * what startTimer checks.
         */
        private var timer: Timer? = null
        @Volatile
        var created_plot: TimeLogView? = null
        @Volatile
        var created_timelog_progress: ProgressBar? = null
        /**
         * Samples in arrival order, oldest first. putValue trims it from the front, and the auto
         * button averages it.
         */
        private var values = java.util.ArrayDeque<TimedMeasurement>()

        private var recording: Boolean = false
        /**
         * Recording length in milliseconds, entered in seconds and clamped to 1000..3600000.
         */
        private var duration: Int = 5000  // 5 seconds default

        private var locationManager: LocationManager? = null
        /**
         * The whole log stays in this buffer until the save dialog writes it out. A new recording
         * replaces it.
         */
        var recording_stream: ByteArrayOutputStream? = null
        private var recording_stream_writer: OutputStreamWriter? = null
        /**
         * Last GPS fix written by locationListener and read by putValue. They stay at their last
         * values, initially zero, until a fix arrives.
         */
        var longitude: Double = 0.0
        var latitude: Double = 0.0
        var gps_time: Long = 0
        var time_recording_started: Long = 0
    }

    private fun updateRange() {
        val preferences_editor = PreferenceManager.getDefaultSharedPreferences(application).edit()
        // Range is 10^(v_rangeI+1). For example, index 2 gives exp(ln 10 × 3) = 1000, and the
        // shift is reset so the new range starts centred on 0.
        preferences_editor.putFloat("timelog_range_mv", exp(log(10.0) * (v_rangeI + 1)).toFloat())
        preferences_editor.putFloat("timelog_shift_mv", 0.0f)
        // apply is tried first. If the SharedPreferences implementation lacks it, the synchronous
        // commit is used instead.
        try {
            preferences_editor.apply()
        } catch (e: AbstractMethodError) {
            preferences_editor.commit()
        }
    }

    /**
     * Pushes the stored range and shift to the plot view. The 500 default applies only if no range
     * has been written yet.
     */
    private fun setRangeForPlot() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        val range = preferences.getFloat("timelog_range_mv", 500.0f)
        val shift = preferences.getFloat("timelog_shift_mv", 0.0f)
        created_plot?.setRange(range, shift)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timelog)
        created_plot = findViewById(R.id.plot1)
        created_timelog_progress = findViewById(R.id.timelog_progress)

        val preferences = PreferenceManager.getDefaultSharedPreferences(application)

        // The range and shift are reset only when the intent carries a different index, so
        // reopening with the same index keeps the user's zoom and offset.
        if (v_rangeI != intent.getIntExtra("v_RangeI", 0)) {
            v_rangeI = intent.getIntExtra("v_RangeI", 0)
            updateRange()
        }

        setRangeForPlot()

        findViewById<Button>(R.id.timelog_coarser).setOnClickListener {
            var range = preferences.getFloat("timelog_range_mv", 500.0f)
            val preferences_editor = preferences.edit()
            // Doubles the range, for example 500 to 1000. The button disables itself once the new
            // range would reach 100000, so an old range of 51200 becomes 102400 and disables it.
            preferences_editor.putFloat("timelog_range_mv", range * 2)
            try {
                preferences_editor.apply()
            } catch (e: AbstractMethodError) {
                preferences_editor.commit()
            }
            setRangeForPlot()
            findViewById<Button>(R.id.timelog_coarser).isEnabled = 2 * range < 100000
            findViewById<Button>(R.id.timelog_finer).isEnabled = true
        }
        findViewById<Button>(R.id.timelog_finer).setOnClickListener {
            var range = preferences.getFloat("timelog_range_mv", 500.0f)
            val preferences_editor = preferences.edit()
            // Halves the range. Finer stays enabled while the new range is above 0.5, so an old
            // range of 1 becomes 0.5 and disables the button.
            preferences_editor.putFloat("timelog_range_mv", range * 0.5f)
            try {
                preferences_editor.apply()
            } catch (e: AbstractMethodError) {
                preferences_editor.commit()
            }
            setRangeForPlot()
            findViewById<Button>(R.id.timelog_finer).isEnabled = range * 0.5 > 0.5
            findViewById<Button>(R.id.timelog_coarser).isEnabled = true
        }
        findViewById<Button>(R.id.timelog_up).setOnClickListener {
            var range = preferences.getFloat("timelog_range_mv", 500.0f)
            var shift = preferences.getFloat("timelog_shift_mv", 0.0f)
            val preferences_editor = preferences.edit()
            // Moves the shift by a tenth of the range. With range 500 and shift 0 the shift
            // becomes -50. The down button adds the same amount instead.
            preferences_editor.putFloat("timelog_shift_mv", shift - range * 0.1f)
            try {
                preferences_editor.apply()
            } catch (e: AbstractMethodError) {
                preferences_editor.commit()
            }
            setRangeForPlot()
        }
        findViewById<Button>(R.id.timelog_down).setOnClickListener {
            var range = preferences.getFloat("timelog_range_mv", 500.0f)
            var shift = preferences.getFloat("timelog_shift_mv", 0.0f)
            val preferences_editor = preferences.edit()
            preferences_editor.putFloat("timelog_shift_mv", shift + range * 0.1f)
            try {
                preferences_editor.apply()
            } catch (e: AbstractMethodError) {
                preferences_editor.commit()
            }
            setRangeForPlot()
        }
        findViewById<Button>(R.id.timelog_auto).setOnClickListener {
            var avg = 0.0f
            // The shift becomes the mean of the samples currently in the window.
            for (v in values) avg += v.value
            // With no samples yet the view is centred on 0.
            if (values.size > 0) avg /= values.size
            val preferences_editor = preferences.edit()
            preferences_editor.putFloat("timelog_shift_mv", avg)
            try {
                preferences_editor.apply()
            } catch (e: AbstractMethodError) {
                preferences_editor.commit()
            }
            setRangeForPlot()
        }

        findViewById<EditText>(R.id.timelog_edit_sweep).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // commit changes
                // An empty field keeps the current sweep.
                sweep = findViewById<EditText>(R.id.timelog_edit_sweep).text.toString().toIntOrNull() ?: sweep
                // Out-of-range input is clamped, so "50" becomes 100, and the clamped value is
                // written back into the field. It is saved to preferences only in onPause.
                if (sweep < 100) sweep = 100
                if (sweep > 60000) sweep = 60000
                findViewById<EditText>(R.id.timelog_edit_sweep).setText(sweep.toString())
                findViewById<LinearLayout>(R.id.timelog_focusable).requestFocus()

                // hide keyboard
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                        findViewById<EditText>(R.id.timelog_edit_sweep).windowToken, 0)
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }

        findViewById<EditText>(R.id.timelog_edit_duration).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // commit changes
                duration = (findViewById<EditText>(R.id.timelog_edit_duration).text.toString().toIntOrNull()
                        ?: (duration / 1000)) * 1000
                if (duration < 1000) duration = 1000
                if (duration > 3600000) duration = 3600000
                findViewById<EditText>(R.id.timelog_edit_duration).setText((duration / 1000).toString())
                // The progress bar counts elapsed milliseconds, so its maximum tracks duration.
                created_timelog_progress?.max = duration
                findViewById<LinearLayout>(R.id.timelog_focusable).requestFocus()

                // hide keyboard
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                        findViewById<EditText>(R.id.timelog_edit_duration).windowToken, 0)
            }
            false
        }

        findViewById<Button>(R.id.timelog_record).setOnClickListener {
            if (recording) {
                stopRecording()
            } else {
                findViewById<Button>(R.id.timelog_record).text = getString(R.string.timelog_stop)
                val preferences = PreferenceManager.getDefaultSharedPreferences(application)

                if (findViewById<CheckBox>(R.id.checkbox_gps).isChecked) {
                    createLocationManager()
                }

                // The header goes first: calibration values from preferences, current, scale,
                // duration, the GPS flag and the column titles. GPS columns are added only when
                // the checkbox is set.
                recording_stream = ByteArrayOutputStream()
                recording_stream_writer = OutputStreamWriter(recording_stream!!, Charsets.UTF_8)
                recording_stream_writer!!.write("MEASIP time log" + "\n")
                recording_stream_writer!!.write(
                        String.format("A        %5.2f %5.2f",
                                preferences.getFloat("PRA", 50.0f),
                                preferences.getFloat("PKA", defaultPKA)) + "\n")
                recording_stream_writer!!.write(
                        String.format("B        %5.2f %5.2f",
                                preferences.getFloat("PRB", 60.0f),
                                preferences.getFloat("PKB", defaultPKB)) + "\n")
                recording_stream_writer!!.write(
                        String.format("M        %5.2f %5.2f",
                                preferences.getFloat("PRM", 240.0f),
                                preferences.getFloat("PKM", defaultPKM)) + "\n")
                recording_stream_writer!!.write(
                        String.format("N        %5.2f %5.2f",
                                preferences.getFloat("PRN", 280.0f),
                                preferences.getFloat("PKN", defaultPKN)) + "\n")
                recording_stream_writer!!.write(
                        String.format("Current  %5d", preferences.getInt("current", 0)) + "\n")
                recording_stream_writer!!.write(
                        String.format("Scale    %5d",
                                exp(log(10.0) * (v_rangeI + 1)).toInt()) + "\n")
                recording_stream_writer!!.write(String.format("Duration %5d", duration) + "\n")
                recording_stream_writer!!.write(String.format("GPS      %5s",
                        findViewById<CheckBox>(R.id.checkbox_gps).isChecked.toString()) + "\n")
                recording_stream_writer!!.write("Voltage(mV)        SysTime(GMT)")
                if (findViewById<CheckBox>(R.id.checkbox_gps).isChecked) {
                    recording_stream_writer!!.write(
                            "      Longitude   Latitude         GPSTime(GMT)")
                }
                recording_stream_writer!!.write("\n")
                recording_stream_writer!!.flush()
                // The start time is taken after the header is written. putValue measures elapsed
                // time and the progress bar from it.
                time_recording_started = Calendar.getInstance().time.time

                // The GPS checkbox and duration field are locked while recording, because putValue
                // decides per row whether to add GPS columns and the header has already fixed
                // them.
                findViewById<CheckBox>(R.id.checkbox_gps).isEnabled = false
                findViewById<EditText>(R.id.timelog_edit_duration).isEnabled = false
                recording = true
            }
        }

        // recording lives in the companion object, so a recreated activity restores the button
        // text and locked controls of a recording still running.
        if (recording) {
            findViewById<Button>(R.id.timelog_record).text = getString(R.string.timelog_stop)
            findViewById<CheckBox>(R.id.checkbox_gps).isEnabled = false
            findViewById<EditText>(R.id.timelog_edit_duration).isEnabled = false
        } else {
            findViewById<Button>(R.id.timelog_record).text = getString(R.string.timelog_record)
            findViewById<CheckBox>(R.id.checkbox_gps).isEnabled = true
            findViewById<EditText>(R.id.timelog_edit_duration).isEnabled = true
        }
    }

    /**
     * Only stores the latest fix in the companion fields. Status and provider callbacks are
     * ignored.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            longitude = location.longitude
            latitude = location.latitude
            gps_time = location.time
        }

        override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {}

        override fun onProviderEnabled(s: String) {}

        override fun onProviderDisabled(s: String) {}
    }

    private fun createLocationManager(){
        // Updates are requested once; a later call with a manager already present does nothing.
        // onPause (unless recording) and onDestroy remove them.
        if (locationManager == null) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            try {
                // Time and distance thresholds of zero ask for every GPS update. Without location
                // permission, the SecurityException is logged and the coordinates keep their old
                // values.
                locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L,
                        0f, this.locationListener)
            } catch (e:SecurityException) {
                Log.d("MEAS_IP", "Security Exception, no location available")
            }
        }
    }

    private fun stopRecording() {
        // The flag is cleared before the UI work, so later putValue calls write no more rows. The
        // UI work goes through runOnUiThread because this is also called from putValue.
        recording = false
        this.runOnUiThread {
            findViewById<CheckBox>(R.id.checkbox_gps).isEnabled = true
            findViewById<EditText>(R.id.timelog_edit_duration).isEnabled = true
            created_timelog_progress?.progress = 0
            findViewById<Button>(R.id.timelog_record).text = getString(R.string.timelog_record)

            var ask_filename = AlertDialog.Builder(this)
            // The pair supplies the name shown in the dialog title and the path the log is written
            // to.
            val (name, path) = DatFilenameUtil.calculateFileName(application)

            ask_filename.setTitle(getString(R.string.timelog_save_file) + " " +
                    name + "?")
            ask_filename.setIcon(android.R.drawable.ic_dialog_alert)
            ask_filename.setPositiveButton(R.string.yes) { dialog, which ->
                Log.d("MEAS_IP", "Saving file")
                try {
                    val f = File(path)
                    // Opened without append, so an existing file at that path is overwritten with
                    // the full buffer. Any failure is logged and reported with a toast.
                    FileOutputStream(f, false).use { fos -> fos.write(recording_stream!!.toByteArray()) }
                } catch (e:Exception) {
                    Log.d("MEAS_IP", e.message)
                    Toast.makeText(applicationContext, getString(R.string.error_saving_file), Toast.LENGTH_SHORT).show()
                }
            }
            // Declining discards nothing; the buffer is only replaced when the next recording
            // starts.
            ask_filename.setNegativeButton(getString(R.string.no)) { _, _ -> }
            ask_filename.show()
        }
    }

    override fun onResume() {
        super.onResume()
        val preferences = PreferenceManager.getDefaultSharedPreferences(application)

        // sweep and duration are reloaded from preferences on every resume, which picks up the
        // values onPause saved.
        sweep = preferences.getInt("timelog_sweep", 1000)
        findViewById<EditText>(R.id.timelog_edit_sweep).setText(sweep.toString())
        duration = preferences.getInt("timelog_duration", 5000)
        findViewById<EditText>(R.id.timelog_edit_duration).setText((duration / 1000).toString())
        created_timelog_progress?.max = duration

        // Polling starts only when the shared connection reports the connected state. Otherwise
        // the plot stays idle until a later resume.
        if (ElgeoConnector.connGlobal != null &&
            ElgeoConnector.connGlobal?.getState() == ElgeoConnector.STATE_CONNECTED) {
            startTimer()
        }

        findViewById<CheckBox>(R.id.checkbox_gps).isChecked =
                preferences.getBoolean("timelog_gps", false)
        // Checking the box starts GPS at once. Unchecking leaves any updates running until onPause
        // or onDestroy.
        findViewById<CheckBox>(R.id.checkbox_gps).setOnClickListener {
            if (findViewById<CheckBox>(R.id.checkbox_gps).isChecked) {
                createLocationManager()
            }
        }
        if (findViewById<CheckBox>(R.id.checkbox_gps).isChecked) {
            createLocationManager()
        }
    }

    internal fun unormIP(IP: Int): Double {
        // Scales a raw count by the per-range factor over a full scale of 32768. For v_rangeI = 1,
        // ku = 100 / 10 = 10, giving knormIP[1] / 327680 × IP.
        val ku = 100.0 / exp(v_rangeI * log(10.0))
        return ElgeoUtils.knormIP[v_rangeI] / (32768.0 * ku) * IP
    }

    internal fun putValue(value: Float) {
        val now = Calendar.getInstance().time
        values.addLast(TimedMeasurement(value, now))
        // Drops samples older than sweep relative to the newest. With sweep 1000 and samples at 0,
        // 160, …, 1120, adding 1120 removes only the one at 0.
        while (values.last.timestamp.time > values.first.timestamp.time + sweep) {
            values.removeFirst()
        }
        if (recording) {
            // The sample that first exceeds duration ends the recording without being written.
            if (now.time - time_recording_started > duration) {
                stopRecording()
            } else {
                // Each row holds the value with two decimals and a GMT timestamp to the
                // millisecond, followed by the last GPS position and fix time when the checkbox is
                // set.
                val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS")
                sdf.timeZone = TimeZone.getTimeZone("GMT")
                recording_stream_writer!!.write(
                        String.format("%10.2f  %s", value, sdf.format(now)))
                if (findViewById<CheckBox>(R.id.checkbox_gps).isChecked) {
                    recording_stream_writer!!.write(
                            String.format(" %10.6f %10.6f  %s", longitude, latitude,
                                    sdf.format(Date(gps_time))))
                }
                recording_stream_writer!!.write("\n")
                recording_stream_writer!!.flush()
                // The progress bar is updated on the UI thread with the elapsed milliseconds.
                this@TimeLogActivity.runOnUiThread{
                    created_timelog_progress?.progress = (now.time - time_recording_started).toInt()
                }
            }
        }
    }

    private fun startTimer() {
        // The guard keeps a second resume from starting another timer. stopTimer clears the field
        // to allow a restart.
        if (timer != null) return
        timer = Timer()

        // The Handler is bound to the thread that calls startTimer, which is onResume's thread.
        // Timer ticks are turned into messages so this work does not run on the timer thread.
        val handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (ElgeoConnector.connHandlerGlobal != null) {
                    // The request carries a callback as its payload. The connection handler is
                    // expected to call it with the raw reading, which is then scaled to the value
                    // stored and plotted. With no handler the tick is skipped.
                    val message = ElgeoConnector.connHandlerGlobal!!.obtainMessage(ElgeoConnector.READ_UCUR,
                        { wuc: Int ->
                            Log.d("MEAS_IP", "got  wuc = $wuc")
                            putValue((unormIP(wuc) * 1000.0).toFloat())
                            plot()
                            this@TimeLogActivity.runOnUiThread {
                                created_plot?.invalidate()
                            }
                        }
                    )
                    message.sendToTarget()
                }
            }
        }

        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // The first tick fires immediately, then one every period milliseconds.
                handler.obtainMessage(1).sendToTarget()
            }
        }, 0, period.toLong())
    }

    internal fun plot() {
        // Hands the view the current window together with sweep as the time span to draw.
        if (created_plot != null) created_plot!!.setPoints(sweep, values)
    }

    private fun stopTimer() {
        if (timer != null) {
            // cancel stops future ticks and purge drops them from the queue. Clearing the field
            // lets startTimer create a new timer.
            timer?.cancel()
            timer?.purge()
            timer = null
        }
    }

    public override fun onBackPressed() {
        // The sample window is cleared only on back.
        stopTimer()
        values.clear()
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // A recording goes on while the screen is away; otherwise polling and GPS stop until
        // onResume. onDestroy stops them in any case.
        if (!recording) {
            stopTimer()
            locationManager?.removeUpdates(locationListener)
            locationManager = null
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        var preferences_editor = preferences.edit()
        // An empty field keeps the value last taken.
        preferences_editor.putInt("timelog_sweep", findViewById<EditText>(R.id.timelog_edit_sweep)
                .text.toString().toIntOrNull() ?: sweep)
        // Seconds in the field are saved as milliseconds, matching what onResume reads.
        preferences_editor.putInt("timelog_duration",
                (findViewById<EditText>(R.id.timelog_edit_duration).text.toString().toIntOrNull()
                        ?: (duration / 1000)) * 1000)
        preferences_editor.putBoolean("timelog_gps", findViewById<CheckBox>(R.id.checkbox_gps)
                .isChecked)
        try {
            preferences_editor.apply()
        } catch (e:Exception) {
            preferences_editor.commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike onPause, this stops polling and GPS whether or not a recording is running.
        stopTimer()
        locationManager?.removeUpdates(locationListener)
        locationManager = null
    }
}
