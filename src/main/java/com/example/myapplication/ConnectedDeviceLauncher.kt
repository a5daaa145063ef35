/*
 * Opens ConnectedDeviceActivity from the owner's activity and passes the upload switch's checked
 * state at that moment as the boolean extra isDataUploadRequired.
 */
package com.example.myapplication

import android.content.Intent
import android.widget.Switch

class ConnectedDeviceLauncher(private val owner: OnDeviceClickListener) : () -> Unit {
    override fun invoke() {
        val intent = Intent(owner.activity, ConnectedDeviceActivity::class.java)
        val uploadDataToServerSwitch = owner.activity.findViewById<Switch>(R.id.uploadDataToServerSwitch)
        intent.putExtra("isDataUploadRequired", uploadDataToServerSwitch.isChecked)
        owner.activity.startActivity(intent)
    }
}
