/*
 * Covers the main screen's loading of the PRM calibration file, the new measurement screen's
 * picket movement and current field, Repeat, and the About and Licenses screens. The calibration
 * test overwrites ElgeoUtils' shared knormIP, kshiftIP and nullDAC. It therefore copies them first
 * and restores them in finally, so other tests keep the calibration they started with. Every
 * screen here is started after Host.prepare, and settings are written with commit before the
 * screen that reads them is built.
 */
package com.ellenia.measip

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun setUp() {
        Host.prepare()
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun theMainScreenLoadsThePrmCalibrationOrSaysWhyNot() {
        val knorm = ElgeoUtils.knormIP.copyOf()
        val kshift = ElgeoUtils.kshiftIP.copyOf()
        val nullDAC = ElgeoUtils.nullDAC
        try {
            Host.start(MainActivity::class.java)
            // Without a prm_file_location setting, the main screen only toasts that no file is
            // set.
            assertEquals("No PRM calibration file is set", ShadowToast.getTextOfLatestToast())

            val prm = File(folder.root, "calib.prm")
            // 42 bytes: eight floats (32) then five shorts (10). The last four floats become
            // knormIP, the first four shorts kshiftIP and the fifth short nullDAC.
            val buf = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN)
            floatArrayOf(0f, 0f, 0f, 0f, 1.25f, 1.5f, 1.75f, 2f).forEach { buf.putFloat(it) }
            shortArrayOf(-300, -40, -12, -8, 2000).forEach { buf.putShort(it) }
            prm.writeBytes(buf.array())
            Host.prefs().edit().putString("prm_file_location", prm.absolutePath).commit()
            // Clearing the toast record lets the count of 0 below prove that a good file shows no
            // toast.
            ShadowToast.reset()
            Host.start(MainActivity::class.java)
            assertArrayEquals(arrayOf(1.25, 1.5, 1.75, 2.0), ElgeoUtils.knormIP)
            assertArrayEquals(arrayOf(-300, -40, -12, -8), ElgeoUtils.kshiftIP)
            assertEquals(2000, ElgeoUtils.nullDAC)
            assertEquals(0, ShadowToast.shownToastCount())

            // Truncated to 20 bytes, fewer than the eight floats, the file fails to load and the
            // error toast appears.
            prm.writeBytes(buf.array().copyOf(20))
            Host.start(MainActivity::class.java)
            assertEquals("Error loading the PRM calibration file", ShadowToast.getTextOfLatestToast())
        } finally {
            knorm.copyInto(ElgeoUtils.knormIP)
            kshift.copyInto(ElgeoUtils.kshiftIP)
            ElgeoUtils.nullDAC = nullDAC
        }
    }

    @Test
    fun newMovesThePiketsAfterAMeasurementAndTheNewScreenKeepsTheCurrent() {
        Host.prefs().edit().putString("measurement_step", "20.0").putInt("current", 150).commit()
        ElgeoUtils.canIncrement = true
        val main = Host.start(MainActivity::class.java).get()
        main.findViewById<Button>(R.id.button_new).performClick()
        val controller = Host.next(main, NewMeasurementActivity::class.java)
        val screen = controller.get()
        // With canIncrement set and a step of 20.0, opening New has already moved PKA to 70.0, and
        // Backward steps it back to 50.0.
        assertEquals(listOf("70.0", "80.0", "260.0", "300.0", "1.0"),
            listOf(R.id.view_PKA, R.id.view_PKB, R.id.view_PKM, R.id.view_PKN, R.id.view_PRA).map { text(screen, it) })
        assertEquals("150", text(screen, R.id.edit_current))

        screen.findViewById<Button>(R.id.button_backward).performClick()
        assertEquals("50.0", text(screen, R.id.view_PKA))
        Host.prefs().edit().putString("movement_type", "move_mn").commit()
        // With movement_type move_mn, Forward leaves PKA at 50.0.
        screen.findViewById<Button>(R.id.button_forward).performClick()
        assertEquals(listOf("50.0", "260.0"), listOf(R.id.view_PKA, R.id.view_PKM).map { text(screen, it) })

        // On pause a parsable current is saved to the current setting. An empty field is not
        // saved, and resume refills the field from the setting, 220.
        screen.findViewById<EditText>(R.id.edit_current).setText("220")
        controller.pause().resume()
        assertEquals(220, Host.prefs().getInt("current", 0))
        screen.findViewById<EditText>(R.id.edit_current).setText("")
        controller.pause().resume()
        assertEquals("220", text(screen, R.id.edit_current))

        screen.findViewById<Button>(R.id.change_parameters).performClick()
        Host.next(screen, VPSettingsActivity::class.java)
        screen.findViewById<Button>(R.id.button_start).performClick()
        Host.next(screen, BeforeMeasurementActivity::class.java)
    }

    @Test
    fun repeatOpensBeforeMeasurementWithoutMoving() {
        // Even with canIncrement set, New after Repeat leaves PKA in the settings at 50 or unset.
        ElgeoUtils.canIncrement = true
        val main = Host.start(MainActivity::class.java).get()
        main.findViewById<Button>(R.id.button_repeat).performClick()
        Host.next(main, BeforeMeasurementActivity::class.java)
        main.findViewById<Button>(R.id.button_new).performClick()
        assertEquals(50f, Host.prefs().getFloat("PKA", 50f))
    }

    @Test
    fun aboutShowsThePictureAfterEightQuickTapsAndLicensesItsText() {
        val main = Host.start(MainActivity::class.java).get()
        shadowOf(main).clickMenuItem(R.id.action_about)
        val about = Host.next(main, AboutActivity::class.java).get()
        val picture = about.findViewById<ImageView>(R.id.imageView2)
        // Seven taps show no dialog, and the eighth opens one holding an ImageView with a
        // drawable.
        repeat(7) { picture.performClick() }
        assertNull(ShadowDialog.getLatestDialog())
        picture.performClick()
        val egg = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(egg.isShowing)
        assertNotNull(Host.find(egg.window!!.decorView, ImageView::class.java)!!.drawable)

        shadowOf(main).clickMenuItem(R.id.action_licenses)
        val licenses = Host.next(main, LicensesActivity::class.java).get()
        // The licenses text is the first TextView under the content view, and it must name
        // AppCompat and the Apache License.
        val text = Host.find(licenses.window.decorView.findViewById(android.R.id.content), TextView::class.java)!!.text
        assertTrue(text.contains("AppCompat") && text.contains("Apache License"))
    }
}
