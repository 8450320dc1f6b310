/*
 * Shows one binary measurement file at a time and lets the user step through the other files of
 * the same folder, switch between voltage and polarization curves, view a details text, or delete
 * the current file. onCreate calls readDirectory to build the sorted file list and the starting
 * index, then calls plot(). plot() parses the file at cur_idx into plotData, builds x positions,
 * and passes them to PlotView. The files, cur_idx, plotData, xs and u_or_pol fields are shared by
 * all the button handlers, so plot() may only run after readDirectory has set files and cur_idx.
 */
package com.ellenia.measip

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileInputStream
import java.io.FilenameFilter
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.regex.Pattern

class PlotActivity : AppCompatActivity() {

    /**
     * Holds one parsed file. readFile fills the fields in the order the file stores them.
     */
    class PlotData {
        var timp: Int = 0           // impulse length, msec
        var nPoints: Int = 0        // points in Vs
        var vSync: Int = 0          // ADC sync frequency, Hz
        var vConfig: Int = 0
        var vRangeI: Int = 0
        var vRangeP: Int = 0
        var uimp: Double = .0        // Uimp, V
        var current: Double = .0     // Current, A
        var ra: Double = .0          // Ra, ohm
        var chr: Double = .0         // Chrgb, mV/V
        var xA: Double = .0
        var yA: Double = .0
        var xB: Double = .0
        var yB: Double = .0
        var xM: Double = .0
        var yM: Double = .0
        var xN: Double = .0
        var yN: Double = .0
        var sizeAB: Double = .0
        var sizeMN: Double = .0
        var error: Double = .0       // point error, mkV/V
        var sp: Double = .0
        var points_u: DoubleArray = DoubleArray(0)   // voltage, V
        /**
         * Each entry is points_u * 100 / uimp, so 0.005 V with Uimp 0.5 V gives 1.0. A zero Uimp
         * yields infinite or NaN values rather than an exception.
         */
        var points_Pol: DoubleArray = DoubleArray(0)   // polarization, %
        var nacc: Int = 0
        var year: Int = 0
        var month: Int = 0
        var day: Int = 0
        var hour: Int = 0
        var minute: Int = 0
    }

