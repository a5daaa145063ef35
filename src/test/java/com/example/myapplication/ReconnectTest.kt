package com.example.myapplication

import android.widget.TextView
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.EcgDeviceStandIn

@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    private val device = EcgDeviceStandIn("C4:7D:01:00:00:05", "ECG", 1)
    private val screen = openLiveScreen(device)
    private val activity = screen.get()

    private fun dropLink() {
        // One sample before the drop, so the graph already holds a point that later counts rely
        // on.
        device.sendEcgSamples(0, 4194304)
        device.drop()
        idleMainLooper()
    }

    @Test
    fun streamingResumesInTheSameGraphWhenTheLinkComesBack() {
        dropLink()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Device disconnected.\n\nReconnecting...", dialog.message.toString())

        device.accept()
        device.sendEcgSamples(0, 8388608)
        idleMainLooper()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Two points: the one sent before the drop and the one sent after it, both in the first
        // graph.
        assertEquals(2, graphPoints(activity, 0).size)
    }

    @Test
    fun theScreenGivesUpFifteenSecondsAfterTheLinkDropped() {
        dropLink()
        // 14 s is just under the 15 s limit, so the screen must still be open; waitUntil then
        // gives it up to 20 s more.
        Thread.sleep(14000)
        idleMainLooper()
        assertFalse(activity.isFinishing)
        waitUntil { activity.isFinishing }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(ZiveBluetoothManager.getInstance().isConnected())
    }

    @Test
    fun duringAFirmwareUpdateTheManagerReconnectsSilently() {
        ZiveBluetoothManager.getInstance().firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.inProgress
        dropLink()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        device.accept()
        // Completing the reconnect resets the status to idle.
        assertEquals(ZiveBluetoothManager.FirmwareUpdateStatus.idle, ZiveBluetoothManager.getInstance().firmwareUpdateStatus)
        waitUntil {
            device.sendEcgSamples(0, 8388608)
            idleMainLooper()
            graphPoints(activity, 0).size > 1
        }
    }

    @Test
    fun closingTheScreenEndsTheSilentReconnect() {
        ZiveBluetoothManager.getInstance().firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.inProgress
        dropLink()
        // The screen is destroyed before the device comes back; the 1.5 s sleep leaves time for
        // any reconnect to finish.
        screen.destroy()

        device.accept()
        Thread.sleep(1500)
        device.sendHeartRate(72)
        idleMainLooper()
        // Empty text shows that no heart rate reached the destroyed screen.
        assertEquals("", activity.findViewById<TextView>(R.id.heartRateTextView).text.toString())
    }
}
