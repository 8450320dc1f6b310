/*
 * Stand-in for the IP instrument's DSP board, which is a device and can't be had here. It speaks
 * the serial protocol as ElgeoConnector uses it, on a pair of streams: what the app writes comes
 * in on fromApp, the board's answers go out on toApp. What it measures (MN voltage, battery
 * voltage, period values, pulse and decay, compensation) is set by whoever starts it.
 */
package instrument

import com.ellenia.measip.ElgeoConnector
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.pow
import kotlin.math.roundToLong

class IpInstrument(private val fromApp: InputStream, private val toApp: OutputStream) : Thread("ip-instrument") {

    /** MN voltage in ADC counts, answered by the subroutine published at 0x3FCA. */
    @Volatile var mnVoltageCounts = 0
    /** Battery voltage in tenths of a volt, put at 0x3F94 by the routine at 0x209. */
    @Volatile var batteryTenths = 0
    /** Compensation value, answered by the subroutine published at 0x3FCB. */
    @Volatile var compensationCounts = 0
    /** The three period values (SP, Umax, UpausMax) in counts, put by the routine at 0x20B. */
    @Volatile var periodCounts = Triple(0, 0, 0)
    /** Pulse amplitude (point 0) of each impulse, in counts; impulses alternate in sign. */
    @Volatile var pulseCounts = 0
    /** First pause point in counts; point i is pauseCounts * decay^(i-1). */
    @Volatile var pauseCounts = 0
    @Volatile var decay = 0.5
    /** How long each impulse takes, in milliseconds. */
    @Volatile var impulseMs = 0L
    /** The impulse (1-based) whose frame loses sync; 0 never does. */
    @Volatile var syncLostAt = 0

    val programMemory = HashMap<Int, Int>()
    val dataMemory = IntArray(0x4000)
    /** Routine addresses run by 0x09, in order. */
    val routinesRun = ArrayList<Int>()

    init {
        isDaemon = true
    }

    override fun run() {
        try {
            while (true) {
                val command = fromApp.read()
                if (command < 0) return
                toApp.write(command)
                toApp.flush()
                when (command) {
                    0x08 -> loadProgramPacket()
                    0x09 -> runRoutine(readWord())
                    0x05 -> {
                        val word = programMemory[readWord()] ?: 0
                        answer(byteArrayOf(word.toByte(), (word shr 8).toByte(), (word shr 16).toByte()))
                    }
                    0x01 -> answerDataWord(readWord())
                    0x0A -> {
                        val subroutine = readWord()
                        val variable = readWord()
                        // runs the routine at the called address, whatever parameter writes left at 0x3FCA/0x3FCB
                        if (subroutine == READ_UCUR_ROUTINE) dataMemory[variable] = mnVoltageCounts and 0xFFFF
                        if (subroutine == READ_UCOMP_ROUTINE) dataMemory[variable] = compensationCounts and 0xFFFF
                        answerDataWord(variable)
                    }
                    0x02 -> {
                        val address = readWord()
                        val value = readBytes(2)
                        dataMemory[address] = word(value, 0)
                        end(checksum(value))
                    }
                    0x04 -> {
                        val address = readWord()
                        val values = readBytes(readWord() * 2)
                        for (i in 0 until values.size / 2) dataMemory[address + i] = word(values, i * 2)
                        end(checksum(values))
                    }
                }
                toApp.flush()
            }
        } catch (e: Exception) {
            // the link is closed
        }
    }

    private fun loadProgramPacket() {
        val address = readWord()
        val payload = readBytes(readWord() * 3)
        for (i in 0 until payload.size / 3) {
            programMemory[address + i] = (payload[i * 3].toInt() and 0xFF) or
                ((payload[i * 3 + 1].toInt() and 0xFF) shl 8) or ((payload[i * 3 + 2].toInt() and 0xFF) shl 16)
        }
        end(checksum(payload))
    }

    private fun runRoutine(address: Int) {
        routinesRun.add(address)
        when (address) {
            0x201 -> {
                dataMemory[0x3FCA] = READ_UCUR_ROUTINE
                dataMemory[0x3FCB] = READ_UCOMP_ROUTINE
            }
            0x209 -> dataMemory[0x3F94] = batteryTenths and 0xFFFF
            0x20B -> {
                dataMemory[0x3FC3] = periodCounts.first and 0xFFFF
                dataMemory[0x3FB4] = periodCounts.second and 0xFFFF
                dataMemory[0x3FA5] = periodCounts.third and 0xFFFF
            }
            0x200 -> {
                measure()
                return
            }
        }
        toApp.write(0x0E)
    }

    /**
     * One frame per impulse: 0x00, npoints + 1 little-endian 32-bit values (point i > 0 summed over
     * ElgeoConnector.Nslog[i-1] samples), then the counter, counting down from Nac to 1. The app's reply byte is echoed; 1, or the last impulse, ends it.
     */
    private fun measure() {
        val nac = dataMemory[0x3F91]
        val npoints = dataMemory[0x3F93]
        var counter = nac
        var impulse = 1
        while (true) {
            sleep(impulseMs)
            if (impulse == syncLostAt) {
                toApp.write(0x01)
                toApp.write(0x0E)
                return
            }
            val sign = if (impulse % 2 == 1) 1 else -1
            toApp.write(0x00)
            for (i in 0..npoints) {
                val value = if (i == 0) sign.toLong() * pulseCounts
                    else (sign * pauseCounts * decay.pow(i - 1)).roundToLong() * ElgeoConnector.Nslog[i - 1]
                for (b in 0..3) toApp.write((value shr (8 * b)).toInt() and 0xFF)
            }
            toApp.write(counter)
            toApp.flush()
            val reply = fromApp.read()
            toApp.write(reply)
            toApp.flush()
            if (reply == 1 || counter <= 1) {
                toApp.write(0x0E)
                return
            }
            counter--
            impulse++
        }
    }

    private fun answerDataWord(address: Int) {
        val value = dataMemory[address]
        answer(byteArrayOf(value.toByte(), (value shr 8).toByte()))
    }

    private fun answer(bytes: ByteArray) {
        toApp.write(bytes)
        end(checksum(bytes))
    }

    private fun end(checksum: Int) {
        toApp.write(0x0E)
        toApp.write(checksum)
    }

    private fun checksum(bytes: ByteArray): Int = bytes.fold(0) { acc, b -> acc xor b.toInt() } and 0xFF

    private fun word(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xFF) or ((bytes[at + 1].toInt() and 0xFF) shl 8)

    private fun readWord() = word(readBytes(2), 0)

    private fun readBytes(n: Int): ByteArray {
        val bytes = ByteArray(n)
        var read = 0
        while (read < n) {
            val r = fromApp.read(bytes, read, n - read)
            if (r < 0) throw java.io.EOFException()
            read += r
        }
        return bytes
    }

    private companion object {
        /** The subroutine addresses that the init routine (0x201) publishes at 0x3FCA and 0x3FCB. */
        const val READ_UCUR_ROUTINE = 0x260
        const val READ_UCOMP_ROUTINE = 0x280
    }
}
