/*
 * When run, closes the dialog held by the given MeasurementThread.
 */
package com.ellenia.measip

import com.ellenia.measip.BeforeMeasurementActivity.MeasurementThread

class DismissDialogRunnable(private val thread: MeasurementThread) : Runnable {
    override fun run() {
        thread.dialog.dismiss()
    }
}
