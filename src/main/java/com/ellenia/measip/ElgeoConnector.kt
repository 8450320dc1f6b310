/*
 * Opens an RFCOMM Bluetooth link to one remote device, uploads a program image to it and then runs
 * requests against it on a dedicated thread. connect starts ConnectThread, which opens the socket
 * and calls connected; that starts ConnectedThread. ConnectedThread uploads codeToLoad, reads two
 * subroutine addresses, publishes an ElgeoHandler in connHandlerGlobal and posts MSG_CONNECTED to
 * the caller's handler. Callers then post the companion's request codes to that handler, and each
 * request runs a byte protocol in which command bytes must be echoed and replies end with 0x0E
 * plus an XOR checksum. Any I/O failure becomes ConnectionError, which closes the socket, resets
 * state and ends the thread.
 */
package com.ellenia.measip

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import ru.sash0k.bluetooth_terminal.DeviceData
import ru.sash0k.bluetooth_terminal.bluetooth.BluetoothUtils

/**
 * The remote device is resolved once from deviceData.address, and deviceName falls back to the
 * address when the name is null; code_to_load is hex text that loadProgram parses.
 */
class ElgeoConnector(deviceData: DeviceData, code_to_load: ByteArray) {
    private val TAG = "ElgeoConnector"
    private val D = true

    private var btAdapter: BluetoothAdapter
    private var connectedDevice: BluetoothDevice
    private var deviceName : String
    private var mConnectThread: ConnectThread? = null
    private var mConnectedThread: ConnectedThread? = null
    /**
     * Holds one of the STATE_* constants and is written only through setState, under this
     * connector's monitor.
     */
    private var state : Int = STATE_NONE
    private var codeToLoad : ByteArray

    /**
     * Shared by every ConnectedThread: each one's run stores its own Looper here, so cancel checks
     * the owning thread before quitting it.
     */
    private var looper : Looper? = null

    init {
        btAdapter = BluetoothAdapter.getDefaultAdapter()
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so a bad
        // DeviceData fails at construction.
        connectedDevice = btAdapter!!.getRemoteDevice(deviceData.address)
        deviceName = deviceData.name ?: deviceData.address
        state = STATE_NONE
        codeToLoad = code_to_load
    }

    @Synchronized
    fun connect(handler: Handler) {
        if (D) Log.d(TAG, "connect to: $connectedDevice")

        // Cancel any thread attempting to make a connection
        if (state == STATE_CONNECTING && mConnectThread != null) {
            if (D) Log.d(TAG, "cancel mConnectThread")
            mConnectThread!!.cancel()
            mConnectThread = null
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            if (D) Log.d(TAG, "cancel mConnectedThread")
            // cancel() with its default argument also posts MSG_DISCONNECTED to the old
            // connection's handler.
            mConnectedThread!!.cancel()
            mConnectedThread = null
        }

        // Start the thread to connect with the given device
        mConnectThread = ConnectThread(connectedDevice, handler)
        mConnectThread!!.start()
        // Even if ConnectThread fails immediately, its connectionFailed blocks on this monitor
        // until connect returns, so CONNECTING is always overwritten by NONE rather than the
        // reverse.
        setState(STATE_CONNECTING)
    }

    @Synchronized
    fun stop() {
        if (D) Log.d(TAG, "stop")
        if (mConnectThread != null) {
            if (D) Log.d(TAG, "cancel mConnectThread")
            mConnectThread!!.cancel()
            mConnectThread = null
        }
        if (mConnectedThread != null) {
            if (D) Log.d(TAG, "cancel mConnectedThread")
            // Passing true suppresses MSG_DISCONNECTED, because the caller asked for the stop.
            mConnectedThread!!.cancel(true)
            mConnectedThread = null
        }
        setState(STATE_NONE)
    }

    @Synchronized
    private fun setState(state_: Int) {
        if (D) Log.d(TAG, "setState() $state -> $state_")
        state = state_
    }

