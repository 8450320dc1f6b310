/*
 * Stand-in for the Bluetooth terminal library's BluetoothUtils, which no registry serves: written
 * from its caller in this app (ElgeoConnector).
 */
package ru.sash0k.bluetooth_terminal.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.util.UUID

object BluetoothUtils {
    /** The serial port profile (SPP) that the instrument speaks. */
    private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * An RFCOMM socket to the device's serial port, or null when it cannot be made.
     */
    @JvmStatic
    fun createRfcommSocket(device: BluetoothDevice): BluetoothSocket? {
        return try {
            device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
        } catch (e: Exception) {
            Log.e("BluetoothUtils", "createRfcommSocket failed", e)
            null
        }
    }
}
