/*
 * Tests the plot screen on .bip files that writeBip builds in little-endian order: ten shorts,
 * nineteen floats ending with Uimp, the curve points as floats, then five shorts shown as the
 * title's timestamp. A file is opened either through the main screen's file chooser or directly
 * with the path_to_bpi extra. The tests then check the title, the details text, the plotted values
 * read by reflection from PlotView, stepping to neighbouring files, the U/Pol switch and removal.
 */
package com.ellenia.measip

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlotActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val points = doubleArrayOf(2e-3, 1.5e-3, 1e-3, 7e-4, 5e-4, 3e-4, 2e-4, 1e-4)

    @Before
    fun setUp() {
        Host.prepare()
        Host.prefs().edit().putString("store_path", folder.root.absolutePath).commit()
    }

    /** A .bip file laid out field by field as BeforeMeasurementActivity.saveFile writes it. */
    private fun writeBip(name: String, uimp: Float = 0.1f, chr: Float = 2.5f): File {
        // The second short, 8, is the accumulation count that the details show as "Accumulations:
        // 8".
        val shorts = intArrayOf(1, 8, 2, 1, 3, 1, points.size, 1, 2, 0)
        val floats = floatArrayOf(3f, 260f, 10f, 40f, 100f, 1234.5f, chr, 50f, 1f, 60f, 1f, 240f, 3f, 280f, 1f,
            1f, 0.002f, 0.5f, uimp) + points.map { it.toFloat() }
        // Size: 10 shorts × 2 + 27 floats × 4 + 5 trailing shorts × 2 = 138 bytes, filled exactly.
        val buf = ByteBuffer.allocate(2 * shorts.size + 4 * floats.size + 10).order(ByteOrder.LITTLE_ENDIAN)
        shorts.forEach { buf.putShort(it.toShort()) }
        floats.forEach { buf.putFloat(it) }
        intArrayOf(2026, 12, 16, 9, 5).forEach { buf.putShort(it.toShort()) }
        val f = File(folder.root, name)
        FileOutputStream(f).use { it.write(buf.array()) }
        return f
    }

    /**
     * PlotView keeps the plotted values in a private ys field, read by reflection.
     */
    private fun plotted(plot: PlotActivity): DoubleArray =
        PlotView::class.java.getDeclaredField("ys").apply { isAccessible = true }.get(plot.findViewById(R.id.plot)) as DoubleArray

    private fun open(name: String) = Robolectric.buildActivity(PlotActivity::class.java,
        Intent().putExtra("path_to_bpi", File(folder.root, name).absolutePath)).setup().get()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun plotFileOpensTheChosenBipAndShowsItsValuesAndCurve() {
        writeBip("meas_00001.bip")
        // A text file and a subfolder test the chooser's filter: it lists "..", folders with a
        // trailing slash, and .bip files only.
        File(folder.root, "notes.txt").writeText("not a measurement")
        File(folder.root, "sub").mkdir()
        val main = Host.start(MainActivity::class.java).get()
        main.findViewById<Button>(R.id.button_plotfile).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        val list = Host.find(chooser.window!!.decorView, ListView::class.java)!!
        val shown = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("..", "sub/", "meas_00001.bip"), shown)
        // Position 2 is meas_00001.bip in the list just asserted.
        list.performItemClick(null, 2, 2)

        val plot = Host.next(main, PlotActivity::class.java).get()
        assertEquals("meas_00001.bip (16.12.2026 09:05)", plot.title)
        val details = plot.findViewById<TextView>(R.id.plot_details_text).text.toString()
        // Worked: the float 0.1 for Uimp shows as 100.000 mV, 0.002 as SP = 2.00 mV, 0.5 as Error
        // = 0.50 %, and chr 2.5 as 2.50 %.
        for (line in listOf("PR = 3.0", "PK = 260.0", "AB = 10, MN = 40", "Pulse range: 100 mV", "Pause range: 1 V",
                "Accumulations: 8", "Uimp = 100.000 mV", "I = 100.0 mA", "Ra = 1234.50 Ohm·m",
                "Chargeability = 2.50 %", "Error = 0.50 %", "SP = 2.00 mV")) {
            assertTrue(line, details.contains(line))
        }
        // polarisation, in percent of Uimp, is shown first
        assertArrayEquals(points.map { it.toFloat() * 100.0 / 0.1f }.toDoubleArray(), plotted(plot), 1e-9)

        val view = plot.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/plot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun nextAndPreviousWalkTheFolderInNumericOrder() {
        // Numeric order gives meas_1, meas_2, meas_10, whereas plain string order would put
        // meas_10 before meas_2. From meas_2, Next reaches the last file and disables itself.
        for (n in listOf("meas_2.bip", "meas_10.bip", "meas_1.bip")) writeBip(n)
        val plot = open("meas_2.bip")
        val next = plot.findViewById<Button>(R.id.plot_next)
        val prev = plot.findViewById<Button>(R.id.plot_prev)
        next.performClick()
        assertTrue(plot.title.startsWith("meas_10.bip"))
        assertFalse(next.isEnabled)
        prev.performClick()
        prev.performClick()
        assertTrue(plot.title.startsWith("meas_1.bip"))
        assertFalse(prev.isEnabled)
        assertTrue(next.isEnabled)
    }

    @Test
    fun uPolSwitchesBetweenVoltageAndPolarisation() {
        writeBip("meas_00001.bip", uimp = 0.2f)
        val plot = open("meas_00001.bip")
        val uPol = plot.findViewById<Button>(R.id.u_pol)
        // The first click plots the raw stored values, and the second returns to percent of Uimp,
        // here 0.2.
        uPol.performClick()
        assertArrayEquals(points.map { it.toFloat().toDouble() }.toDoubleArray(), plotted(plot), 1e-12)
        uPol.performClick()
        assertArrayEquals(points.map { it.toFloat() * 100.0 / 0.2f }.toDoubleArray(), plotted(plot), 1e-9)
        // While the details are shown, U/Pol is disabled.
        plot.findViewById<Button>(R.id.plot_details).performClick()
        assertFalse(uPol.isEnabled)
    }

    @Test
    fun removeDeletesTheFileAndMovesToANeighbourOrLeaves() {
        writeBip("meas_00001.bip")
        writeBip("meas_00002.bip", chr = 7f)
        val plot = open("meas_00002.bip")
        // Removing a file after confirmation moves to its remaining neighbour; removing the last
        // file left returns to the main screen.
        plot.findViewById<Button>(R.id.remove).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleUntil { true }
        assertFalse(File(folder.root, "meas_00002.bip").exists())
        assertTrue(plot.title.startsWith("meas_00001.bip"))

        plot.findViewById<Button>(R.id.remove).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleUntil { true }
        assertFalse(File(folder.root, "meas_00001.bip").exists())
        Host.next(plot, MainActivity::class.java)
    }
}
