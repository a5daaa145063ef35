/*
 * Runs on a Timer thread when a reconnect takes too long. It then moves to the UI thread to close
 * the reconnect dialog, drop the link and finish the connected-device screen.
 */
package com.example.myapplication

import com.example.myapplication.bluetooth.ZiveBluetoothManager
import java.util.TimerTask

/**
 * Gives up a reconnect that did not succeed in time and goes back to the device list.
 */
class ReconnectTimeoutTask(private val activity: ConnectedDeviceActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            activity._cancelReconnectionDialog()
            // The handler is cleared before disconnecting, so no later drop calls back into the
            // closing screen.
            ZiveBluetoothManager.getInstance().onDisconnected(null)
            ZiveBluetoothManager.getInstance().disconnect()
            activity.finish()
        }
    }
}
