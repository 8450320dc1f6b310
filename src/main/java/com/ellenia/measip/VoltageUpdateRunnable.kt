package com.ellenia.measip

class VoltageUpdateRunnable(private val action: HandleMessageAction, private val wuc: Int) :
    Runnable {
    override fun run() {
        // The raw value is scaled by 1/27000. For example, 13500 gives 0.5.
        action.timerHandler.activity.findViewById<VoltageView>(R.id.voltage_view).setValue((wuc) / 27e3f)
    }

}