    /**
     * Keeps only non-directory entries whose extension is exactly "bip" (case-sensitive) in the
     * parent folder of firstfile. It sorts them and sets cur_idx to the entry with the same name.
     * If no name matches, cur_idx keeps its previous value.
     */
    fun readDirectory(firstfile : File)
    {
        files = File(firstfile.absolutePath).parentFile.listFiles(object : FilenameFilter {
            override fun accept(dir : File?, filename : String) : Boolean {
                val file = File(dir, filename)
                if (file.isDirectory) return false
                return file.extension == "bip"
            }})

        // Group 1 is the name up to the last non-digit before the trailing number, and group 2 is
        // that number.
        val lastNumberPattern = Pattern.compile("(.*\\D)(\\d+).bip")
        files!!.sortWith { a, b ->
            val ma = lastNumberPattern.matcher(a.name)
            val mb = lastNumberPattern.matcher(b.name)
            // Names with the same prefix are ordered by their numbers, so "run9" sorts before
            // "run10". Different prefixes are ordered as strings. If either name fails the
            // pattern, the whole names are compared.
            if (ma.find() && mb.find()) {
                if (ma.group(1) == mb.group(1)) {
                    ma.group(2).toInt() -
                    mb.group(2).toInt()
                } else {
                    ma.group(1).compareTo(
                    mb.group(1))
                }
            }
            else
                a.name.compareTo(b.name)
        }

        // Matching by name is enough because every entry comes from the same folder.
        var i = 0
        for (f in files!!)
        {
            if (firstfile.name == f.name)
                cur_idx = i
            i++
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plot)

        // This extra must hold the path of a file. Its folder supplies the list, and the file
        // itself becomes the first one shown.
        val pathBPI = intent.getStringExtra("path_to_bpi")

        readDirectory(File(pathBPI))

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        // Only the value "logarithmic" turns on a log x axis. A missing key or any other value
        // leaves it linear.
        val sStrategy = sharedPreferences.getString("plot_scale", "linear")
        if (sStrategy == "logarithmic")
        {
            logScaleX = true
        }

        switcher_view = findViewById(R.id.plot_switcher)

        // Moves stay within 0..size-1. plot() also disables these buttons at the two ends.
        findViewById<Button>(R.id.plot_next).setOnClickListener(View.OnClickListener {
            if (cur_idx!! < files!!.size - 1) {
                cur_idx = cur_idx!! + 1
                plot()
            }
        })

        findViewById<Button>(R.id.plot_prev).setOnClickListener(View.OnClickListener {
            if (cur_idx!! > 0) {
                cur_idx = cur_idx!! - 1
                plot()
            }
        })

        findViewById<Button>(R.id.u_pol).setOnClickListener(View.OnClickListener {
            // Toggles between 0 (voltage) and 1 (polarization). The minimum exponent comes from
            // "plot_min" (default 6) and is overridden to 1 for polarization, so the two calls
            // must stay in this order. The x values from the last plot() are reused.
            u_or_pol = 1 - u_or_pol
            setXtitle()
            var points = plotData!!.points_u
            findViewById<PlotView>(R.id.plot).setMinExp(sharedPreferences.getInt("plot_min", 6))
            if (u_or_pol != 0) {
                points = plotData!!.points_Pol
                findViewById<PlotView>(R.id.plot).setMinExp(1)
            }

            findViewById<PlotView>(R.id.plot).setPoints(xs!!, points)
        })

        findViewById<Button>(R.id.remove).setOnClickListener(View.OnClickListener {

            val builder : AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("${getString(R.string.remove_file)} ${files!![cur_idx!!].name}?")
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                override fun onClick(di : DialogInterface, i: Int) {
                    Log.d("MEAS_IP", "Removing file ")
                    try {
                        // After deleting, the folder is reread starting from a neighbour, so
                        // cur_idx ends up on that neighbour in the new list. With files [a, b, c]
                        // and b deleted, readDirectory(a) sets cur_idx to 0. The previous file is
                        // preferred, then the next one.
                        files!![cur_idx!!]?.delete()

                        if (cur_idx!! > 0) {
                            readDirectory(files!![cur_idx!!-1])
                            plot()
                        } else if (cur_idx!! < files!!.size - 1) {
                            readDirectory(files!![cur_idx!!+1])
                            plot()
                        } else {
                            // deleted last file
                            onBackPressed()
                        }
                    }
                    catch (e: Exception) {
                        Log.d("MEAS_IP", e.message)
                        Toast.makeText(applicationContext, getString(R.string.error_reading_file), Toast.LENGTH_SHORT).show()
                    }
                }
            })
            builder.setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener {
                override fun onClick(di :DialogInterface, i :Int) {
                }
            })

