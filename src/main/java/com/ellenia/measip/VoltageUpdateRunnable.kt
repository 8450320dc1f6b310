package com.ellenia.measip

/**
 * When run, sets the VoltageView to wuc divided by 27e3 as a float.
 */
class VoltageUpdateRunnable(private val activity: BeforeMeasurementActivity, private val wuc: Int) :
    Runnable {
    override fun run() {
        activity.findViewById<VoltageView>(R.id.voltage_view).setValue(wuc / 27e3f)
    }

}
