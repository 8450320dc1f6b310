/*
 * Keeps calibration state in mutable companion fields, and provides helpers and constants for
 * measurements. knormIP, kshiftIP and nullDAC start with built-in values, and readNormPRM replaces
 * them with values read from a little-endian binary file. Code that uses these fields sees
 * whichever values were last loaded. calcTimePoints builds two parallel tables of time and step
 * values. measParamsByTimp maps a timp value to a fixed triple of parameters. Top-level constants
 * hold the default settings and a table of named hexadecimal addresses.
 */
package com.ellenia.measip

import android.util.Log
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ElgeoUtils {
    companion object {
        //calibrations, overwritten by readNormPRM
        var kshiftIP = arrayOf(
            -400, -50, -14, -10
        )
        /**
         * Four entries, indexed 0..3 by readNormPRM.
         */
        var knormIP = arrayOf(1.26, 1.2596, 1.259, 1.254)
        var lastFileName = ""
        var lastFilePath = ""
        /**
         * Built-in value used until readNormPRM reads the last short of the file.
         */
        var nullDAC = 2046
        var canIncrement = false

        @Throws(IOException::class)
        private fun readShort(s: DataInputStream): Int {
            return try {
                val word = ByteArray(2)
                s.readFully(word)
                val buffer: ByteBuffer = ByteBuffer.wrap(word)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                buffer.getShort(0).toInt()
            } catch (e: IOException) {
                throw e
            }
        }

        @Throws(IOException::class)
        private fun readFloat(s: DataInputStream): Double {
            return try {
                val word: ByteArray = byteArrayOf(0, 0, 0, 0)
                s.readFully(word)
                val buffer: ByteBuffer = ByteBuffer.wrap(word)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                buffer.getFloat(0).toDouble()
            } catch (e: IOException) {
                throw e
            }
        }

        /**
         * Expected layout is 40 bytes: four skipped floats, four knormIP floats, four kshiftIP
         * shorts, then nullDAC. Values are stored as read, so a truncated file throws with the
         * arrays partly overwritten.
         */
        @Throws(IOException::class)
        fun readNormPRM(path: String) {
            val file = File(path)
            // A missing file throws FileNotFoundException here, before use takes over. Closing the
            // DataInputStream in use also closes this stream.
            val stream = FileInputStream(file)
            DataInputStream(stream).use { s ->

                //first four floats are skipped
                for (i in 0..3) {
                    readFloat(s)
                }
                //normalizing coefficients
                for (i in 0..3) {
                    knormIP[i] = readFloat(s)
                    Log.d("MEAS_IP", "read knormIP[$i] = ${knormIP[i]}")
                }

                //shifts on DAC
                for (i in 0..3) {
                    kshiftIP[i] = readShort(s)
                    Log.d("MEAS_IP", "read KshiftP[$i] = ${kshiftIP[i]}")
                }

                //null level of DAC
                nullDAC = readShort(s)
                Log.d("MEAS_IP", "read nullDAC = $nullDAC")
            }
        }


        /**
         * nTimpSteps must be at least 3, or the fixed writes to indices 0..2 throw. With exactly 3
         * the loop does not run. Each step scales St by 1.254 and truncates it. nextGrectf works
         * out to St / 20, because St_20 is below 20 and St_20 / 20 is integer division. Trace: n=3
         * gives St 100, next 5, time 4*20+10*1=90, step 20. n=4 gives St 125, time 110. n=5 gives
         * St 156, time 130. n=6 gives St 195, next 9, time 160, step 40.
         */
        fun calcTimePoints(nTimpSteps: Int): Pair<DoubleArray, DoubleArray> {
            val aTimData = DoubleArray(nTimpSteps)
            val aRPoint = DoubleArray(nTimpSteps)

            aTimData[0] = 30.0
            aTimData[1] = 50.0
            aTimData[2] = 70.0
            aRPoint[0] = 20.0
            aRPoint[1] = 20.0
            aRPoint[2] = 20.0

            var prevSt = 80
            var Grectf = 4
            var St: Int

            for (n in 3..nTimpSteps - 1) {
                St = (prevSt.toDouble() * 1.254).toInt() // 80 --> 100

                val St20 = (St / 20).toDouble()
                val St_20 = (St.toDouble() % 20).toInt()
                val nextGrectf = (St20 + St_20 / 20).toInt()
                aTimData[n] = Grectf.toDouble() * 20 + 10 * (nextGrectf - Grectf).toDouble()
                aRPoint[n] = (nextGrectf - Grectf).toDouble() * 20
                Grectf = nextGrectf
                prevSt = St
            }
            return Pair(aTimData, aRPoint)
        }

        /**
         * Only the powers of two from 1 to 64 are accepted, and any other value throws
         * IllegalArgumentException. For example, timp 8 returns (23, 36, 390).
         */
        fun measParamsByTimp(timp: Int): Triple<Int, Int, Int> {
            when (timp) {
                1 -> {
                    return Triple(14, 1, 40)
                }
                2 -> {
                    return Triple(17, 4, 90)
                }
                4 -> {
                    return Triple(20, 14, 190)
                }
                8 -> {
                    return Triple(23, 36, 390)
                }
                16 -> {
                    return Triple(26, 83, 787)
                }
                32 -> {
                    return Triple(29, 191, 1587)
                }
                64 -> {
                    return Triple(32, 428, 3187)
                }
                else -> {
                    throw IllegalArgumentException("measParamsByTimp: wrong timp")
                }
            }
        }
    }
}

