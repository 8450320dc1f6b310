/*
 * Main-looper handler that unpacks a period message, whose obj must be a Triple of raw integers.
 * Each value is passed through the activity's unormIP and stored in BeforeMeasurementActivity
 * statics or in the caller's Ref holders. periodRecv is set last, after all values are stored.
 */
package com.ellenia.measip

import com.ellenia.measip.BeforeMeasurementActivity.MeasurementThread

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import kotlin.jvm.internal.Ref

class PeriodHandler(
    private val thread: MeasurementThread,
    private val umax: Ref.IntRef,
    private val upausMax: Ref.DoubleRef
) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        Log.d("MEAS_IP", "Period handler called")
        val (SPi, UmaxP, UpausMaxP) = msg.obj as Triple<Int, Int, Int>
        // umax keeps the raw value, while Uimp below is twice its normalized form.
        umax.element = UmaxP
        BeforeMeasurementActivity.SP = thread.activity.unormIP(SPi)
        BeforeMeasurementActivity.Uimp = 2.0 * thread.activity.unormIP(umax.element)
        upausMax.element = thread.activity.unormIP(UpausMaxP)
        thread.activity.periodRecv = true
        Log.d("MEAS_IP", "received period: SP = ${BeforeMeasurementActivity.SP}, Uimp = ${BeforeMeasurementActivity.Uimp}, UpausMax = ${upausMax.element}")
    }
}
