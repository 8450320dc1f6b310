package com.ellenia.measip

import com.ellenia.measip.BeforeMeasurementActivity.MeasurementThread

/**
 * When run, calls startTimer on the thread's activity.
 */
class StartTimerRunnable(private val thread: MeasurementThread) : Runnable {
    override fun run() {
        thread.activity.startTimer()
    }
}
