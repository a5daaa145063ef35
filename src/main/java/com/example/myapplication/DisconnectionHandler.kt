/*
 * Receives a dropped device from ZiveBluetoothManager on a Bluetooth thread and has the
 * connected-device screen start a reconnect on the UI thread. The update status is read first, so
 * a drop during a firmware update reconnects without notice.
 */
package com.example.myapplication

import android.bluetooth.BluetoothDevice
import com.example.myapplication.bluetooth.ZiveBluetoothManager

/**
 * Starts the reconnect when the link drops; silently while a firmware update restarts the device.
 */
class DisconnectionHandler(private val activity: ConnectedDeviceActivity) : (BluetoothDevice) -> Unit {
    override fun invoke(device: BluetoothDevice) {
        val isSilent = ZiveBluetoothManager.FirmwareUpdateStatus.inProgress == ZiveBluetoothManager.getInstance().firmwareUpdateStatus
        activity.runOnUiThread { activity._initiateBluetoothReconnect(device, isSilent) }
    }
}