            builder.show()

        })

        findViewById<Button>(R.id.plot_details).setOnClickListener(View.OnClickListener {
            // When the plot page becomes visible, the u_pol button is enabled and this button
            // offers details. When the details page is visible, u_pol is disabled and this button
            // offers the plot.
            switcher_view!!.showNext()

            if (switcher_view!!.currentView.id == R.id.plot_parent) {
                findViewById<Button>(R.id.u_pol).isEnabled = true
                findViewById<Button>(R.id.plot_details).text = resources.getString(R.string.plot_details)
            }
            else {
                findViewById<Button>(R.id.u_pol).isEnabled = false
                findViewById<Button>(R.id.plot_details).text = resources.getString(R.string.plot)
            }
        })

        plot()
    }

    /**
     * This stays null until readDirectory runs, and every handler dereferences it.
     */
    private var files : Array<File>? = null
    private var logScaleX : Boolean = false
    private var plotData : PlotData? = null
    private var switcher_view : ViewSwitcher? = null
    /**
     * Starts at 1, so the first plot shows polarization.
     */
    private var u_or_pol : Int = 1
    var cur_idx : Int? = null
    private var xs : DoubleArray? = null

    /**
     * Reads a fixed layout: 10 shorts, 19 floats, nPoints floats, then 5 shorts for the timestamp.
     * With nPoints = 100 that is 20 + 76 + 400 + 10 = 506 bytes. Each read advances the stream, so
     * the order of these calls is the format. A fresh PlotData replaces the previous one before
     * reading starts.
     */
    private fun readFile(f : File) {
        FileInputStream(f).use { stream ->
            plotData = PlotData()

            readShort(stream)    // not used
            plotData!!.nacc = readShort(stream)    // N cycles
            plotData!!.vSync = readShort(stream)
            Log.d("MEAS_IP", "read vsync = ${plotData!!.vSync}")
            readShort(stream)    // not used
            plotData!!.vConfig = readShort(stream)
            Log.d("MEAS_IP", "read vconfig = ${plotData!!.vConfig}")
            plotData!!.timp = readShort(stream)
            plotData!!.nPoints = readShort(stream)
            plotData!!.vRangeI = readShort(stream)
            plotData!!.vRangeP = readShort(stream)
            readShort(stream)   // not used
            readFloat(stream)    // not used
            readFloat(stream)    // not used
            plotData!!.sizeAB = readFloat(stream)
            plotData!!.sizeMN = readFloat(stream)
            plotData!!.current = readFloat(stream)
            Log.d("MEAS_IP", "read current = ${plotData!!.current}")
            plotData!!.ra = readFloat(stream)
            plotData!!.chr = readFloat(stream)
            plotData!!.xA = readFloat(stream)
            plotData!!.yA = readFloat(stream)
            plotData!!.xB = readFloat(stream)
            plotData!!.yB = readFloat(stream)
            plotData!!.xM = readFloat(stream)
            plotData!!.yM = readFloat(stream)
            plotData!!.xN = readFloat(stream)
            plotData!!.yN = readFloat(stream)
            readFloat(stream)    // not used
            plotData!!.sp = readFloat(stream)
            plotData!!.error = readFloat(stream)
            plotData!!.uimp = readFloat(stream)
            Log.d("MEAS_IP", "read Uimp = ${plotData!!.uimp}")
            // A negative nPoints makes DoubleArray throw, and zero gives empty curves.
            plotData!!.points_u = DoubleArray(plotData!!.nPoints)
            plotData!!.points_Pol = DoubleArray(plotData!!.nPoints)
            for (i in 0..plotData!!.nPoints - 1) {
                plotData!!.points_u[i] = readFloat(stream)
                plotData!!.points_Pol[i] = plotData!!.points_u[i] * 100.0 / plotData!!.uimp
                Log.d("MEAS_IP", "read point ${plotData!!.points_u[i]}")
            }
            plotData!!.year = readShort(stream)
            plotData!!.month = readShort(stream)
            plotData!!.day = readShort(stream)
            plotData!!.hour = readShort(stream)
            plotData!!.minute = readShort(stream)
        }
    }

    private fun setXtitle() {
        if (u_or_pol == 0)
            findViewById<PlotView>(R.id.plot).setXtitle(getString(R.string.plot_u_title))
        else
            findViewById<PlotView>(R.id.plot).setXtitle("Pol, %")
    }

    private fun setYtitle() {
        findViewById<PlotView>(R.id.plot).setYtitle(getString(R.string.plot_t_title))
    }

    /**
     * Indices 0 to 3 select an entry of range_ip. Any other value gives an empty string.
     */
    private fun rangeIP(y : Int) : String {
        if (y >= 0 && y < 4)
            return resources.getStringArray(R.array.range_ip)[y]
        return ""
    }

    private fun updateDetails() {
        var sb = StringBuilder()
        sb.append(String.format(getString(R.string.plot_fmt_pr), plotData!!.yM))
        // The value shown is the midpoint of the M and N x coordinates.
        sb.append(String.format(getString(R.string.plot_fmt_pk), (plotData!!.xM + plotData!!.xN) / 2))
        sb.append(String.format("AB = %.0f, MN = %.0f\n", plotData!!.sizeAB, plotData!!.sizeMN))
        sb.append(String.format(getString(R.string.plot_fmt_range_pulse), rangeIP(plotData!!.vRangeI)))
        sb.append(String.format(getString(R.string.plot_fmt_range_pause), rangeIP(plotData!!.vRangeP)))
        sb.append(String.format(getString(R.string.plot_fmt_timp), plotData!!.timp))
        sb.append(String.format(getString(R.string.plot_fmt_accum), plotData!!.nacc))
        // Uimp is stored in volts and is shown multiplied by 1000. sp is scaled by 1000 the same
        // way.
        sb.append(String.format(getString(R.string.plot_fmt_uimp), plotData!!.uimp * 1000.0))
        sb.append(String.format(getString(R.string.plot_fmt_current), plotData!!.current))
        sb.append(String.format(getString(R.string.plot_fmt_resistance), plotData!!.ra))
        sb.append(String.format(getString(R.string.plot_fmt_chargeability), plotData!!.chr))
        sb.append(String.format(getString(R.string.plot_fmt_error), plotData!!.error))
        sb.append(String.format(getString(R.string.plot_fmt_sp), plotData!!.sp * 1000.0))
        findViewById<TextView>(R.id.plot_details_text).text = sb
    }

    /**
     * Enables navigation for the current index, parses the file, and puts its name and timestamp
     * in the title as day.month.year hour:minute. It then redraws the curve and the details text.
     */
    fun plot() {
        findViewById<Button>(R.id.plot_next).isEnabled = cur_idx!! < files!!.size - 1
        findViewById<Button>(R.id.plot_prev).isEnabled = cur_idx!! > 0

        readFile(files!![cur_idx!!])
        setTitle(files!![cur_idx!!].name +
                 String.format(" (%02d.%02d.%04d %02d:%02d)",
                                plotData!!.day, plotData!!.month, plotData!!.year, plotData!!.hour, plotData!!.minute))
        // The x positions depend only on the number of points, taken as the first element of the
        // returned pair.
        xs = ElgeoUtils.calcTimePoints(plotData!!.points_u.size).first

        var points = plotData!!.points_u
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        findViewById<PlotView>(R.id.plot).setMinExp(sharedPreferences.getInt("plot_min", 6))
        if (u_or_pol != 0) {
            points = plotData!!.points_Pol
            findViewById<PlotView>(R.id.plot).setMinExp(1)
        }
        setXtitle()
        setYtitle()
        findViewById<PlotView>(R.id.plot).setPoints(xs!!, points)
        // The log-scale flag is applied after the points on every plot.
        findViewById<PlotView>(R.id.plot).setLogScaleX(logScaleX)

        updateDetails()
    }

    companion object {
        /**
         * Reads 4 bytes as a little-endian IEEE float and widens it to Double. If fewer bytes
         * arrive, the unfilled bytes stay zero.
         */
        fun readFloat(s : InputStream) : Double {
            val bytes = ByteArray(4)
            s.read(bytes)
            val bb = ByteBuffer.wrap(bytes)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.getFloat(0).toDouble()
        }

        /**
         * Returns a signed 16-bit value. Bytes 0x34 0x12 give 0x1234 = 4660, and 0xFF 0xFF gives
         * -1, so stored values above 32767 come back negative.
         */
        fun readShort(s : InputStream) : Int {
            val bytes = ByteArray(2)
            s.read(bytes)
            val bb = ByteBuffer.wrap(bytes)
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return bb.getShort(0).toInt()
        }

    }

    /**
     * Returns to MainActivity with CLEAR_TOP instead of the default back handling, which finishes
     * this activity. This also runs after the last remaining file is deleted.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
