package com.example.myapplication

import android.widget.TextView
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.graph.GraphViewContainer
import com.google.android.material.floatingactionbutton.FloatingActionButton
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
class LiveScreenTest {
    private val device = EcgDeviceStandIn("C4:7D:01:00:00:03", "ECG", 1)

    @Test
    fun oneChannelSamplesAreScaledAndSpreadInOneGraph() {
        val activity = openLiveScreen(device).get()
        // Three raw samples in one notification; only the first two points are checked.
        device.sendEcgSamples(0, 4194304, 8388608)
        idleMainLooper()

        val points = graphPoints(activity, 0)
        assertEquals(1, activity.findViewById<GraphViewContainer>(R.id.graphViewContainer).childCount)
        assertEquals(0.0, points[0].value, 1e-9)
        // The raw value × 5000 / 8388608 / 3.5, as the three-channel test spells out: 4194304
        // gives 2500 / 3.5 = 714.2857.
        assertEquals(714.2857, points[1].value, 1e-4)
        // Points from one notification are spaced in time: the first two are exactly ecgDataRate -
        // 1 apart.
        assertEquals(ZiveBluetoothManager.ecgDataRate - 1, points[1].timestamp - points[0].timestamp)
    }

    @Test
    fun threeChannelModeDrawsEachSubsetInItsOwnGraph() {
        val threeChannelDevice = EcgDeviceStandIn("C4:7D:01:00:00:04", "ECG", 3)
        val activity = openLiveScreen(threeChannelDevice).get()
        // One notification per subset, each offset by subset × 8388, so the three graphs hold
        // different values.
        for (subset in 0..2) threeChannelDevice.sendEcgSamples(subset, 4194304 + subset * 8388)
        idleMainLooper()

        assertEquals(3, activity.findViewById<GraphViewContainer>(R.id.graphViewContainer).childCount)
        for (subset in 0..2) {
            // The expected values show that 4194304 maps to zero in three-channel mode, while
            // one-channel mode gives 714.2857 for it; only the offset is left. For example, subset
            // 2 gives 16776 × 5000 / 8388608 / 3.5 ≈ 2.857.
            assertEquals(subset * 8388 * 5000.0 / 8388608 / 3.5, graphPoints(activity, subset).single().value, 1e-9)
        }
    }

    @Test
    fun anUnsupportedModeDrawsNoGraphButKeepsShowingTheHeartRate() {
        val twoChannelDevice = EcgDeviceStandIn("C4:7D:01:00:00:0A", "ECG", 2)
        val activity = openLiveScreen(twoChannelDevice).get()
        twoChannelDevice.sendEcgSamples(0, 4194304)
        twoChannelDevice.sendHeartRate(72)
        idleMainLooper()

        // Mode 2 adds no graph, yet the heart-rate text below is still updated.
        assertEquals(0, activity.findViewById<GraphViewContainer>(R.id.graphViewContainer).childCount)
        assertEquals("Heart rate: 72 bpm", activity.findViewById<TextView>(R.id.heartRateTextView).text.toString())
    }

    @Test
    fun heartRateAndBatteryVoltageAreShownAsTheyCome() {
        val activity = openLiveScreen(device).get()
        val heartRate = activity.findViewById<TextView>(R.id.heartRateTextView)
        val battery = activity.findViewById<TextView>(R.id.batteryVoltageTextView)
        // Two rounds check that later values replace earlier ones, not just that the first one
        // arrives.
        for ((beats, millivolts) in listOf(72 to 3700, 75 to 3650)) {
            device.sendHeartRate(beats)
            device.sendBatteryVoltage(millivolts)
            idleMainLooper()
            assertEquals("Heart rate: $beats bpm", heartRate.text.toString())
            // Millivolts shown as volts with two decimals: 3700 gives "Battery: 3.70 V".
            assertEquals(String.format("Battery: %.2f V", millivolts / 1000.0), battery.text.toString())
        }
    }

    @Test
    fun theButtonAndBackDisconnectWithoutReconnecting() {
        for (byButton in listOf(true, false)) {
            val controller = openLiveScreen(device)
            if (byButton) controller.get().findViewById<FloatingActionButton>(R.id.fab).performClick() else controller.get().onBackPressed()
            idleMainLooper()

            assertTrue(controller.get().isFinishing)
            assertFalse(ZiveBluetoothManager.getInstance().isConnected())
            assertFalse(shadowOf(shadowOf(device.device).bluetoothGatts.last()).isConnected)
            // No dialog: leaving on purpose must not start the reconnect flow that ReconnectTest
            // sees on a link loss.
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        }
        // Two GATTs, one per opening, show that neither exit made another connection attempt.
        assertEquals(2, shadowOf(device.device).bluetoothGatts.size)
    }
}
