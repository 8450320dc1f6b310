/*
 * Shows a static screen that only inflates the licenses layout and holds no state.
 */
package com.ellenia.measip

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class LicensesActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.licenses_activity)
    }

}
