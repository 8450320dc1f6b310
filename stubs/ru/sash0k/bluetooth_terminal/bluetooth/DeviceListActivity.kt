/*
 * Stand-in for the Bluetooth terminal library's DeviceListActivity, which no registry serves:
 * written from its caller in this app (MainActivity). It lists the adapter's paired devices and
 * returns the chosen one's address as the extra "device_address" with RESULT_OK.
 */
package ru.sash0k.bluetooth_terminal.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

class DeviceListActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("Paired devices")
        val devices: List<BluetoothDevice> =
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: emptyList()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { (it.name ?: "") + "\n" + it.address })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(EXTRA_DEVICE_ADDRESS, devices[position].address))
            finish()
        }
        setContentView(list)
        setResult(RESULT_CANCELED)
    }

    companion object {
        const val EXTRA_DEVICE_ADDRESS = "device_address"
    }
}
