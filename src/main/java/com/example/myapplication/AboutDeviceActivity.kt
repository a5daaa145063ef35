/*
 * Reads the ECG mode over the device link when the screen opens and shows it with the connected
 * device's MAC address; the button opens DfuActivity to start a firmware update.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.bluetooth.dfu.DfuActivity

/**
 * Shows the connected device and offers its firmware update.
 */
class AboutDeviceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_device)

        val bluetoothManager = ZiveBluetoothManager.getInstance()
        // The read is queued on the GATT link and answered on a Bluetooth thread, so the text is
        // set through runOnUiThread. A failed or empty read never calls back, and the text then
        // stays as the layout left it.
        bluetoothManager.requestECGModeValue { ecgMode ->
            runOnUiThread {
                findViewById<TextView>(R.id.deviceInfoTextView).text =
                    "Device: " + bluetoothManager.getConnectedDeviceMacAddressString() + "\nECG mode: " + ecgMode
            }
        }

        findViewById<Button>(R.id.updateFirmwareButton).setOnClickListener {
            startActivity(Intent(this, DfuActivity::class.java))
        }
    }
}
