/*
 * Handles a tap in the device list. It stops the scan, shows the progress bar and connects to the
 * device at the tapped position, which indexes discoveredDevices in the same order as the rows.
 */
package com.example.myapplication

import android.view.View
import android.widget.ProgressBar
import com.example.myapplication.bluetooth.ZiveBluetoothManager

/**
 * Connects to the tapped device; ConnectedDeviceLauncher opens its screen once the link is up.
 */
class OnDeviceClickListener(val activity: MainActivity, private val progressBar: ProgressBar) : (Int) -> Unit {
    override fun invoke(position: Int) {
        activity._stopScanning()
        progressBar.visibility = View.VISIBLE

        val bluetoothManager = ZiveBluetoothManager.getInstance()
        // Must be set before connect, which hands it to connectGatt.
        bluetoothManager.context = activity.applicationContext
        bluetoothManager.setOnConnectedListener(ConnectedDeviceLauncher(this))
        bluetoothManager.connect(activity.discoveredDevices[position])
    }
}
