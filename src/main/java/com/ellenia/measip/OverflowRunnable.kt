/*
 * Replaces the voltage readout with the overflow message, enlarges it to 25 sp and colours it red;
 * the view is looked up again for each change.
 */
package com.ellenia.measip

import android.util.TypedValue
import android.widget.TextView

class OverflowRunnable(private val activity: BeforeMeasurementActivity) : Runnable {
    override fun run() {
        activity.findViewById<TextView>(R.id.voltage).text = activity.getString(R.string.Uimp_overflow)
        activity.findViewById<TextView>(R.id.voltage).setTextSize(
            TypedValue.COMPLEX_UNIT_SP, 25f)
        activity.findViewById<TextView>(R.id.voltage).setTextColor(
            activity.resources.getColor(R.color.red))
    }

}
