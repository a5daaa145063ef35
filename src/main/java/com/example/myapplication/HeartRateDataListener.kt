/*
 * Shows each heart-rate notification on the connected-device screen, moving to the UI thread
 * first; a value of 72 reads "Heart rate: 72 bpm".
 */
package com.example.myapplication

import android.widget.TextView

/**
 * Shows the heart rate that the device sends, in beats per minute.
 */
class HeartRateDataListener(private val activity: ConnectedDeviceActivity) : (Int) -> Unit {
    override fun invoke(heartRate: Int) {
        activity.runOnUiThread {
            activity.findViewById<TextView>(R.id.heartRateTextView).text = "Heart rate: $heartRate bpm"
        }
    }
}
