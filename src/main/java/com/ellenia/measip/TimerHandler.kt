/*
 * Polls for a voltage reading each time a message arrives, and shows the result on the activity's
 * voltage view. It sends READ_UCUR to the connector's global handler, with a callback lambda as
 * the message object. The callback ignores readings while measuringNow is set. Otherwise it stores
 * the raw value in Nadc and posts the raw display update. It then posts either an overflow display
 * or formatted millivolt text to the UI thread.
 */
package com.ellenia.measip

import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10

class TimerHandler(private val activity: BeforeMeasurementActivity) : Handler() {
    override fun handleMessage(msg: Message) {

        // If connHandlerGlobal is null, no message is obtained or sent, and this tick does
        // nothing.
        ElgeoConnector.connHandlerGlobal?.obtainMessage(
            ElgeoConnector.READ_UCUR,
            { wuc: Int ->
                if (BeforeMeasurementActivity.measuringNow) {
                    return@obtainMessage
                }
                BeforeMeasurementActivity.Nadc = wuc
                Log.d("MEAS_IP", "got wuc = $wuc")

                activity.runOnUiThread(VoltageUpdateRunnable(activity, wuc))
                // Raw readings above 27000 in magnitude show the overflow display instead of the
                // millivolt text.
                if (abs(wuc) > 27000) {
                    activity.runOnUiThread(OverflowRunnable(activity))
                } else {
                    val mV = 1000 * activity.unormIP(wuc)
                    // n is the number of digits before the decimal point, minus one, and it picks
                    // the decimals. For example, 42 mV gives n=1 and shows "42.00"; 150 mV gives
                    // n=2 and shows "150.0"; 1500 mV gives n=3 and shows "1500". Below 9 mV n is
                    // 0, and from 9999 mV n is 4 or more; both use three decimals.
                    val n = floor(log10(1.0 + abs(mV))).toInt()
                    val units_string = activity.getString(R.string.milliVolts)

                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            val voltage = activity.findViewById<TextView>(R.id.voltage)
                            voltage.setText(
                                when (n) {
                                    1 -> String.format("%4.2f %s", mV, units_string)
                                    2 -> String.format("%4.1f %s", mV, units_string)
                                    3 -> String.format("%4.0f %s", mV, units_string)
                                    else -> String.format("%4.3f %s", mV, units_string)
                                }
                            )
                            // Size and colour are set again on every in-range reading, not just
                            // the text.
                            activity.findViewById<TextView>(R.id.voltage).setTextSize(
                                TypedValue.COMPLEX_UNIT_SP, 36f
                            )
                            activity.findViewById<TextView>(R.id.voltage).setTextColor(
                                activity.resources.getColor(R.color.black)
                            )
                        }
                    })
                }
            }
        )?.sendToTarget()


    }
}
