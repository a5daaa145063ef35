package com.example.myapplication

import android.content.Intent
import android.os.Looper
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.graph.GraphView
import com.example.myapplication.graph.GraphViewContainer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.EcgDeviceStandIn

/** Connects the manager to the stand-in as the device list does, then opens the live screen. */
fun openLiveScreen(device: EcgDeviceStandIn, isDataUploadRequired: Boolean = false): ActivityController<ConnectedDeviceActivity> {
    val manager = ZiveBluetoothManager.getInstance()
    manager.context = RuntimeEnvironment.getApplication()
    // ReconnectTest sets this status to inProgress, so every opening resets it to idle first.
    manager.firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.idle
    manager.setOnConnectedListener(null)
    // connect must come before accept: accept completes the newest GATT the device has, so this
    // call creates the one it acts on.
    manager.connect(device.device)
    device.accept()
    val intent = Intent(RuntimeEnvironment.getApplication(), ConnectedDeviceActivity::class.java)
    // setup runs create, start, resume and visible, so the screen is live when this returns; the
    // flag reaches the activity as the isDataUploadRequired extra.
    return Robolectric.buildActivity(ConnectedDeviceActivity::class.java, intent.putExtra("isDataUploadRequired", isDataUploadRequired)).setup()
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

fun graphPoints(activity: ConnectedDeviceActivity, index: Int) =
    (activity.findViewById<GraphViewContainer>(R.id.graphViewContainer).getChildAt(index) as GraphView).points

/** Waits up to 20 s for work on other threads, running the main looper meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    // Polls every 50 ms; the condition runs on each pass, so any side effects in it repeat. After
    // the deadline the last assertTrue checks once more and fails the test if the condition is
    // still false.
    val end = System.currentTimeMillis() + 20000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        idleMainLooper()
    }
    assertTrue(condition())
}
