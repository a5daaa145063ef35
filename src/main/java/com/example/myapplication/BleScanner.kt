/*
 * Turns BLE scan results into rows of the device list, adding each new device to discoveredDevices
 * and to the adapter together, so a row's position indexes its device.
 */
package com.example.myapplication

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

/**
 * Lists each device found by the scan once, matched by MAC address.
 */
@SuppressLint("MissingPermission")
class BleScanner(private val activity: MainActivity) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device
        activity.runOnUiThread {
            // A device keeps sending results while it advertises; the check runs on the UI thread,
            // where both lists change, so a repeat never adds a second row.
            if (!activity.isDeviceAddressDiscovered(device.address)) {
                activity.discoveredDevices.add(device)
                activity.deviceNameAdapter.add(device.name ?: device.address)
            }
        }
    }
}