    @Synchronized
    fun getState(): Int {
        return state
    }

    @Synchronized
    fun connected(mmSocket: BluetoothSocket, handler: Handler) {
        if (D) Log.d(TAG, "connected")

        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            if (D) Log.d(TAG, "cancel mConnectThread")
            mConnectThread!!.cancel()
            mConnectThread = null
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            if (D) Log.d(TAG, "cancel mConnectedThread")
            mConnectedThread!!.cancel()
            mConnectedThread = null
        }

        // State becomes CONNECTED before the program upload runs, so getState can report CONNECTED
        // while MSG_CONNECTED has not yet been posted.
        setState(STATE_CONNECTED)
        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = ConnectedThread(mmSocket, handler)
        mConnectedThread!!.start()
    }

    /**
     * Resets state only; ConnectThread posts MSG_CONNECTION_ERROR itself after calling this.
     */
    private fun connectionFailed() {
        if (D)
            Log.d(TAG, "connectionFailed")
        setState(STATE_NONE)
    }

    /**
     * Resets state only; the owner learns of the loss through the MSG_DISCONNECTED that cancel
     * posts.
     */
    private fun connectionLost() {
        setState(STATE_NONE)
    }

    /**
     * The socket is created in the constructor and may be null; run then reports a connection
     * error without trying to connect.
     */
    private inner class ConnectThread(private val mmDevice: BluetoothDevice, private val handler : Handler) : Thread() {

        private val mmSocket: BluetoothSocket?

        init {
            if (D) Log.d(TAG, "create ConnectThread")
            mmSocket = BluetoothUtils.createRfcommSocket(mmDevice)
        }

        override fun run() {
            if (D) Log.d(TAG, "ConnectThread run")

            // Always cancel discovery
            btAdapter.cancelDiscovery()

            if (mmSocket == null) {
                if (D) Log.d(TAG, "unable to connect to device, socket isn't created")
                connectionFailed()
                handler.obtainMessage(MSG_CONNECTION_ERROR).sendToTarget()
                return
            }

            // Make a connection to the BluetoothSocket
            try {
                mmSocket.connect()
            } catch (e: IOException) {
                if (D) Log.d(TAG, "socket connect() error")
                e.printStackTrace()

                // Close the socket
                try {
                    mmSocket.close()
                } catch (e2: IOException) {
                    if (D) Log.e(TAG, "unable to close() socket during connection failure", e2)
                }

                connectionFailed()
                handler.obtainMessage(MSG_CONNECTION_ERROR).sendToTarget()
                return
            }

            // Reset the ConnectThread
            synchronized(this@ElgeoConnector) {
                mConnectThread = null
            }

            // Start the connected thread
            connected(mmSocket, handler)
        }

        /**
         * Closing the socket makes a blocking connect() throw IOException, so run ends through its
         * failure path.
         */
        fun cancel() {
            if (D) Log.d(TAG, "ConnectThread cancel")
            if (mmSocket == null) {
                if (D) Log.d(TAG, "unable to close null socket")
                return
            }

            try {
                mmSocket.close()
            } catch (e: IOException) {
                if (D) Log.e(TAG, "close() of connect socket failed", e)
            }
        }
    }

    /**
     * The only exception the protocol helpers throw; run and ElgeoHandler both catch it to end the
     * connection.
     */
    private class ConnectionError(message : String) : Exception(message) {
    }

    /**
     * All device traffic happens on this thread's Looper through ElgeoHandler, so requests are
     * processed one at a time and command exchanges never interleave.
     */
    private inner class ConnectedThread(private val mmSocket: BluetoothSocket,
                                        private val handler: Handler) : Thread() {
        private val mmInStream: InputStream?
        private val mmOutStream: OutputStream?

        private var subrMeasUcur = 0
        /**
         * Both subroutine addresses stay 0 until run reads them from device memory after the
         * upload.
         */
        private var subrCompCommand = 0

        init {
            if (D) Log.d(TAG, "create ConnectedThread")

            var tmpIn: InputStream? = null
            var tmpOut: OutputStream? = null

            try {
                tmpIn = mmSocket.inputStream
                tmpOut = mmSocket.outputStream
            } catch (e: IOException) {
                if (D) Log.e(TAG, "temp sockets not created", e)
            }

            mmInStream = tmpIn
            mmOutStream = tmpOut
        }

        /**
         * Created in run after Looper.prepare, so it is bound to this thread; callbacks passed in
         * msg.obj are invoked on this thread, not the caller's.
         */
        private inner class ElgeoHandler() : Handler() {
            override fun handleMessage(msg: Message) {
                Log.d("MEAS_IP", "Got message " + msg.what)
                try {
                    when (msg.what) {
                        READ_UCUR -> {
                            // msg.obj must be an (Int) -> Unit; it receives a signed 16-bit value
                            // from callProgAndReadW16.
                            val ucurCounts = callProgAndReadW16(subrMeasUcur, adr_Ucur)
                            (msg.obj as (Int) -> Unit).invoke(ucurCounts)
                        }
                        READ_UCOMP -> {
                            val ucompCounts = callProgAndReadW16(subrCompCommand, adr_Ucomp)
                            (msg.obj as (Int) -> Unit).invoke(ucompCounts)
                        }
                        WRITE_PARAMETERS -> {
                            // Each element is sent as its low 16 bits, so -1 arrives as 0xFFFF.
                            val parameters = msg.obj as IntArray
                            writeBlockDM(adr_array, parameters)
                        }
                        LOAD_PROGRAM_AND_INIT -> {
                            clearRead()
                            // Uploads again only when bits 0x180000 of the word at 0x200 are not
                            // both set: 0x1A0000 masks to 0x180000 and skips the upload, 0x080000
                            // masks to 0x080000 and reloads.
                            val firstInstr = readWord24FromPM(0x200).and(0x180000)
                            if (firstInstr != 0x180000) {
                                loadProgram(codeToLoad)
                            }
                            gotoAddress(0x201)
                        }
                        WRITE_WORD -> {
                            // arg1 is the data-memory address and arg2 the value; only the value's
                            // low 16 bits are sent.
                            writeWord16ToDM(msg.arg1, msg.arg2)
                        }
                        CALC_PERIOD -> {
                            Log.d("MEAS_IP", "getting period")
                            val period = calcPeriod()
                            if (period != null) {
                                Log.d("MEAS_IP", "returning period via " + msg.obj)
                                (msg.obj as Handler).obtainMessage(0, Triple(period.first, period.second, period.third)).sendToTarget()
                            }
                        }
                        READ_MEASUREMENT -> {
                            // startProgram does not wait for 0x0E, because the device then streams
                            // measurement frames that this loop reads itself.
                            startProgram(0x200)
                            Log.d("MEAS_IP", "measurement program started")

                            val npoints = msg.arg1
                            // The callback gets a status and the points; its result picks the next
                            // step: 1 asks for another frame, 0 and any other value end the
                            // measurement.
                            val callback = msg.obj as (Int, DoubleArray) -> Int

                            while (true) {
                                val data = ByteArray(1)
                                val points = DoubleArray(npoints + 1)

                                Log.d("MEAS_IP", "reading first byte in the measurement")
                                read(data)
                                // A first byte other than 0x00 means the stream is out of step:
                                // the callback gets SYNC_ERROR with all-zero points, and bytes are
                                // then discarded up to 0x0E.
                                if (data[0] != 0x00.toByte()) {
                                    Log.e("MEAS_IP", "reading measurement failed: got " + data[0].toInt())
                                    callback.invoke(SYNC_ERROR, points)
                                    endGotoAddress() // sync
                                    break
                                }

                                // Each frame holds npoints + 1 values of 4 bytes, so npoints = 31
                                // reads 128 bytes; npoints above 32 runs past Nslog below.
                                val totbytes = (npoints + 1) * 4
                                Log.d("MEAS_IP", "reading " + totbytes + " bytes in the measurement")
                                val pointsbytes = ByteArray(totbytes)
                                read(pointsbytes)

                                // Bytes 0x10 0x27 0x00 0x00 give 16 + 39*256 = 10000; at i = 9
                                // that is divided by Nslog[8] = 3, giving 3333.33. Index 0 is
                                // never divided. A count of 2^31 or more turns negative through
                                // toInt.
                                for (i in (0..npoints)) {
                                    // little-endian unsigned 32-bit value
                                    points[i] = (pointsbytes[i*4].toUByte().toUInt() + (pointsbytes[i*4 + 1].toUByte().toUInt() +
                                            (pointsbytes[i*4 + 2].toUByte().toUInt() + pointsbytes[i*4 + 3].toUByte().toUInt()*256u)*256u)*256u).toInt().toDouble()
                                    Log.d("MEAS_IP", " got point #" + i + " = " + points[i])
                                    if (i > 0) {
                                        points[i] /= Nslog[i-1].toDouble()
                                    }
                                }

                                Log.d("MEAS_IP", "reading naccumDSP")
                                // This byte reaches the callback as a signed Int, so values above
                                // 0x7F arrive negative.
                                read(data)
                                Log.d("MEAS_IP", "read " + data[0] + ", calling the callback")
                                val action = callback(data[0].toInt(), points)
                                Log.d("MEAS_IP", "got " + action + " from callback")
                                when (action) {
                                    0 -> {
                                        // Answering 1 stops the stream; answering 0 asks for
                                        // another frame, and the loop then expects a fresh 0x00
                                        // sync byte.
                                        sendByte(1)
                                    }
                                    1 -> {
                                        sendByte(0)
                                        continue
                                    }
                                    else -> {
                                        // Other results also answer 0, as for 1, but leave the
                                        // loop here and wait for 0x0E instead of reading another
                                        // frame.
                                        sendByte(0)
                                    }
                                }

                                endGotoAddress() // sync
                                break
                            }
                        }
                        MEASURE_UACCUM -> {
                            gotoAddress(0x209)
                            val uaccumCounts = readWord16FromDM(adr_Uaccum)
                            Log.d("MEAS_IP", "read uaccum = " + uaccumCounts)
                            (msg.obj as (Double) -> Unit).invoke(uaccumCounts.toDouble() / 10f)
                        }
                    }
                } catch (e: ConnectionError) {
                    e.printStackTrace()

                    Log.d("MEAS_IP", "got connection error, breaking looper")
                    // cancel() posts MSG_DISCONNECTED. The global handler is cleared only if it is
                    // still this one, and quitting the looper lets run return. Exceptions other
                    // than ConnectionError are not caught here.
                    cancel()
                    connectionLost()
                    if (connHandlerGlobal === this) connHandlerGlobal = null
                    val looper = Looper.myLooper()
                    looper?.quit()
                }
                Log.d("MEAS_IP", "Processed message " + msg.what)
            }
        }

        override fun run() {
            // Looper.prepare must come before ElgeoHandler is created, or the handler has no
            // looper to bind to.
            Looper.prepare()
            looper = Looper.myLooper()
            Log.d("MEAS_IP", "ConnectedThread run()")

            try {
                clearRead()
                // A fresh connection always uploads the whole program, unlike
                // LOAD_PROGRAM_AND_INIT, which checks the first instruction.
                loadProgram(codeToLoad)
                gotoAddress(0x201)

                subrMeasUcur = readWord16FromDM(adr_subr_measucur)
                subrCompCommand = readWord16FromDM(adr_subr_compcommand)
                // Published only after both subroutine addresses are known, so no request can call
                // a subroutine at address 0.
                connHandlerGlobal = ElgeoHandler()

                handler.obtainMessage(MSG_CONNECTED).sendToTarget()
            } catch (e: ConnectionError) {
                e.printStackTrace()
                Log.d("MEAS_IP", "initial code error, terminating connection")
                // On failure the socket is closed and MSG_DISCONNECTED is posted, but the looper
                // never starts and connHandlerGlobal is left unchanged.
                cancel()
                return
            }
            Looper.loop()
            Log.d("MEAS_IP", "looper has terminated")
        }

        @Throws(ConnectionError::class)
        fun read(buffer: ByteArray) {
            try {
                DataInputStream(mmInStream).readFully(buffer)
            } catch (e: IOException) {
                if (D) Log.e(TAG, "Exception during read", e)
                throw ConnectionError("error reading byte")
            }
        }

        /**
         * Drops bytes already buffered so a stale reply is not taken for the echo of the next
         * command. An IOException from available becomes ConnectionError; one from skip is only
         * logged.
         */
        @Throws(ConnectionError::class)
        fun clearRead() {
            val avail = try {
                mmInStream!!.available()
            } catch (e: IOException) {
                throw ConnectionError("error checking available bytes")
            }
            if (avail > 0) {
                Log.d("MEAS_IP", "skipping " + avail + " bytes")
                try {
                    mmInStream.skip(avail.toLong())
                } catch (e: IOException) {
                    if (D) Log.e(TAG, "Exception during clearRead", e)
                }
            }
        }

        @Throws(ConnectionError::class)
        fun writeData(data_ : ByteArray) {
            try {
                mmOutStream!!.write(data_)
                mmOutStream.flush()
            } catch (e: IOException) {
                if (D) Log.e(TAG, "Exception during write", e)
                throw ConnectionError("Exception during writeData()")
            }
        }

        @Throws(ConnectionError::class)
        fun writeData(data_ : ByteArray, l : Int) {
            try {
                mmOutStream!!.write(data_, 0, l)
                mmOutStream.flush()
            } catch (e: IOException) {
                if (D) Log.e(TAG, "Exception during write", e)
                throw ConnectionError("Exception during writeData()")
            }
        }

        /**
         * With intentionally = false the owner is also sent MSG_DISCONNECTED. stop() passes true,
         * so a requested stop is not reported. This thread's looper is quit, which ends the thread.
         */
        fun cancel(intentionally : Boolean = false) {
            try {
                mmSocket.close()
            } catch (e: IOException) {
                if (D) Log.e(TAG, "close() of connect socket failed", e)
            }
            // Quits the shared looper only when it belongs to this thread, so cancelling an old
            // thread cannot stop a newer connection's loop.
            if (looper?.thread == this) looper?.quit()
            if (!intentionally) {
                handler.obtainMessage(MSG_DISCONNECTED).sendToTarget()
            }
        }

        @Throws(ConnectionError::class)
        private fun gotoAddress(address: Int) {
            val data = ByteArray(2)
            data[0] = (address % 256).toByte()
            data[1] = (address / 256).toByte()
            sendByte(0x09)
            Log.d("MEAS_IP", "gotoAddress: writing " + data[0] + ", " + data[1])
            writeData(data)
            endGotoAddress()
            Log.d("MEAS_IP", "goto address " + address + " OK")
        }

        @Throws(ConnectionError::class)
        private fun startProgram(address: Int) {
            val data = ByteArray(2)
            data[0] = (address % 256).toByte()
            data[1] = (address / 256).toByte()
            sendByte(0x09)
            writeData(data)
        }

        @Throws(ConnectionError::class)
        private fun endGotoAddress() {
            var reading = true
            while (reading) {
                val data = ByteArray(1)
                Log.d("MEAS_IP", "gotoAddress: expecting byte")
                read(data)

                if (data[0] == 0x0E.toByte()) {
                    reading = false
                }
            }
        }

        @Throws(ConnectionError::class)
        private fun sendByte(byte: Byte) {
            val data = ByteArray(1)
            Log.d("MEAS_IP", "sendByte: sending " + byte)
            writeData(byteArrayOf(byte))
            read(data)

            if (data[0] != byte) {
                Log.d("MEAS_IP", "sendByte failed")
                throw ConnectionError("sendByte has failed")
            }
        }

        @Throws(ConnectionError::class)
        private fun endItem(checksum: Byte) {
            val data = ByteArray(1)
            do {
                read(data)
            } while (data[0] != 0x0E.toByte())
            read(data)
            Log.d("MEAS_IP", "endItem: checksum " + (data[0] == checksum))
            if (data[0] != checksum) {
                throw ConnectionError("checksum error: expected " + checksum + ", got " + data[0])
            }
        }

        @Throws(ConnectionError::class)
        private fun loadProgram(code: ByteArray) {
            val hexdata = ByteArray(code.size * 3 /8)
            val totbytes = code.size / 8 // how many blocks
            for (i in (0..totbytes-1)) {
                for (j in (0..2)) {
                    hexdata[i*3+2-j] = (Character.digit(code[i*8+j*2].toChar(), 16) * 16 +
                            Character.digit(code[i*8+j*2+1].toChar(), 16)).toByte()
                }
            }

            // Each packet carries up to 0x258 = 600 words, or 1800 bytes, after a 4-byte header of
            // start address and word count, both low byte first.
            val wordsperline = 0x258 * 3
            val packet = ByteArray(4 + wordsperline)

            // how many packets to send
            val packets = hexdata.size / wordsperline + 1
            for (packet_ in (0..packets-1)) {
                val offs = packet_ * wordsperline
                val totallen = (hexdata.size - offs).coerceAtMost(wordsperline)
                val wordslen = totallen/3

                val addr = 0x200 + packet_ * 0x258
                packet[0] = (addr % 256).toByte()
                packet[1] = (addr / 256).toByte()
                packet[2] = (wordslen % 256).toByte()
                packet[3] = (wordslen / 256).toByte()

                var crc : Byte = 0
                for (i in (0..totallen-1)) {
                    packet[i+4] = hexdata[offs+i]
                    // The checksum is the XOR of the payload bytes only; the header is not
                    // included.
                    crc = (crc.toInt() xor hexdata[offs+i].toInt()).toByte()
                }

                sendByte(0x08)
                writeData(packet, totallen+4)
                endItem(crc)
            }
            Log.d("MEAS_IP", "loadProgram OK")
        }

        @Throws(ConnectionError::class)
        private fun readWord24FromPM(adr: Int): Int {
            sendByte(0x05)
            val data = ByteArray(2)
            data[0] = (adr % 256).toByte()
            data[1] = (adr / 256).toByte()
            writeData(data)
            val res = ByteArray(3)
            read(res)
            val checksum = res[0].toInt() xor res[1].toInt() xor res[2].toInt()

            endItem(checksum.toByte())
            return res[2].toUByte().toInt() * 0x10000 + res[1].toUByte().toInt() * 0x100 + res[0].toUByte().toInt()
        }

        @Throws(ConnectionError::class)
        private fun callProgAndReadW16(adrProg: Int, adrVar: Int): Int {
            sendByte(0x0A)
            val data = ByteArray(4)
            data[0] = (adrProg % 256).toByte()
            data[1] = (adrProg / 256).toByte()
            data[2] = (adrVar % 256).toByte()
            data[3] = (adrVar / 256).toByte()
            writeData(data)

            val res = ByteArray(2)
            read(res)
            val checksum = res[0].toInt() xor res[1].toInt()

            endItem(checksum.toByte())
            return (res[1].toInt() * 256 + res[0].toUByte().toInt()).toShort().toInt()
        }

        @Throws(ConnectionError::class)
        private fun readWord16FromDM(adr: Int): Int {
            sendByte(0x01)
            val data = ByteArray(2)
            data[0] = (adr % 256).toByte()
            data[1] = (adr / 256).toByte()
            writeData(data)
            val res = ByteArray(2)
            read(res)
            val checksum = res[0].toInt() xor res[1].toInt()

            endItem(checksum.toByte())
            return res[1].toUByte().toInt() * 256 + res[0].toUByte().toInt()
        }

        @Throws(ConnectionError::class)
        private fun writeBlockDM(adr: Int, block: IntArray) {
            val data = ByteArray(4 + block.size * 2)

            data[0] = (adr % 256).toByte()
            data[1] = (adr / 256).toByte()
            data[2] = (block.size % 256).toByte()
            data[3] = (block.size / 256).toByte()
            var checksum : Byte = 0
            for (i in block.indices) {
                data[4+i*2] = (block[i].and(0xFFFF) % 256).toByte()
                data[4+i*2+1] = (block[i].and(0xFFFF) / 256).toByte()
                checksum = (checksum.toInt() xor data[4+i*2].toInt() xor data[4+i*2+1].toInt()).toByte()
            }

            sendByte(0x04)
            writeData(data)
            endItem(checksum)
        }

        @Throws(ConnectionError::class)
        private fun writeWord16ToDM(adr: Int, v: Int) {
            Log.d("MEAS_IP", "writeWord16ToDM  " + adr + " " + v)

            val data = ByteArray(4)
            val v_ = v.and(0xFFFF)
            data[0] = (adr % 256).toByte()
            data[1] = (adr / 256).toByte()
            data[2] = (v_ % 256).toByte()
            data[3] = (v_ / 256).toByte()

            sendByte(0x02)
            writeData(data)
            // The expected checksum is the XOR of the two value bytes only; the address bytes are
            // excluded.
            endItem((data[2].toInt() xor data[3].toInt()).toByte())
        }

        @Throws(ConnectionError::class)
        private fun calcPeriod() : Triple<Int, Int, Int> {
            gotoAddress(0x20B)
            val unull = readWord16FromDM(adr_Unull)
            val umax = readWord16FromDM(adr_Umax)
            val upmax = readWord16FromDM(adr_Upmax)

            return Triple(unull.toShort().toInt(), umax.toShort().toInt(), upmax.toShort().toInt())
        }
    }

    companion object {
        const val STATE_NONE = 0
        const val STATE_CONNECTING = 1
        const val STATE_CONNECTED = 2

        var connGlobal : ElgeoConnector? = null
        var connectedDeviceName = ""
        /**
         * Set by ConnectedThread once the upload is done and cleared when that connection fails;
         * callers post request messages here.
         */
        var connHandlerGlobal : Handler? = null

        /**
         * Passed as the callback's first argument when a measurement frame does not start with
         * 0x00.
         */
        const val SYNC_ERROR = -101

        const val MSG_CONNECTED = 50
        const val MSG_CONNECTION_ERROR = 51
        const val MSG_DISCONNECTED = 52

        const val READ_UCUR = 101
        const val WRITE_PARAMETERS = 102
        const val LOAD_PROGRAM_AND_INIT = 103
        const val WRITE_WORD = 104
        const val CALC_PERIOD = 105
        const val READ_MEASUREMENT = 107
        const val MEASURE_UACCUM = 108
        const val READ_UCOMP = 109

        /**
         * Divisors for measurement points 1 through 32, taken by index i - 1; point 0 is not
         * scaled.
         */
        val Nslog = arrayOf(1, 1, 1, 1, 1, 2, 2, 2, 3, 4, 5, 6, 8, 9, 12, 15, 19, 23, 30, 37, 47, 58, 73, 91, 115, 144, 181, 227, 284, 356, 447, 560)
    }
}
