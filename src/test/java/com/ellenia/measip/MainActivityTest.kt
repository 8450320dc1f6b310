package com.ellenia.measip

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
