/*
 * Switches the measurement dialog's title to the analysis string, then invalidates the dialog view
 * so that it redraws.
 */
package com.ellenia.measip

import com.ellenia.measip.BeforeMeasurementActivity.MeasurementThread

import android.widget.TextView

class AnalysisTitleRunnable(private val thread: MeasurementThread) : Runnable {
    override fun run() {
        thread.dialogView.findViewById<TextView>(R.id.measdlg_title).text = thread.activity.resources.getString(R.string.measdlg_title_analysis)
        thread.dialogView.invalidate()
    }
}
