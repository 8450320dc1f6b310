/*
 * Stand-in for the Bluetooth terminal library's DeviceData, which no registry serves: written from
 * its callers in this app (MainActivity, ElgeoConnector).
 */
package ru.sash0k.bluetooth_terminal

import android.bluetooth.BluetoothDevice

/**
 * The address and name of a remote device; a device without a name takes emptyName.
 */
class DeviceData(device: BluetoothDevice?, emptyName: String) {
    val address: String = device?.address ?: ""
    val name: String? = device?.name ?: emptyName
}
