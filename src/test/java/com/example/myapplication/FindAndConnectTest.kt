/*
 * Robolectric tests of the device list. Once the location permission is granted, the scan filters
 * on the ECG service, lists each advertising device once, stops after four seconds and follows
 * Bluetooth on and off broadcasts. A tapped row connects and opens ConnectedDeviceActivity for
 * that device, carrying the upload choice along. Every test first runs grantLocationAndFind, which
 * grants the permission, lets two devices advertise and clears the started-activity queue.
 */
package com.example.myapplication

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.EcgDeviceStandIn

@RunWith(RobolectricTestRunner::class)
class FindAndConnectTest {
    /**
     * Built when each test instance is made; JUnit makes a new instance per test, so each test
     * gets a fresh screen.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Read on each use, so it reflects the scanner's current scans.
     */
    private val scanner get() = shadowOf(activity.bluetoothAdapter!!.bluetoothLeScanner)
    /**
     * Two devices with different addresses and names; the second runs in mode 3.
     */
    private val first = EcgDeviceStandIn("C4:7D:01:00:00:01", "ECG 1", 1)
    private val second = EcgDeviceStandIn("C4:7D:01:00:00:02", "ECG 2", 3)

    private fun grantLocationAndFind() {
        // Expects the activity to have requested a permission with code 457, then answers that
        // request as granted before the devices advertise.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(457, request.requestCode)
        activity.onRequestPermissionsResult(457, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        first.advertise()
        second.advertise()
        // The second device advertises twice, so the list must skip the repeat.
        second.advertise()
        // Scan results reach the list through runOnUiThread, so the main looper runs until they
        // are in.
        idleMainLooper()
        // Cleared so that later checks see only activities started after this point.
        shadowOf(activity).clearNextStartedActivities()
    }

    @Test
    fun listsEachAdvertisingDeviceOnceAndStopsScanningAfterFourSeconds() {
        grantLocationAndFind()

        // The one active scan must filter on the ECG service.
        assertEquals(ZiveBluetoothManager.ZIVE_SERVICE, scanner.activeScans.single().scanFilters().single().serviceUuid.uuid)
        assertEquals(listOf(first.address, second.address), activity.discoveredDevices.map { it.address })
        assertEquals(2, activity.deviceNameAdapter.itemCount)
        // At 3.5 seconds after the start, the scan still runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertTrue(activity._isScanning)
        // By 4 seconds the posted timeout has stopped it, and the scanner has no active scans
        // left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(activity._isScanning)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun bluetoothTurnedOffStopsTheScanAndTurnedOnStartsOne() {
        grantLocationAndFind()
        for (state in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
            // Off first, then on: after each broadcast, the scanning flag and the scanner's active
            // scans must agree.
            activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            idleMainLooper()
            assertEquals(BluetoothAdapter.STATE_ON == state, activity._isScanning)
            assertEquals(activity._isScanning, scanner.activeScans.isNotEmpty())
        }
    }

    @Test
    fun tappingARowConnectsAndOpensTheLiveScreenForThatDevice() {
        grantLocationAndFind()
        // Uploads are switched on before the tap, so the test can check that the choice travels in
        // the intent.
        activity.findViewById<Switch>(R.id.uploadDataToServerSwitch).isChecked = true
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // RecyclerView creates its rows only after measure and layout; without them, getChildAt
        // finds no child.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)

        // Rows follow discovery order, so row 1 is the second device.
        list.getChildAt(1).performClick()
        assertFalse(activity._isScanning)
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progressBar1).visibility)
        // Nothing opens until the device accepts the connection.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // Once the connection is accepted, the live screen must be started.
        second.accept()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ConnectedDeviceActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("isDataUploadRequired", false))
        // The live screen is built from that intent, and its toolbar must name the device by MAC.
        val liveScreen = Robolectric.buildActivity(ConnectedDeviceActivity::class.java, intent).setup().get()
        assertEquals("Zive (" + second.address + ")", liveScreen.findViewById<Toolbar>(R.id.toolbar).title)
    }
}
