/*
 * Shows each battery reading on the connected-device screen, moving to the UI thread first; for
 * example, 3.6 volts reads "Battery: 3.60 V".
 */
package com.example.myapplication

import android.widget.TextView
import java.util.Locale

/**
 * Shows the battery voltage that the device sends.
 */
class BatteryVoltageDataListener(private val activity: ConnectedDeviceActivity) : (Float) -> Unit {
    override fun invoke(volts: Float) {
        activity.runOnUiThread {
            activity.findViewById<TextView>(R.id.batteryVoltageTextView).text =
                String.format(Locale.US, "Battery: %.2f V", volts)
        }
    }
}
