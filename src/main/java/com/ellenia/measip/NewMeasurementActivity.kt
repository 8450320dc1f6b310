/*
 * Drives the screen that launches a measurement. Two buttons open BeforeMeasurementActivity or
 * VPSettingsActivity, and forward/backward buttons call MainActivity.moveSetting, then redraw. All
 * displayed PK/PR values and the current are read from the default SharedPreferences on resume and
 * after each step. The edited current is written back on pause.
 */
package com.ellenia.measip

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class NewMeasurementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_measurement)
        findViewById<Button>(R.id.button_start).setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@NewMeasurementActivity, BeforeMeasurementActivity::class.java))
            }
        })
        findViewById<Button>(R.id.change_parameters).setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@NewMeasurementActivity, VPSettingsActivity::class.java))
            }
        })
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        findViewById<Button>(R.id.button_forward).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Backward differs only by passing true. updatePRPK then re-reads the preferences,
                // so the labels show whatever moveSetting left stored.
                MainActivity.moveSetting(prefs)
                updatePRPK()
            }
        })
        findViewById<Button>(R.id.button_backward).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                MainActivity.moveSetting(prefs, true)
                updatePRPK()
            }
        })
    }

    /**
     * PRA through PRN share defaultPR, and current falls back to 200. Rewriting edit_current also
     * discards any typed but unsaved current, for example after a forward step before the screen
     * pauses.
     */
    private fun updatePRPK() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        findViewById<TextView>(R.id.view_PKA).text = prefs.getFloat("PKA", defaultPKA).toString()
        findViewById<TextView>(R.id.view_PKB).text = prefs.getFloat("PKB", defaultPKB).toString()
        findViewById<TextView>(R.id.view_PKM).text = prefs.getFloat("PKM", defaultPKM).toString()
        findViewById<TextView>(R.id.view_PKN).text = prefs.getFloat("PKN", defaultPKN).toString()
        findViewById<TextView>(R.id.view_PRA).text = prefs.getFloat("PRA", defaultPR).toString()
        findViewById<TextView>(R.id.view_PRB).text = prefs.getFloat("PRB", defaultPR).toString()
        findViewById<TextView>(R.id.view_PRM).text = prefs.getFloat("PRM", defaultPR).toString()
        findViewById<TextView>(R.id.view_PRN).text = prefs.getFloat("PRN", defaultPR).toString()
        findViewById<EditText>(R.id.edit_current).setText(prefs.getInt("current", 200).toString())
    }

    /**
     * Refreshing on resume picks up values changed while another activity, such as
     * VPSettingsActivity, was in front.
     */
    override fun onResume() {
        super.onResume()
        updatePRPK()
    }

    override fun onPause() {
        super.onPause()
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val editor = prefs.edit()

        // Empty or non-integer text such as 2.5 makes toInt throw; the exception is caught, so the
        // previously stored current is kept.
        try {
            val editCurrent = findViewById<EditText>(R.id.edit_current)
            editor.putInt("current", editCurrent!!.text.toString().toInt())
        } catch(e: Exception) {
            e.printStackTrace()
        }

        try {
            // The editor is still applied even if parsing failed, which then writes nothing new.
            editor.apply()
        } catch (e: AbstractMethodError) {
            editor.commit()
        }
    }
}
