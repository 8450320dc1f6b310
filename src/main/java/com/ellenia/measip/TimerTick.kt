package com.ellenia.measip

import java.util.TimerTask

/**
 * Each run sends a message with what = 1 to timerHandler.
 */
class TimerTick(private val timerHandler: TimerHandler) : TimerTask() {
    override fun run() {
        timerHandler.obtainMessage(1).sendToTarget()
    }
}
