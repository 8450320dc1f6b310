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
        var knormIP = arrayOf(1.26, 1.2596, 1.259, 1.254)
        var lastFileName = ""
        var lastFilePath = ""
        var nullDAC = 2046
        var canIncrement = false

        /**
         * Signed 16-bit little-endian: bytes 0x34 0x12 give 4660, 0xFF 0xFF give -1. A short
         * stream throws EOFException.
         */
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

        /**
         * Four bytes, little-endian IEEE float, widened to Double.
         */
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
         * nTimpSteps must be at least 3, since the first three slots are filled unconditionally.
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

                // St_20 is below 20, so St_20 / 20 is integer 0 and nextGrectf equals St / 20.
                val St20 = (St / 20).toDouble()
                val St_20 = (St.toDouble() % 20).toInt()
                val nextGrectf = (St20 + St_20 / 20).toInt()
                // Step 3: St = 100, nextGrectf = 5, time 4*20+10 = 90, width 20; step 4: St = 125,
                // nextGrectf = 6, time 110, width 20.
                aTimData[n] = Grectf.toDouble() * 20 + 10 * (nextGrectf - Grectf).toDouble()
                aRPoint[n] = (nextGrectf - Grectf).toDouble() * 20
                Grectf = nextGrectf
                prevSt = St
            }
            return Pair(aTimData, aRPoint)
        }

        /**
         * Only powers of two from 1 to 64 are accepted; any other timp throws
         * IllegalArgumentException.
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
