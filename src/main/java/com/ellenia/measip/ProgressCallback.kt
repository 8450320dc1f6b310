/*
 * Takes each pulse record from the board and stores it in a flat per-pulse array. On even pulse
 * counts it also derives the decay, the chargeability and a convergence error, writes them to
 * BeforeMeasurementActivity statics and shows them on the dialog through runOnUiThread. The return
 * value and breakloop tell the loop what to do next: 0 stops early, 1 continues and 2 marks that
 * Nac pulses were taken.
 */
package com.ellenia.measip

import com.ellenia.measip.BeforeMeasurementActivity.MeasurementThread

import android.content.SharedPreferences
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import kotlin.math.abs

class ProgressCallback(
    private val thread: MeasurementThread,
    private val datArray: DoubleArray,
    private val errorMax: Float,
    private val datDif: DoubleArray,
    private val prefs: SharedPreferences
) : Function2<Int, DoubleArray, Int> {
    /**
     * nacumDsp counts down as pulses arrive, so it maps to a 1-based pulse number; data must hold
     * at least NpointP + 1 values.
     */
    override fun invoke(nacumDsp: Int, data: DoubleArray): Int {
        val buffAI: DoubleArray
        var i: Int
        val NdatIm: Int
        var sump = 0.0

        // Обработка данных с платы
        Log.d("MEAS_IP", "received NacumDSP = $nacumDsp")
        // A sync error stops the run: a toast is queued on the UI thread and breakloop is set
        // before returning 0.
        if (nacumDsp == ElgeoConnector.SYNC_ERROR) {
            // Ошибка синхронизации, прекрщаем измерение
            thread.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(
                        thread.activity.applicationContext,
                        thread.activity.resources.getString(R.string.error_sync), Toast.LENGTH_SHORT
                    ).show()
                }
            })
            thread.activity.breakloop = true
            return 0
        } else {
            buffAI = data
        }
        // Each pulse takes posIm consecutive slots in datArray, so datArray must hold at least
        // posIm * Nac values.
        val posIm = BeforeMeasurementActivity.NpointP + 1
        // With Nac = 10, nacumDsp 10 gives pulse 1 and nacumDsp 1 gives pulse 10; nacumDsp 0 gives
        // 11 and is rejected below.
        NdatIm = BeforeMeasurementActivity.Nac - nacumDsp + 1
        BeforeMeasurementActivity.Nimp = NdatIm
        if (NdatIm < 1 || NdatIm > BeforeMeasurementActivity.Nac) {
            Log.d("MEAS_IP", "Unexpected NacumDSP = ${nacumDsp} (Nac = ${BeforeMeasurementActivity.Nac})")
            return 0
        }
        i = 0
        while (i <= BeforeMeasurementActivity.NpointP) {
            datArray[i + posIm * (NdatIm - 1)] = buffAI[i]
            i++
        }

        // Проверка нужно ли проводить анализ?
        if (BeforeMeasurementActivity.Nimp > 4 && BeforeMeasurementActivity.Error < errorMax) {
            Log.d("MEAS_IP", "error (${BeforeMeasurementActivity.Error}) < ErrorMax ($errorMax), breaking loop")
            thread.activity.breakloop = true
            return 0
        }

        // Проверка была ли нажата кнопка прерывания?
        if (thread.activity.stopMeasuringAndSave) {
            Log.d("MEAS_IP", "interrupt requested, breaking loop")
            thread.activity.breakloop = true
            return 0
        }

        // Производим весь анализ
        if (BeforeMeasurementActivity.Nimp == 2) {
            // Получаем на первом измерении одноимпульсный сигнал для PD
            for (i in 0..BeforeMeasurementActivity.NpointP) {
                // Halved difference of the first two pulses: if a point is 0.5 in pulse 1 and -0.5
                // in pulse 2, the result is 0.5.
                datDif[i] = (datArray[i] - datArray[i + posIm]) / 2.0
                Log.d("MEAS_IP", "got datDif[$i] = ${datDif[i]}")
            }
            // Slot 0 becomes Uimp, and slots 1..NpointP move down one place into pausDat, which
            // must hold NpointP values.
            BeforeMeasurementActivity.Uimp = datDif[0]
            // Unless measure_sign is "signed" (a missing key counts as not signed), a non-positive
            // Uimp is negated and the decay is flipped with it.
            if ((prefs.getString("measure_sign", "") != "signed") && !(BeforeMeasurementActivity.Uimp > 0)) {
                BeforeMeasurementActivity.Uimp = -BeforeMeasurementActivity.Uimp
                for (i in 0 until BeforeMeasurementActivity.NpointP) {
                    BeforeMeasurementActivity.pausDat!![i] = -datDif[i + 1]
                }
            } else {
                for (i in 0 until BeforeMeasurementActivity.NpointP) {
                    BeforeMeasurementActivity.pausDat!![i] = datDif[i + 1]
                }
            }
            thread.activity.normDataIP()
            BeforeMeasurementActivity.Chr = thread.activity.chargeability()
            // This snapshot is the reference for the Error computed at Nimp = 4.
            for (i in 0 until BeforeMeasurementActivity.NpointP) {
                BeforeMeasurementActivity.BufPausDat!![i] = BeforeMeasurementActivity.pausDat!![i]
            }
        }

        // Анализ четных измерений
        if (BeforeMeasurementActivity.Nimp > 2 && BeforeMeasurementActivity.Nimp % 2 == 0) {
            // Вычисление дифференциального сигнала для PD на четном измерении по 4 - м точкам
            for (i in 0..BeforeMeasurementActivity.NpointP) {
                datDif[i] = 0.0
            }
            // NmI equals the number of windows: Nimp = 4 gives one window (j = 1), and Nimp = 6
            // gives two (j = 1, 3).
            val NmI = BeforeMeasurementActivity.Nimp / 2 - 1
            // Each window weights four consecutive pulses, starting at an odd pulse, by 1, -3, 3,
            // -1 over 8. An alternating +A, -A, +A, -A yields A, while a linear or quadratic drift
            // cancels. Windows overlap by two pulses, and the last one ends on pulse Nimp.
            for (j in 1..(BeforeMeasurementActivity.Nimp - 3) step 2) {
                for (i in 0..BeforeMeasurementActivity.NpointP) {
                    // Проинтегрировали со знаком "+" 4 точки
                    datDif[i] = datDif[i] + (datArray[i + posIm * (j - 1)] -
                            3.0 * datArray[i + posIm * (j + 0)] +
                            3.0 * datArray[i + posIm * (j + 1)] -
                            datArray[i + posIm * (j + 2)]) / 8.0
                }
            }
            for (i in 0..BeforeMeasurementActivity.NpointP) {
                datDif[i] = datDif[i] / NmI.toDouble()
            }
            BeforeMeasurementActivity.Uimp = datDif[0]
            if ((prefs.getString("measure_sign", "") != "signed") && !(BeforeMeasurementActivity.Uimp > 0)) {
                BeforeMeasurementActivity.Uimp = -BeforeMeasurementActivity.Uimp
                for (i in 0 until BeforeMeasurementActivity.NpointP) {
                    BeforeMeasurementActivity.pausDat!![i] = -datDif[i + 1]
                }
            } else {
                for (i in 0 until BeforeMeasurementActivity.NpointP) {
                    BeforeMeasurementActivity.pausDat!![i] = datDif[i + 1]
                }
            }
            thread.activity.normDataIP()
            BeforeMeasurementActivity.Chr = thread.activity.chargeability()
            sump = 0.0
            for (i in 0 until BeforeMeasurementActivity.NpointP) {
                sump += abs(BeforeMeasurementActivity.pausDat!![i])
            }
            BeforeMeasurementActivity.Error = 0.0
            for (i in 0 until BeforeMeasurementActivity.NpointP) {
                BeforeMeasurementActivity.Error += abs(BeforeMeasurementActivity.pausDat!![i] - BeforeMeasurementActivity.BufPausDat!![i])
            }
            // Error is the percent change from the previous decay; for example, a difference sum
            // of 0.02 over a sump of 2.0 gives 1%. A near-zero sump sets 1e6, so the early-stop
            // test fails for any errorMax below that.
            if (sump > 1e-5) BeforeMeasurementActivity.Error = 100 * BeforeMeasurementActivity.Error / sump
            else BeforeMeasurementActivity.Error = 1e6
            // This copy must come after the Error computation; otherwise the decay would be
            // compared with itself.
            for (i in 0 until BeforeMeasurementActivity.NpointP) {
                // сохраняем для дальнейшего сравнения
                BeforeMeasurementActivity.BufPausDat!![i] = BeforeMeasurementActivity.pausDat!![i]
            }
            thread.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    val view = thread.dialogView.findViewById<TextView>(R.id.measdlg_error)
                    val mask = thread.activity.resources.getString(R.string.measdlg_error)
                    val value = String.format(" %.2f %%", BeforeMeasurementActivity.Error)
                    view.setText(mask + value)
                }
            })
        }

        // Отображаем заряжаемость и Uimp
        if (BeforeMeasurementActivity.Nimp % 2 == 0) {
            // Chargeability and Uimp are shown only on even pulses, the only ones where they are
            // recomputed.
            thread.activity.runOnUiThread(object : Runnable {
                override fun run() {
                    val view = thread.dialogView.findViewById<TextView>(R.id.measdlg_chargeability)
                    val mask = thread.activity.resources.getString(R.string.measdlg_changeability)
                    val value = String.format(" %.2f %%", BeforeMeasurementActivity.Chr)
                    view.setText(mask + value)
                    val view2 = thread.dialogView.findViewById<TextView>(R.id.measdlg_uimp)
                    val mask2 = thread.activity.resources.getString(R.string.measdlg_uimp)
                    // measdlg_uimp serves as the format string, and Uimp is scaled by 1e3.
                    val value2 = String.format(mask2, BeforeMeasurementActivity.Uimp * 1e3)
                    view2.setText(value2)
                }
            })
        }
        // Each accepted pulse enables saving and updates the displayed pulse count.
        thread.activity.runOnUiThread(object : Runnable {
            override fun run() {
                val saveButton = thread.dialogView.findViewById<Button>(R.id.measdlg_save)
                saveButton.isEnabled = true
                val npulses = thread.dialogView.findViewById<TextView>(R.id.measdlg_npulses)
                npulses.text =
                    thread.activity.resources.getString(R.string.measdlg_npulses) + " " + BeforeMeasurementActivity.Nimp.toString()
            }
        })
        return if (BeforeMeasurementActivity.Nimp < BeforeMeasurementActivity.Nac) {
            1
        } else {
            thread.activity.breakloop = true
            2
        }
    }
}
