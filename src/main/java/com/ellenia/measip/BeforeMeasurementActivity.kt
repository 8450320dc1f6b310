/*
 * Drives a pulse-and-pause voltage measurement on an instrument reached through ElgeoConnector's
 * shared handler. It then reduces the recorded data, computes apparent resistivity and
 * chargeability, and saves them as a binary .bip file and a text report. UI range choices change
 * the companion's prm_array, which writeParameters sends to the instrument as a whole array;
 * single values go out as WRITE_WORD messages. Pressing go starts MeasurementThread, which may
 * first analyse the signal and choose ranges, then requests the measurement, spins on volatile
 * flags until it ends, and calls processData on that worker thread. Almost all measurement state
 * lives in companion fields, so it outlives the activity instance and is shared with the callbacks
 * handed to the connector.
 */
package com.ellenia.measip

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SubscriptSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ellenia.measip.BipFilenameUtil.Companion.calculateFileName
import com.ellenia.measip.ElgeoConnector.Companion.connGlobal
import com.ellenia.measip.ElgeoConnector.Companion.connHandlerGlobal
import com.ellenia.measip.ElgeoUtils.Companion.calcTimePoints
import com.ellenia.measip.ElgeoUtils.Companion.knormIP
import com.ellenia.measip.ElgeoUtils.Companion.kshiftIP
import com.ellenia.measip.ElgeoUtils.Companion.measParamsByTimp
import com.ellenia.measip.ElgeoUtils.Companion.nullDAC

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.Timer

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Эта активность отображается для запуска измерений. Она позволяет выбрать диапазон,
 * запустить измерения, показывает результаты этих измерений и сохраняет их в файлы.
 * Она также может выполнить компенсацию начального потенциала между электродами M и N.
 *
 * Переменная "CurRange" определяет диапазон текущего измерения, v_rangeI - диапазон
 * измеряемых импульсов, v_rangeP - диапазон измеренной паузы.
 */
class BeforeMeasurementActivity : AppCompatActivity() {

    /**
     * Apparent resistivity from updateResistance. It is 0 when the current is zero or the
     * geometric factor collapses, and it is written to preferences and to both output files.
     */
    private var Ra = 0.0

    /**
     * Volatile exit flag for the measuring spin loop in MeasurementThread.run. The thread resets
     * it to false before sending READ_MEASUREMENT and leaves the loop when it turns true.
     */
    @Volatile
    var breakloop = false

    /**
     * Volatile flag that the analysis phase clears before sending CALC_PERIOD and then spins on
     * until it becomes true.
     */
    @Volatile
    var periodRecv = false

    @JvmField
    var stopMeasuringAndSave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published in the companion so that code outside the activity can reach the current
        // screen.
        instance = this
        setContentView(R.layout.activity_before_measurement)

