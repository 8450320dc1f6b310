package com.ellenia.measip

import android.util.TypedValue
import android.widget.TextView

/**
 * Replaces the voltage reading with the overflow text, shown at 25sp in red. It touches views, so
 * it must run on the UI thread.
 */
class OverflowRunnable(private val action: HandleMessageAction) : Runnable {
    override fun run() {
        action.timerHandler.activity.findViewById<TextView>(R.id.voltage).text = action.timerHandler.activity.getString(R.string.Uimp_overflow)
        action.timerHandler.activity.findViewById<TextView>(R.id.voltage).setTextSize(
            TypedValue.COMPLEX_UNIT_SP, 25f)
        action.timerHandler.activity.findViewById<TextView>(R.id.voltage).setTextColor(
            action.timerHandler.activity.resources.getColor(R.color.red))
    }

}