/**
 * Defaults of the settings and electrode positions, for every screen that reads them.
 */
const val defaultSyncType = "front"
const val defaultSyncMode = "automatic"
const val defaultRangeSelection = "automatic"
const val defaultMeasurementStep = "10"
/**
 * Is one of the timp values that measParamsByTimp accepts.
 */
const val defaultTimp = 1

const val defaultPKA = 50.0f
const val defaultPKB = 60.0f
const val defaultPKM = 240.0f
const val defaultPKN = 280.0f
const val defaultPR = 1.0f

/**
 * adr_array and adr_Nac hold the same value, 0x3F91.
 */
const val adr_array = 0x3F91
const val adr_Nac = 0x3F91
const val adr_NpointI = 0x3F92
const val adr_NpointP = 0x3F93
const val adr_Uaccum = 0x3F94
const val adr_Ne = 0x3F95
const val adr_Ns = 0x3F96
const val adr_NidleI = 0x3F97
const val adr_NidleP = 0x3F98
const val adr_Nse = 0x3F9A
const val adr_NintrI = 0x3FA1
const val adr_NintrP = 0x3FA2
const val adr_Timp = 0x3FA4
const val adr_Upmax = 0x3FA5
const val adr_BufUmax = 0x3FA6
const val adr_Kcomp = 0x3FA7
const val adr_KshiftI = 0x3FAA
const val adr_KshiftP = 0x3FAB
const val adr_KshiftC = 0x3FAC
const val adr_Tperiod = 0x3FAD
const val adr_Tscale = 0x3FAE
const val adr_Ucur = 0x3FAF
const val adr_NmeasC = 0x3FB0
const val adr_Ucomp = 0x3FB2
const val adr_SignComp = 0x3FB3
const val adr_U1sign = 0x3FB9
const val adr_vsync = 0x3FB7
const val adr_Umax = 0x3FB4
const val adr_N2Timp = 0x3FC5
const val adr_NintrSync = 0x3FCC
const val adr_method = 0x3FBC
const val adr_range = 0x3FBD
const val adr_filtr = 0x3FBF
const val adr_shorting = 0x3FC0
const val adr_temregim = 0x3FC1
const val adr_rangeP = 0x3FC2
const val adr_Unull = 0x3FC3
const val adr_rangeC = 0x3FC4
const val Kdac = 32
const val adr_auto = 0x3FC8
const val adr_subr_measucur = 0x3FCA
const val adr_subr_compcommand = 0x3FCB

const val NpointPMax = 32