        // Only a label exactly three characters long is restyled: its last two characters become a
        // subscript at 75% size, and the first character stays as it is.
        if (findViewById<TextView>(R.id.label_voltage).text.length == 3) {
            val str = findViewById<TextView>(R.id.label_voltage).text
            val spStr = SpannableStringBuilder(str)
            spStr.setSpan(
                SubscriptSpan(),
                findViewById<TextView>(R.id.label_voltage).text.length - 2,
                findViewById<TextView>(R.id.label_voltage).text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spStr.setSpan(
                RelativeSizeSpan(0.75f), findViewById<TextView>(R.id.label_voltage).text.length - 2,
                findViewById<TextView>(R.id.label_voltage).text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            findViewById<TextView>(R.id.label_voltage).setText(spStr, TextView.BufferType.SPANNABLE)
        }

        // Builds the time tables once per creation. sendParameters later reads the first NpointP
        // entries of tstrob, so NpointP must not exceed the length of that table.
        val tPair = calcTimePoints(NpointPMax)
        tu = tPair.first
        tstrob = tPair.second

        // Restores the mode saved by onPause: 0 or a missing value selects pause, and any other
        // value selects pulse.
        if (PreferenceManager.getDefaultSharedPreferences(application)
                .getInt("pulse_or_pause", 0) == 0
        ) {
            findViewById<RadioButton>(R.id.radio_pause).isChecked = true
            findViewById<RadioButton>(R.id.radio_pulse).isChecked = false
        } else {
            findViewById<RadioButton>(R.id.radio_pause).isChecked = false
            findViewById<RadioButton>(R.id.radio_pulse).isChecked = true
        }

        // Switching to pause makes the pause range the working range. The timer is stopped first
        // so that no tick runs while parameters change, and it is restarted once the new array has
        // been queued.
        findViewById<RadioButton>(R.id.radio_pause).setOnClickListener {
            stopTimer()
            findViewById<RadioButton>(R.id.radio_pause).isChecked = true
            findViewById<RadioButton>(R.id.radio_pulse).isChecked = false
            updateRangeText()
            CurRange = v_rangeP
            // 100 / 10^CurRange, since exp(r·ln 10) = 10^r. Ranges 0, 1, 2 and 3 give 100, 10, 1
            // and 0.1, and Kcomp then becomes 32000, 3200, 320 or 32.
            KgainC = 100.0 / exp(CurRange * ln(10.0))
            Kcomp = (KgainC * 32.0 * 10.0).roundToInt().toShort()
            // Slot 51 holds the working range inverted (3 − range), slot 27 its shift from
            // kshiftIP, and slot 22 the compensation gain. The whole array is resent, not just
            // these slots.
            prm_array[51] = 3 - CurRange
            prm_array[27] = kshiftIP[CurRange]
            prm_array[22] = Kcomp.toInt()
            writeParameters()
            startTimer()
        }

        // Mirror of the pause listener that makes v_rangeI the working range.
        findViewById<RadioButton>(R.id.radio_pulse).setOnClickListener {
            stopTimer()
            findViewById<RadioButton>(R.id.radio_pause).isChecked = false
            findViewById<RadioButton>(R.id.radio_pulse).isChecked = true
            updateRangeText()
            CurRange = v_rangeI
            KgainC = 100.0 / exp(CurRange * ln(10.0))
            Kcomp = (KgainC * 32.0 * 10.0).roundToInt().toShort()
            prm_array[51] = 3 - CurRange
            prm_array[27] = kshiftIP[CurRange]
            prm_array[22] = Kcomp.toInt()
            writeParameters()
            startTimer()
        }

        findViewById<Button>(R.id.button_go).setOnClickListener {
            // Starts only with a connected link and no measurement already running; otherwise the
            // press is silently ignored.
            if (connGlobal != null && connGlobal!!.getState() == ElgeoConnector.STATE_CONNECTED && !measuringNow) {
                startMeasurement()
            }
        }

        findViewById<Button>(R.id.button_comp).setOnClickListener {
            if (!measuringNow) {
                compensate()
            }
        }

        // Coarser moves the range index up by one step, to at most 3, which lowers KgainC tenfold
        // per step. The displayed choice and the actual range each move and are each capped
        // separately.
        findViewById<Button>(R.id.button_coarser).setOnClickListener {
            stopTimer()
            if (!measuringNow) {
                if (findViewById<RadioButton>(R.id.radio_pulse).isChecked) {
                    if (v_rangeI_chosen < 3) {
                        v_rangeI_chosen++
                        updateRangeText()
                    }
                    if (v_rangeI < 3) v_rangeI++
                    CurRange = v_rangeI
                    KgainC = 100.0 / exp(CurRange * ln(10.0))
                    Kcomp = (KgainC * 32.0 * 10.0).roundToInt().toShort()
                    // The pulse range goes to slot 44 (inverted) and slot 25 (shift). Because
                    // pulse mode is active, it is also the working range in slots 51 and 27.
                    prm_array[44] = 3 - v_rangeI
                    prm_array[51] = 3 - CurRange
                    prm_array[25] = kshiftIP[CurRange]
                    prm_array[27] = kshiftIP[CurRange]
                    prm_array[22] = Kcomp.toInt()
                    writeParameters()
                } else {
                    if (v_rangeP_chosen < 3) {
                        v_rangeP_chosen++
                        updateRangeText()
                    }
                    if (v_rangeP < 3) v_rangeP++
                    CurRange = v_rangeP
                    KgainC = 100.0 / exp(CurRange * ln(10.0))
                    Kcomp = (KgainC * 32.0 * 10.0).roundToInt().toShort()
                    // The pause range goes to slot 49 and slot 26, and it doubles as the working
                    // range in slots 51 and 27.
                    prm_array[49] = 3 - v_rangeP
                    prm_array[51] = 3 - CurRange
                    prm_array[26] = kshiftIP[CurRange]
                    prm_array[27] = kshiftIP[CurRange]
                    prm_array[22] = Kcomp.toInt()
                    writeParameters()
                }
            }
            startTimer()
        }

        // Finer is the reverse step, down to range 0, which raises KgainC tenfold per step. It
        // makes the same slot updates as coarser.
        findViewById<Button>(R.id.button_finer).setOnClickListener {
            stopTimer()
            if (findViewById<RadioButton>(R.id.radio_pulse).isChecked) {
                if (v_rangeI_chosen > 0) {
                    v_rangeI_chosen--
                    updateRangeText()
                }
                if (v_rangeI > 0) v_rangeI--
                CurRange = v_rangeI
                KgainC = 100.0 / exp(CurRange * ln(10.0))
                Kcomp = (KgainC * 32.0 * 10.0).roundToInt().toShort()
                prm_array[44] = 3 - v_rangeI
                prm_array[51] = 3 - CurRange
                prm_array[25] = kshiftIP[CurRange]
                prm_array[27] = kshiftIP[CurRange]
                prm_array[22] = Kcomp.toInt()
                writeParameters()
            } else {
                if (v_rangeP_chosen > 0) {
                    v_rangeP_chosen--
                    updateRangeText()
                }
                if (v_rangeP > 0) v_rangeP--
                CurRange = v_rangeP
                KgainC = 100.0 / exp(CurRange * ln(10.0))
                Kcomp = (KgainC * 32.0 * 10.0).roundToInt().toShort()
                prm_array[49] = 3 - v_rangeP
                prm_array[51] = 3 - CurRange
                prm_array[26] = kshiftIP[CurRange]
                prm_array[27] = kshiftIP[CurRange]
                prm_array[22] = Kcomp.toInt()
                writeParameters()
            }
            startTimer()
        }

        // Passes the current pulse range to TimeLogActivity in the extra "v_RangeI".
        findViewById<Button>(R.id.button_timelog).setOnClickListener { view ->
            val intent = Intent(this@BeforeMeasurementActivity, TimeLogActivity::class.java)
            intent.putExtra("v_RangeI", v_rangeI)
            startActivity(intent)
        }
    }

    /**
     * Shows the chosen range for whichever mode is checked, labelled from the range_ip array
     * indexed 0..3. It disables finer at 0 and coarser at 3, so the buttons match the caps in
     * their listeners.
     */
    private fun updateRangeText() {
        if (findViewById<RadioButton>(R.id.radio_pause).isChecked) {
            findViewById<TextView>(R.id.text_range).text =
                resources.getString(R.string.range_pause) + " " +
                        resources.getStringArray(R.array.range_ip)[v_rangeP_chosen]
            findViewById<Button>(R.id.button_finer).isEnabled = v_rangeP_chosen > 0
            findViewById<Button>(R.id.button_coarser).isEnabled = v_rangeP_chosen < 3
        } else {
            findViewById<TextView>(R.id.text_range).text =
                resources.getString(R.string.range_pulse) + " " +
                        resources.getStringArray(R.array.range_ip)[v_rangeI_chosen]
            findViewById<Button>(R.id.button_finer).isEnabled = v_rangeI_chosen > 0
            findViewById<Button>(R.id.button_coarser).isEnabled = v_rangeI_chosen < 3
        }
    }

    /**
     * Fills prm_array from preferences and the current ranges, then sends it. It also reallocates
     * pausDat and BufPausDat and recomputes TmeasP, all of which later processing depends on.
     * onResume calls it only when a handler exists and no measurement is running.
     */
    private fun sendParameters() {

        val preferences = PreferenceManager.getDefaultSharedPreferences(application)

        // Defaults to 10 accumulations when the preference is missing.
        Nac = preferences.getInt("naccum", 10) // Предполагаемое количество импульсов

        // Timp is stored as a string preference, so a non-numeric value throws
        // NumberFormatException here.
        val Timp = Integer.parseInt(preferences.getString("Timp", defaultTimp.toString())!!)

        // Заданный тип синхронизации:
        v_sync = when (preferences.getString("sync_type", defaultSyncType)) {
            "gps" -> 1
            "front" -> 2
            "cable" -> 0
            else -> 0
        }

        // Unknown mode values fall back to automatic (1), while unknown sync types above fall back
        // to cable (0).
        v_auto = when (preferences.getString("sync_mode", defaultSyncMode)) {
            "manual" -> 0
            "automatic" -> 1
            else -> 1
        }

        KgainC = 100.0 / exp(CurRange * ln(10.0))
        Kcomp = (KgainC * 32.0 * 10.0).roundToInt().toShort()

        // This local NintrP shadows the companion field. It is Timp × 50 and is used only by the
        // cable case and NbufUmax; for example, Timp 2 gives 100 and NbufUmax 110.
        val NintrP = Timp * 50
        val NbufUmax = NintrP + 10

        // measParamsByTimp returns a triple: the point count and two interval counts, which set
        // NpointP and the companion NintrP and NintrI.
        val profa = measParamsByTimp(Timp)
        NpointP = profa.first
        BeforeMeasurementActivity.NintrP = profa.second
        NintrI = profa.third

        // Fresh arrays sized to NpointP are created each time parameters are sent, so any earlier
        // curve is discarded.
        pausDat = DoubleArray(NpointP)
        BufPausDat = DoubleArray(NpointP)

        TmeasP = 0.0

        // summtstrob starts at 20 and adds each strobe width. TmeasP sums the logarithms of those
        // widths and later serves as the chargeability denominator.
        var summtstrob = 20.0
        for (i in 0 until NpointP) {
            summtstrob += tstrob!![i]
            TmeasP += ln((tstrob!![i]))
        }

        // With cable sync both interval counts are recomputed. NintrI becomes Timp×50 − 8, and
        // NintrP becomes Timp×50 minus the integer part of summtstrob/20. For example, Timp 2 with
        // strobes summing to 60 gives summtstrob 80, NintrP 96 and NintrI 92.
        if (v_sync == 0) {
            NintrI = NintrP - 8
            BeforeMeasurementActivity.NintrP = NintrP - (summtstrob / 20.0).toInt()
        }

        prm_array[43] = 1
        prm_array[44] = 3 - v_rangeI
        prm_array[49] = 3 - v_rangeP
        prm_array[25] = kshiftIP[v_rangeI]
        prm_array[26] = kshiftIP[v_rangeP]
        prm_array[0] = Nac
        prm_array[2] = NpointP
        prm_array[16] = NintrI
        prm_array[17] = BeforeMeasurementActivity.NintrP
        prm_array[28] = 51199
        prm_array[29] = 9
        prm_array[38] = v_sync
        prm_array[46] = 1
        prm_array[19] = Timp
        // Slot 52 carries Timp × 100, for example 200 when Timp is 2.
        prm_array[52] = Timp * 100
        prm_array[55] = v_auto
        prm_array[51] = 3 - CurRange
        prm_array[27] = kshiftIP[CurRange]
        prm_array[31] = 16000
        prm_array[33] = nullDAC
        prm_array[22] = Kcomp.toInt()
        prm_array[59] = NbufUmax

        // One send of the full array through the connector handler.
        writeParameters()
    }

    /**
     * Queues a WRITE_PARAMETERS message whose payload is the shared prm_array. With no handler
     * nothing is sent and no error is raised.
     */
    private fun writeParameters() {
        if (connHandlerGlobal != null)
            connHandlerGlobal!!.obtainMessage(
                ElgeoConnector.WRITE_PARAMETERS,
                prm_array
            ).sendToTarget()
    }

    /**
     * Scales a raw count by knormIP[CurRange] / (gain × 32768), with gain = 100/10^CurRange. At
     * range 2 the gain is 1, so the count is multiplied by knormIP[2]/32768.
     */
    internal fun unormIP(value: Int): Double {
        val gain = 100.0 / exp(CurRange * ln(10.0))
        return knormIP[CurRange] / (gain * 32768.0) * value
    }

    /**
     * Applies the unormIP scale to Uimp using the pulse range, and to the BufSP increment and
     * every pause sample using the pause range. Each call rescales the values again, so it must
     * run once per processed measurement.
     */
    internal fun normDataIP() {
        val DD = knormIP[v_rangeP] / (100.0 / exp(v_rangeP * ln(10.0)) * 32768.0)
        val DDI = knormIP[v_rangeI] / (100.0 / exp(v_rangeI * ln(10.0)) * 32768.0)
        Uimp *= DDI
        // SP accumulates: the scaled BufSP is added on top of any compensation that compensate has
        // already put into SP.
        SP += BufSP * DD
        for (i in 0 until NpointP) {
            pausDat!![i] *= DD
        }
    }

    /**
     * Weighted mean of the pause curve as a percentage of Uimp. The weights are ln(tstrob[i]),
     * normalised by TmeasP (their sum from sendParameters). If every pause sample equals 0.05 ×
     * Uimp, the result is 5.
     */
    internal fun chargeability(): Double {
        var Chr1 = 0.0
        for (i in 0 until NpointP) {
            Chr1 += ln(tstrob!![i]) * pausDat!![i]
        }
        return 100.0 * Chr1 / (TmeasP * Uimp)
    }

    /**
     * Stacks the received records into datDif, derives Uimp and pausDat, normalises them, computes
     * Ra and Chr, stores them in preferences, writes both files and opens PlotActivity. Each
     * record in datArray holds NpointP + 1 values: slot 0 is the pulse and slots 1..NpointP are
     * the pause. It runs on the measurement thread, so all toasts go through runOnUiThread.
     */
    private fun processData(datDif: DoubleArray, datArray: DoubleArray) {
        // Only an even number of records is used: Nimp 7 becomes 6, which then also replaces Nac.
        if (Nimp % 2 > 0) Nimp--
        Nac = Nimp

        // With two records the result is half their difference, so an opposite-polarity pair adds
        // up: records +s and −s give s.
        if (Nac == 2) {
            for (i in 0..NpointP) {
                datDif[i] = (datArray[i] - datArray[i + NpointP + 1]) / 2.0
            }
        }

        // For 4, 6 or 8 records, each window of four consecutive records j−1..j+2 (j odd) is
        // combined as (a − 3b + 3c − d)/8. Alternating records +s, −s, +s, −s give s, while a
        // linear or quadratic drift across the four records cancels out.
        if (Nac > 2 && Nac < 10) {
            for (i in 0..NpointP) {
                datDif[i] = 0.0
            }
            // step counts the windows. For Nac 6, j takes the values 1 and 3, giving 2 windows,
            // and the sum is divided by 2; the last window ends at record 5, the final one.
            val step = Nac / 2 - 1
            for (j in 1 until Nac - 2 step 2) {
                for (i in 0..NpointP) {
                    datDif[i] += (datArray[(j - 1) * (NpointP
                            + 1) + i] - 3.0 * datArray[j * (NpointP + 1) + i] + 3.0 * datArray[
                            (j + 1) * (NpointP + 1) + i] - datArray[(j + 2) * (NpointP + 1)
                            + i]) / 8.0
                }
            }
            for (i in 0..NpointP) {
                datDif[i] /= step
            }
        }

        // For 10 or more records, each j takes three overlapping windows starting at j−1, j+1 and
        // j+3 and adds their median. This limits the effect of one disturbed window; records up to
        // j+6 are read.
        if (Nac > 8) {
            for (i in 0..NpointP) {
                datDif[i] = 0.0
            }
            // For Nac 10, step is 2 and j takes the values 1 and 3; the last window read ends at
            // record 9.
            val step = Nac / 2 - 3
            for (j in 1 until Nac - 6 step 2) {
                for (i in 0..NpointP) {
                    var yA: Double = (datArray[(j - 1) * (NpointP + 1) + i] -
                            3.0 * datArray[j * (NpointP + 1) + i] +
                            3.0 * datArray[(j + 1) * (NpointP + 1) + i] -
                            datArray[(j + 2) * (NpointP + 1) + i]) / 8.0
                    var yBD: Double = (datArray[(j + 1) * (NpointP + 1) + i] -
                            3.0 * datArray[(j + 2) * (NpointP + 1) + i] +
                            3.0 * datArray[(j + 3) * (NpointP + 1) + i] -
                            datArray[(j + 4) * (NpointP + 1) + i]) / 8.0
                    var yDA: Double = (datArray[(j + 3) * (NpointP + 1) + i] -
                            3.0 * datArray[(j + 4) * (NpointP + 1) + i] +
                            3.0 * datArray[(j + 5) * (NpointP + 1) + i] -
                            datArray[(j + 6) * (NpointP + 1) + i]) / 8.0
                    // Медиана трёх оценок
                    if (yBD > yDA) {
                        val tmp = yBD
                        yBD = yDA
                        yDA = tmp
                    }
                    // After the swap yBD ≤ yDA. Raising yA to at least yBD and then capping yDA at
                    // yA leaves the median in yDA: for example, yA 5, yBD 1 and yDA 3 give 3.
                    if (!(yA > yBD)) yA = yBD
                    if (!(yA > yDA)) yDA = yA
                    datDif[i] = datDif[i] + yDA
                }
            }
            for (i in 0..NpointP) {
                datDif[i] /= step
            }
        }

        // Slot 0 of the stacked record is the pulse amplitude. Unless measure_sign is "signed", a
        // zero or negative pulse flips the sign of both the pulse and the whole pause curve, so
        // Uimp comes out non-negative.
        Uimp = datDif[0]
        if (defaultSharedPreferencesOf().getString("measure_sign", "") == "signed" || Uimp > 0) {
            for (i in 0 until NpointP) {
                pausDat!![i] = datDif[i + 1]
            }
        } else {
            Uimp = -Uimp
            for (i in 0 until NpointP) {
                pausDat!![i] = -datDif[i + 1]
            }
        }

        // In manual sync mode the last value of each record is averaged into BufSP, which
        // normDataIP then scales and adds to SP.
        if (v_auto == 0) {
            for (j in 0 until Nac) {
                BufSP += datArray[(NpointP + 1) * j + NpointP]
            }
            BufSP /= Nac

        }

        // The order matters: normDataIP rescales Uimp and pausDat before updateResistance and
        // chargeability read them.
        normDataIP()
        updateResistance()

        Chr = chargeability()

        // Publishes the results to preferences. apply() is tried first, and commit() is used if
        // the platform raises AbstractMethodError.
        val editor = defaultSharedPreferencesOf().edit()
        editor.putFloat("resistance", Ra.toFloat())
        editor.putFloat("chargeability", Chr.toFloat())
        editor.putFloat("Uimp", Uimp.toFloat())
        try {
            editor.apply()
        } catch (e: AbstractMethodError) {
            editor.commit()
        }

        // calculateFileName returns the display name and the full .bip path. The text report uses
        // the same path with its last three characters replaced, so ".../a.bip" becomes
        // ".../a.txt".
        val calculatedFileName = calculateFileName(application)
        val filename = calculatedFileName.first
        val filepath = calculatedFileName.second

        val txtPath = filepath.substring(0, filepath.length - 3) + "txt"
        // Each file is attempted independently: a failure is printed and shown as a toast on the
        // UI thread, and the other file is still written.
        try {
            saveFile(filepath)
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread { Toast.makeText(applicationContext, resources.getString(R.string.error_saving_file), Toast.LENGTH_SHORT).show() }
        }

        try {
            saveTxtFile(txtPath)
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread { Toast.makeText(applicationContext, resources.getString(R.string.error_saving_file), Toast.LENGTH_SHORT).show() }
        }

        // A .bip that could not be written is neither taken as the last file nor plotted.
        if (File(filepath).exists()) {
            // The file is recorded as the last one in ElgeoUtils before PlotActivity opens with
            // the path in the extra "path_to_bpi".
            ElgeoUtils.lastFileName = filename
            ElgeoUtils.lastFilePath = filepath

            val show = Intent(this@BeforeMeasurementActivity, PlotActivity::class.java)
            show.putExtra("path_to_bpi", filepath)
            startActivity(show)
        }
    }

    private fun defaultSharedPreferencesOf() = PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * Writes the low 16 bits of v as two little-endian bytes; values outside the Short range wrap.
     */
    @Throws(IOException::class)
    private fun writeShort(s: OutputStream, v: Int) {
        val buf = ByteBuffer.allocate(2)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(0, v.toShort())
        s.write(buf.array())
    }

    /**
     * Writes v as four little-endian IEEE-754 bytes.
     */
    @Throws(IOException::class)
    private fun writeFloat(s: OutputStream, v: Float) {
        val buf = ByteBuffer.allocate(4)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.putFloat(0, v)
        s.write(buf.array())
    }

    /**
     * Writes the binary record and replaces any existing file. The layout is 10 shorts of
     * settings, 19 floats of geometry and results, NpointP floats of the pause curve, then 5
     * shorts of local date and time. The size is 106 + 4 × NpointP bytes, so 20 points give 186
     * bytes.
     */
    @Throws(IOException::class)
    private fun saveFile(path: String) {

        val sp = PreferenceManager.getDefaultSharedPreferences(application)

        Log.d("MEAS_IP", "Saving to $path")
        val f = File(path)
        FileOutputStream(f, false).use { out ->

            val PKA = sp.getFloat("PKA", defaultPKA)
            val PKB = sp.getFloat("PKB", defaultPKB)
            val PKM = sp.getFloat("PKM", defaultPKM)
            val PKN = sp.getFloat("PKN", defaultPKN)
            val PRA = sp.getFloat("PRA", defaultPR)
            val PRB = sp.getFloat("PRB", defaultPR)
            val PRM = sp.getFloat("PRM", defaultPR)
            val PRN = sp.getFloat("PRN", defaultPR)
            val RM = PKA - PKB
            val rm = PRA - PRB
            val AB = sqrt(RM * RM + rm * rm)
            val RN = PKM - PKN
            val rn = PRM - PRN
            val MN = sqrt(RN * RN + rn * rn)
            val Ist = sp.getInt("current", 0)

            // The position of each value is the file layout: reordering, adding or removing a call
            // shifts every following offset.
            writeShort(out, 1) //1
            writeShort(out, Nac)  //2 Nac
            writeShort(out, v_sync)  //3 Type of synhronization  0 cable 1GPS
            writeShort(out, 1) //4
            writeShort(out, 3) //5
            writeShort(out, Integer.parseInt(sp.getString("Timp", defaultTimp.toString())!!)) //6 Timp
            writeShort(out, NpointP)   //7 Npoint
            writeShort(out, v_rangeI)  //8 DiapI
            writeShort(out, v_rangeP)  //9 DiapP
            writeShort(out, 0)//10

            writeFloat(out, PRM)//11 Profil
            // The stored position is the midpoint of M and N along the PK axis.
            writeFloat(out, (PKM + PKN) * 0.5f)//12 PK
            writeFloat(out, AB)//13 AB
            writeFloat(out, MN)//14 MN
            writeFloat(out, Ist.toFloat())//15
            writeFloat(out, Ra.toFloat())//16 Ra
            writeFloat(out, Chr.toFloat())  //17 Chr
            writeFloat(out, PKA)//18
            writeFloat(out, PRA)//19
            writeFloat(out, PKB)//20
            writeFloat(out, PRB)//21
            writeFloat(out, PKM)//22
            writeFloat(out, PRM)//23
            writeFloat(out, PKN)//24
            writeFloat(out, PRN)//25
            writeFloat(out, 1f)//26
            writeFloat(out, SP.toFloat())//27 SP
            writeFloat(out, Error.toFloat())//28 Error
            writeFloat(out, Uimp.toFloat())//29 Uimp

            // Pause samples as left by processData, after normalisation.
            for (i in 0 until NpointP) writeFloat(
                out,
                pausDat!![i].toFloat()
            )   //U(i) in Volts

            // Year and month come from the deprecated Date getters, so they are offset by 1900 and
            // by 1 to give the calendar year and a 1-based month.
            val calendar = Calendar.getInstance()
            writeShort(out, calendar.time.year + 1900)
            writeShort(out, calendar.time.month + 1)
            writeShort(out, calendar.get(Calendar.DAY_OF_MONTH))
            writeShort(out, calendar.time.hours)
            writeShort(out, calendar.time.minutes)

        }
    }

    /**
     * Writes a readable copy of the same record, overwriting any earlier file. Labels come from
     * string resources, and some values are converted to other units for display.
     */
    @Throws(IOException::class)
    private fun saveTxtFile(txtPath: String) {

        val sp = PreferenceManager.getDefaultSharedPreferences(application)

        Log.d("MEAS_IP", "Saving to $txtPath")
        val f = File(txtPath)

        val PKA = sp.getFloat("PKA", defaultPKA)
        val PKB = sp.getFloat("PKB", defaultPKB)
        val PKM = sp.getFloat("PKM", defaultPKM)
        val PKN = sp.getFloat("PKN", defaultPKN)
        val PRA = sp.getFloat("PRA", defaultPR)
        val PRB = sp.getFloat("PRB", defaultPR)
        val PRM = sp.getFloat("PRM", defaultPR)
        val PRN = sp.getFloat("PRN", defaultPR)
        val RM = PKA - PKB
        val rm = PRA - PRB
        val AB = sqrt(RM * RM + rm * rm)
        val RN = PKM - PKN
        val rn = PRM - PRN
        val MN = sqrt(RN * RN + rn * rn)
        val Ist = sp.getInt("current", 0)

        val fileW = FileWriter(f, false)
        BufferedWriter(fileW).use { bufferedW ->

            bufferedW.write(resources.getString(R.string.txt_v_method) + "\n")
            bufferedW.write(resources.getString(R.string.txt_Nac) + Nac.toString() + "\n")
            // s stays empty when v_sync holds none of the four known values; that case is only
            // logged.
            var s = ""
            when (v_sync) {
                0 -> s = resources.getString(R.string.txt_syncTypeCable)
                1 -> s = resources.getString(R.string.txt_syncTypeGPS)
                2 -> s = resources.getString(R.string.txt_syncTypeFront)
                3 -> s = resources.getString(R.string.txt_syncTypeAuto)
                else -> {
                    Log.d("MEAS_IP", "Wrong meaning of sync type")
                }
            }
            bufferedW.write(resources.getString(R.string.txt_v_sync) + s + "\n")
            bufferedW.write(resources.getString(R.string.txt_v_filtr) + "ON" + "\n")
            bufferedW.write(
                resources.getString(R.string.txt_v_configIP) +
                        resources.getString(R.string.txt_currVConfigIP) + "\n"
            )
            bufferedW.write(
                resources.getString(R.string.txt_Timp) +
                        sp.getString("Timp", defaultTimp.toString()) + " " +
                        resources.getString(R.string.seconds) + "\n"
            )
            bufferedW.write(resources.getString(R.string.txt_NpointP) + NpointP.toString() + "\n")
            s = ""
            // A range index of 0..3 is printed as 10 mV, 100 mV, 1 V or 10 V.
            when (v_rangeI) {
                0 -> s = "10 " + resources.getString(R.string.milliVolt)
                1 -> s = "100 " + resources.getString(R.string.milliVolt)
                2 -> s = "1 " + resources.getString(R.string.volt)
                3 -> s = "10 " + resources.getString(R.string.volt)
                else -> {
                    Log.d("MEAS_IP", "Wrong meaning of v_rangeI")
                }
            }
            bufferedW.write(resources.getString(R.string.txt_v_rangeI) + s +"\n")
            when (v_rangeP) {
                0 -> s = "10 " + resources.getString(R.string.milliVolt)
                1 -> s = "100 " + resources.getString(R.string.milliVolt)
                2 -> s = "1 " + resources.getString(R.string.volt)
                3 -> s = "10 " + resources.getString(R.string.volt)
                else -> {
                    Log.d("MEAS_IP", "Wrong meaning of v_rangeP")
                }
            }
            bufferedW.write(resources.getString(R.string.txt_v_rangeP) + s + "\n")
            bufferedW.write(
                resources.getString(R.string.txt_Profil) + PRM + " " +
                        resources.getString(R.string.meters) + "\n"
            )
            bufferedW.write(
                resources.getString(R.string.txt_Piket) + (PKM + PKN) * 0.5f + " " +
                        resources.getString(R.string.meters) + "\n"
            )
            bufferedW.write(resources.getString(R.string.txt_sizeAB) + AB + " " +
                    resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_sizeMN) + MN + " " +
                    resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_Current) + Ist.toFloat() + " " +
                    resources.getString(R.string.milliAmpere) + "\n")
            bufferedW.write(resources.getString(R.string.txt_Ra) + Ra.toFloat() + " " +
                    resources.getString(R.string.ohm_mult_m) + "\n")
            bufferedW.write(resources.getString(R.string.txt_Chr) + Chr.toFloat() + " %" + "\n")
            bufferedW.write(resources.getString(R.string.txt_xA) + PKA + " " + resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_yA) + PRA + " " + resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_xB) + PKB + " " + resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_yB) + PRB + " " + resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_xM) + PKM + " " + resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_yM) + PRM + " " + resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_xN) + PKN + " " + resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_yN) + PRN + " " + resources.getString(R.string.meters) + "\n")
            bufferedW.write(resources.getString(R.string.txt_unit) + 1f + " " + resources.getString(R.string.meters) + "\n")
            // SP and Uimp are multiplied by 1000 and labelled millivolts, and pause samples are
            // multiplied by 10^6 and labelled microvolts.
            bufferedW.write(resources.getString(R.string.txt_SP) + SP.toFloat() * 1000 + " " + resources.getString(R.string.milliVolt) + "\n")
            bufferedW.write(resources.getString(R.string.txt_Error) + Error.toFloat() + " %" + "\n")
            bufferedW.write(resources.getString(R.string.txt_Uimp) + Uimp.toFloat() * 1000 + " " + resources.getString(R.string.milliVolt) + "\n")

            for (i in 0 until NpointP) bufferedW.write(resources.getString(R.string.txt_pauseDatI1) + i +
                    resources.getString(R.string.txt_pauseDatI2) + pausDat!![i].toFloat() *1000000 + " " +
                    resources.getString(R.string.microVolt) +"\n")

            // The month number picks one of twelve resource names. Hours and minutes are printed
            // as plain integers, without zero padding.
            val calendar = Calendar.getInstance()
            val year = calendar.time.year + 1900
            val monthI = calendar.time.month + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            var month = ""
            when (monthI) {
                1 -> month = resources.getString(R.string.month_1)
                2 -> month = resources.getString(R.string.month_2)
                3 -> month = resources.getString(R.string.month_3)
                4 -> month = resources.getString(R.string.month_4)
                5 -> month = resources.getString(R.string.month_5)
                6 -> month = resources.getString(R.string.month_6)
                7 -> month = resources.getString(R.string.month_7)
                8 -> month = resources.getString(R.string.month_8)
                9 -> month = resources.getString(R.string.month_9)
                10 -> month = resources.getString(R.string.month_10)
                11 -> month = resources.getString(R.string.month_11)
                12 -> month = resources.getString(R.string.month_12)
            }

            bufferedW.write(resources.getString(R.string.txt_date) + " " + day + " " + month + " " +
                    year + ", " + calendar.time.hours + ":" + calendar.time.minutes + "\n")

        }
    }

    /**
     * Computes apparent resistivity as the geometric factor 2π / (1/AM − 1/AN − 1/BM + 1/BN) times
     * |Uimp / current| × 1000. A denominator smaller than 1e-10 in magnitude makes the factor 0,
     * and zero current leaves Ra at 0.
     */
    private fun updateResistance() {

        val sp = PreferenceManager.getDefaultSharedPreferences(application)

        val PKA = sp.getFloat("PKA", defaultPKA)
        val PKB = sp.getFloat("PKB", defaultPKB)
        val PKM = sp.getFloat("PKM", defaultPKM)
        val PKN = sp.getFloat("PKN", defaultPKN)
        val PRA = sp.getFloat("PRA", defaultPR)
        val PRB = sp.getFloat("PRB", defaultPR)
        val PRM = sp.getFloat("PRM", defaultPR)
        val PRN = sp.getFloat("PRN", defaultPR)
        val Ist = sp.getInt("current", 0)

        val dAM = PKA - PKM
        // The PK difference is squared in Float and the PR difference in Double, then both are
        // summed in Double.
        val RM = sqrt(dAM * dAM + (PRA - PRM).toDouble() * (PRA.toDouble() - PRM))

        val dAN = PKA - PKN
        val RN = sqrt(dAN * dAN + (PRA - PRN).toDouble() * (PRA.toDouble() - PRN))

        val dBM = PKB - PKM
        val RM1 = sqrt(dBM * dBM + (PRB - PRM).toDouble() * (PRB.toDouble() - PRM))

        val dBN = PKB - PKN
        val RN1 = sqrt(dBN * dBN + (PRB - PRN).toDouble() * (PRB.toDouble() - PRN))

        // With A, M, N and B at 0, 1, 2 and 3 on one line, this gives 1 − 0.5 − 0.5 + 1 = 1, so
        // the factor is 2π ≈ 6.283.
        var rUM = 1.0 / RM - 1.0 / RN - 1.0 / RM1 + 1.0 / RN1
        rUM = if (abs(rUM) >= 1.0e-10)
            6.28318530718 / rUM
        else
            0.0

        Ra = 0.0
        // Ist is an Int, so this test fails only when the current is exactly 0.
        if (abs(Ist) >= 1.0e-10)
            Ra = 1000.0 * abs(rUM * 1.0 * Uimp / Ist.toDouble())
    }

    /**
     * Opens the progress dialog, which does not close on an outside touch, and starts a new
     * MeasurementThread. The timer stays stopped for the whole run. Setting measuringNow first
     * blocks go, compensate and coarser until the run ends.
     */
    private fun startMeasurement() {
        stopTimer()
        measuringNow = true
        stopMeasuringAndSave = false
        val dialogView = LayoutInflater.from(this).inflate(R.layout.measurement_dialog, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).show()
        dialog.setCanceledOnTouchOutside(false)
        dialogView.findViewById<Button>(R.id.measdlg_save).isEnabled = false
        measurementThread = MeasurementThread(dialog, dialogView)

        // Terminate and cancel share the same teardown. They mark the thread KILLED so its spin
        // loops exit, interrupt it, drop the reference, clear measuringNow and return to
        // MainActivity with CLEAR_TOP. run() checks KILLED before processData, so no data is
        // processed on this path.
        dialogView.findViewById<Button>(R.id.measdlg_terminate).setOnClickListener {
            dialog.dismiss()
            measurementThread?.KILLED = true
            measurementThread?.interrupt()
            measurementThread = null
            measuringNow = false
            stopTimer()
            val intent = Intent(this@BeforeMeasurementActivity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        dialog.setOnCancelListener {
            measurementThread?.KILLED = true
            measurementThread?.interrupt()
            measurementThread = null
            measuringNow = false
            stopTimer()
            val intent = Intent(this@BeforeMeasurementActivity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        // Save disables itself, so the request is made only once, and sets stopMeasuringAndSave.
        // The worker keeps waiting until breakloop or KILLED turns true.
        dialogView.findViewById<Button>(R.id.measdlg_save).setOnClickListener {
            dialogView.findViewById<Button>(R.id.measdlg_save).isEnabled = false
            dialogView.findViewById<TextView>(R.id.measdlg_title).text =
                resources.getString(R.string.measdlg_title_terminating)
            stopMeasuringAndSave = true
        }

        measurementThread?.start()
    }

    /**
     * A timer that is already running is kept. Otherwise a new one runs a TimerTick, built around
     * a TimerHandler for this activity, at a fixed 200 ms rate with the first run immediately.
     */
    internal fun startTimer() {
        if (timer != null) return
        timer = Timer()
        val th = TimerHandler(this)
        val ttask = TimerTick(th)
        timer!!.scheduleAtFixedRate(ttask, 0, 200)
    }

    /**
     * Cancels, purges and clears the timer so that the next startTimer builds a new one, because a
     * cancelled Timer cannot be rescheduled.
     */
    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
    }

    /**
     * Saves the checked mode and the chosen ranges for onCreate and onResume, and stops the timer
     * so that no ticks run while the screen is hidden.
     */
    override fun onPause() {
        Log.d("MEAS_IP", "PAUSING MEASUREMENT ACTIVITY")
        super.onPause()

        stopTimer()

        val editor = PreferenceManager.getDefaultSharedPreferences(application).edit()
        if (findViewById<RadioButton>(R.id.radio_pause).isChecked)
            editor.putInt("pulse_or_pause", 0)
        else
            editor.putInt("pulse_or_pause", 1)
        editor.putInt("v_rangeI_chosen", v_rangeI_chosen)
        editor.putInt("v_rangeP_chosen", v_rangeP_chosen)
        try {
            editor.apply()
        } catch (e: AbstractMethodError) {
            editor.commit()
        }
    }

    override fun onResume() {
        super.onResume()

        val sp = PreferenceManager.getDefaultSharedPreferences(application)
        // Saved choices seed the actual ranges only while those are still −1, the companion's
        // initial value. After that the actual ranges win and overwrite the chosen ones: a saved 2
        // with v_rangeI already at 1 leaves both at 1.
        v_rangeI_chosen = sp.getInt("v_rangeI_chosen", 0)
        v_rangeP_chosen = sp.getInt("v_rangeP_chosen", 0)

        if (v_rangeI < 0) v_rangeI = v_rangeI_chosen
        if (v_rangeP < 0) v_rangeP = v_rangeP_chosen
        if (CurRange < 0) CurRange = v_rangeI
        v_rangeI_chosen = v_rangeI
        v_rangeP_chosen = v_rangeP

        // The working range follows the checked radio button, overriding the fallback above.
        CurRange =
            if (findViewById<RadioButton>(R.id.radio_pulse).isChecked)
                v_rangeI
            else
                v_rangeP

        // While a measurement runs, parameters and program are left alone. Otherwise parameters
        // are queued before LOAD_PROGRAM_AND_INIT, both on the same handler.
        if (!measuringNow) {
            if (connHandlerGlobal != null) sendParameters()
            updateRangeText()

            if (connGlobal != null && connGlobal!!.getState() == ElgeoConnector.STATE_CONNECTED) {
                startTimer()
                connHandlerGlobal!!.obtainMessage(ElgeoConnector.LOAD_PROGRAM_AND_INIT).sendToTarget()
            }
        }

        // Go is enabled only if the link reports STATE_CONNECTED at resume time.
        findViewById<Button>(R.id.button_go).isEnabled =
            connGlobal != null && connGlobal!!.getState() == ElgeoConnector.STATE_CONNECTED

        val sync = sp.getString("sync_type", defaultSyncType)
        var sync_string = ""
        // Unknown sync or range-selection values leave the matching info text empty.
        when (sync) {
            "gps" -> sync_string = getString(R.string.info_sync_gps)
            "front" -> sync_string = getString(R.string.info_sync_front)
            "cable" -> sync_string =
                getString(R.string.info_sync_cable)
        }

        val ranges = sp.getString("range_selection", defaultRangeSelection)
        var ranges_string = ""
        when (ranges) {
            "automatic" -> ranges_string =
                getString(R.string.info_ranges_automatic)
            "manual" -> ranges_string =
                getString(R.string.info_ranges_manual)
        }

        findViewById<TextView>(R.id.text_sync).text = sync_string
        findViewById<TextView>(R.id.text_ranges).text = ranges_string
        // A Timp preference that is not an integer throws NumberFormatException here.
        findViewById<TextView>(R.id.text_pulse).text =
            String.format(getString(R.string.info_pulse_format),
                sp.getString("Timp", defaultTimp.toString())?.toInt()
            )
    }

    /**
     * Adds the current Nadc count, scaled by unormIP at the working range, into SP. It then asks
     * the connector to read the compensation value with CompensateCallback, pausing the timer
     * around the request.
     */
    private fun compensate() {
        stopTimer()
        SP += unormIP(Nadc)

        if (connHandlerGlobal != null)
            connHandlerGlobal!!.obtainMessage(
                ElgeoConnector.READ_UCOMP,
                CompensateCallback
            ).sendToTarget()

        startTimer()
    }

    /**
     * Worker for one measurement: an optional analysis phase that measures the period and may
     * choose ranges, then the measurement, then processing. It blocks by spinning on activity
     * flags. Setting KILLED from the dialog ends it without processing.
     */
    inner class MeasurementThread(val dialog: Dialog, val dialogView: View) : Thread() {
        @Volatile
        var KILLED = false

        val activity = this@BeforeMeasurementActivity

        override fun run() {
            val preferences = PreferenceManager.getDefaultSharedPreferences(application)
            // The non-null assertion makes run() throw NullPointerException if the connector
            // handler is null.
            val connHandlerGlobal = ElgeoConnector.connHandlerGlobal!!

            // The tolerance is read as a string preference, defaulting to "1.5", and passed to
            // ProgressCallback.
            val tolerance = preferences.getString("measurement_tolerance", "1.5")!!.toFloat()
            // Per-run state is reset before anything is sent: SP and BufSP go to zero, and the
            // working range becomes the pulse range.
            SP = 0.0
            BufSP = 0.0
            CurRange = v_rangeI

            // The analysis phase runs for cable sync or for automatic mode.
            if (v_sync == 0 || v_auto > 0) {
                Log.d("MEAS_IP", "ANALYZING SIGNAL")
                val analyzingRunnable =
                    Runnable {
                        Toast.makeText(applicationContext,
                            resources.getString(R.string.dialog_analyzing),
                            Toast.LENGTH_SHORT
                        ).show()

                        dialogView.findViewById<TextView>(R.id.measdlg_title).text =
                            resources.getString(R.string.dialog_analyzing)
                        dialogView.findViewById<TextView>(R.id.measdlg_source).text =
                            ""
                        dialogView.findViewById<TextView>(R.id.measdlg_cycles_cnt).text =
                            ""
                        dialogView.findViewById<TextView>(R.id.measdlg_ualt).text =
                            ""
                        dialogView.findViewById<TextView>(R.id.measdlg_ubase).text =
                            ""
                        dialogView.findViewById<TextView>(R.id.measdlg_range).text =
                            ""

                        dialogView.findViewById<Button>(R.id.measdlg_save).isEnabled =
                            false
                        dialogView.findViewById<Button>(R.id.measdlg_terminate).isEnabled =
                            false
                    }
                this@BeforeMeasurementActivity.runOnUiThread(analyzingRunnable)

                // With cable sync the working range is forced to 2, and its shift is written
                // straight to adr_KshiftC.
                if (v_sync == 0) {
                    CurRange = 2
                    connHandlerGlobal.obtainMessage(
                        ElgeoConnector.WRITE_WORD,
                        adr_KshiftC, kshiftIP[2]
                    ).sendToTarget()
                }

                val BufUmax = Ref.IntRef()
                BufUmax.element = 0
                val period = Ref.DoubleRef()
                period.element = 0.0
                this@BeforeMeasurementActivity.periodRecv = false
                // BufUmax and period are mutable Ref boxes handed to PeriodHandler; this thread
                // reads them after the wait.
                val ph = PeriodHandler(this, BufUmax, period) // Измеритель периода
                connHandlerGlobal.obtainMessage(
                    ElgeoConnector.CALC_PERIOD,
                    ph
                ).sendToTarget()

                while (!this@BeforeMeasurementActivity.periodRecv && !KILLED);

                // The loop above busy-waits, without sleeping, until periodRecv or KILLED turns
                // true. A kill returns before any range or BufUmax is written.
                if (KILLED) return
                else {
                    if (preferences.getString("range_selection", defaultRangeSelection) ==
                        "automatic"
                    ) {
                        // Pulse range thresholds on Uimp: up to 8e-3 gives 0, below 0.1 gives 1,
                        // below 1.0 gives 2, and anything higher gives 3, so 0.05 gives 1. The
                        // pause range applies the same thresholds to period.element.
                        if (Uimp <= 8.0e-3) v_rangeI = 0
                        if (Uimp > 8.0e-3 && Uimp < 0.1) v_rangeI = 1
                        if (Uimp >= 0.1 && Uimp < 1.0) v_rangeI = 2
                        if (Uimp >= 1.0) v_rangeI = 3
                        if (period.element <= 8.0e-3) v_rangeP = 0
                        if (period.element > 8.0e-3 && period.element < 0.1) v_rangeP = 1
                        if (period.element >= 0.1 && period.element < 1.0) v_rangeP = 2
                        if (period.element >= 1.0) v_rangeP = 3
                        v_rangeI_chosen = v_rangeI
                        v_rangeP_chosen = v_rangeP
                        Log.d("MEAS_IP",
                            "auto range selection: v_rangeI = " + v_rangeI + ", v_rangeP = " + v_rangeP
                        )
                        // The new ranges and shifts are written word by word, and the chosen
                        // values are synced so the screen shows the automatic choice.
                        connHandlerGlobal.obtainMessage(
                            ElgeoConnector.WRITE_WORD,
                            adr_range,
                            3 - v_rangeI
                        ).sendToTarget()
                        connHandlerGlobal.obtainMessage(
                            ElgeoConnector.WRITE_WORD,
                            adr_rangeP,
                            3 - v_rangeP
                        ).sendToTarget()
                        connHandlerGlobal.obtainMessage(
                            ElgeoConnector.WRITE_WORD,
                            adr_KshiftI,
                            kshiftIP[v_rangeI]
                        ).sendToTarget()
                        connHandlerGlobal.obtainMessage(
                            ElgeoConnector.WRITE_WORD,
                            adr_KshiftP,
                            kshiftIP[v_rangeP]
                        ).sendToTarget()

                        // Rescales BufUmax from the KgainC held before the switch to the gain of
                        // the new pulse range: KgainC 1 with new range 1 (gain 10) multiplies it
                        // by 10.
                        BufUmax.element = (BufUmax.element * (100.0 / exp(v_rangeI * ln(10.0)))
                                / KgainC).toInt()
                    }

                    // BufUmax is sent in both manual and automatic selection, but it is rescaled
                    // only in the automatic case.
                    Log.d("MEAS_IP", "sending BufUmax = " + BufUmax.element)
                    connHandlerGlobal.obtainMessage(
                        ElgeoConnector.WRITE_WORD,
                        adr_BufUmax,
                        BufUmax.element
                    ).sendToTarget()
                }
            } // Конец анализирования

            Log.d("MEAS_IP", "MEASURING")
            // Switches the dialog to the measuring state and enables save and terminate, which the
            // analysis phase had disabled.
            val measuringRunnable = Runnable {
                Toast.makeText(applicationContext, resources.getString(R.string.dialog_measuring), Toast.LENGTH_SHORT).show()

                dialogView.findViewById<TextView>(R.id.measdlg_title).text =
                    resources.getString(R.string.dialog_measuring)
                dialogView.findViewById<TextView>(R.id.measdlg_source).text = ""
                dialogView.findViewById<TextView>(R.id.measdlg_cycles_cnt).text = ""
                dialogView.findViewById<TextView>(R.id.measdlg_ualt).text = ""
                dialogView.findViewById<TextView>(R.id.measdlg_ubase).text = ""
                dialogView.findViewById<TextView>(R.id.measdlg_range).text = ""

                dialogView.findViewById<Button>(R.id.measdlg_save).isEnabled =
                    true
                dialogView.findViewById<Button>(R.id.measdlg_terminate).isEnabled =
                    true
            }
            this@BeforeMeasurementActivity.runOnUiThread(measuringRunnable)

            Chr = 0.0

            // datArray holds Nac records of NpointP + 1 values each, and datDif holds one stacked
            // record of the same length.
            val datArray = DoubleArray((NpointP + 1) * Nac)
            val datDif = DoubleArray(NpointP + 1)
            Error = 0.0
            // Nimp counts received records from 0. breakloop is cleared before the request so that
            // a true left from an earlier run does not end the wait at once.
            Nimp = 0

            this@BeforeMeasurementActivity.breakloop = false

            // Выполнение измерений
            connHandlerGlobal.obtainMessage(
                ElgeoConnector.READ_MEASUREMENT,
                NpointP,
                0,
                ProgressCallback(this, datArray, tolerance, datDif, preferences)
            ).sendToTarget()

            while (!this@BeforeMeasurementActivity.breakloop && !KILLED);

            // Reached once the spin loop above sees breakloop or KILLED turn true.
            Log.d("MEAS_IP", "Exiting measurement thread")

            // measuringNow is cleared before processing, so the screen controls work again while
            // files are written.
            measuringNow = false
            val exitRunnable = Runnable {
                dialogView.findViewById<Button>(R.id.measdlg_terminate).isEnabled = false
                dialogView.findViewById<TextView>(R.id.measdlg_title).text =
                    resources.getString(R.string.measdlg_title_terminating)

                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.toast_measurement_complete),
                    Toast.LENGTH_SHORT
                ).show()
            }

            this@BeforeMeasurementActivity.runOnUiThread(exitRunnable)

            // Stacking needs at least two records, and canIncrement is set before processing. With
            // one record or none, the dialog closes and a no-data toast appears, unless the run
            // was killed.
            if (Nimp > 1 && !KILLED) {
                ElgeoUtils.canIncrement = true
                processData(datDif, datArray)
            } else if (!KILLED) {
                val noDataRunnable = Runnable {
                    dialog.dismiss()
                    measurementThread = null
                    Toast.makeText(applicationContext, resources.getString(R.string.toast_no_data), Toast.LENGTH_SHORT).show()
                }
                this@BeforeMeasurementActivity.runOnUiThread(noDataRunnable)
            }
        } // Конец метода run()

    } // Конец потока MeasurementThread


    companion object {

        /**
         * Strobe and time tables from calcTimePoints, shared by sendParameters and chargeability.
         */
        var tstrob: DoubleArray? = null
        var tu: DoubleArray? = null
        /**
         * Read by UI listeners on the main thread and written by the worker, hence volatile.
         */
        @Volatile
        var measuringNow = false //Выполняет ли уже выполнение измерений

        /**
         * −1 means not yet set; NpointP becomes valid only after sendParameters.
         */
        var NpointP: Int = -1
        var Nimp: Int = -1

        private var NintrP = -1
        private var NintrI = -1

        // Параметры, передаваемые прибору
        var prm_array = IntArray(79)

        /**
         * Range indices are 0..3 once set, and −1 means never set, a case onResume resolves.
         */
        private var v_rangeI_chosen = -1
        private var v_rangeP_chosen = -1
        private var CurRange = -1 // рабочий диапазон

        var instance: BeforeMeasurementActivity? = null

        private var v_rangeI = -1
        private var v_rangeP = -1
        /**
         * v_sync is 0 for cable, 1 for gps and 2 for front, as mapped in sendParameters; v_auto is
         * 0 for manual and 1 for automatic.
         */
        private var v_sync = -1
        private var v_auto = -1

        // Артибуты измерителя
        var Nac = -1       // Количество накоплений

        /**
         * Raw count that compensate converts with unormIP and adds to SP.
         */
        var Nadc: Int = 0

        /**
         * The running worker, or null when there is none. The teardown paths and the no-data path
         * clear it.
         */
        var measurementThread: MeasurementThread? = null

        // Параметры измеренной кривой
        var pausDat: DoubleArray? = null
        /**
         * Sum of ln(tstrob[i]) over NpointP points, which chargeability divides by.
         */
        private var TmeasP: Double = 0.0

        /**
         * Unscaled SP average from manual-sync runs; normDataIP scales it into SP.
         */
        private var BufSP: Double = 0.0

        /**
         * Allocated alongside pausDat in sendParameters; no other method here reads it.
         */
        var BufPausDat: DoubleArray? = null

        // Искомые величины
        var Chr: Double = 0.0
        /**
         * Results of processData, scaled by normDataIP. Error is written unchanged to both files.
         */
        var Uimp: Double = 0.0
        var SP: Double = 0.0
        var Error: Double = 0.0
        /**
         * Starts at nullDAC.
         */
        var Ncomp = nullDAC

        /**
         * Kcomp is KgainC × 320 rounded, for example 3200 at range 1; both are recomputed whenever
         * the working range changes.
         */
        private var Kcomp: Short = 0 // KgainC * 320
        private var KgainC = 0.0  // Коэффициент усиления текущего диапазона

        /**
         * Non-null only while ticks should run; startTimer and stopTimer maintain this.
         */
        private var timer: Timer? = null

    }
}
