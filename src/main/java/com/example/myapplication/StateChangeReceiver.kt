/*
 * Follows the Bluetooth adapter's state broadcasts for the device list: turning on starts a scan,
 * and turning off stops it.
 */
package com.example.myapplication

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts scanning when Bluetooth turns on and stops it when Bluetooth turns off.
 */
class StateChangeReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as ERROR. That value and the turning-on and turning-off states
        // match no branch, so only the final on and off states act.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> activity._startScanning()
            BluetoothAdapter.STATE_OFF -> activity._stopScanning()
        }
    }
}
