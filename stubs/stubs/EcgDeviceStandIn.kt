/*
 * Stand-in for the ECG device, a BLE peripheral that this machine lacks. It plays the device through
 * Robolectric's Bluetooth shadows, in the GATT layout that ZiveBluetoothManager documents: it
 * advertises the service to the app's running scans, accepts or drops the app's connection, answers
 * the ECG mode read, and sends the samples, heart rate and battery voltage that its caller gives it,
 * only on the characteristics that the app has subscribed to.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.BATTERY_VOLTAGE
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.CLIENT_CONFIG
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.ECG_DATA
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.ECG_MODE
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.HEART_RATE
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.ZIVE_SERVICE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class EcgDeviceStandIn(val address: String, private val name: String, private val ecgMode: Int) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val service = BluetoothGattService(ZIVE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val notifying = listOf(ECG_DATA, HEART_RATE, BATTERY_VOLTAGE).map { uuid ->
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).also {
            it.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(it)
        }
    }
    private val gatt get() = shadowOf(device).bluetoothGatts.last()

    init {
        shadowOf(device).setName(name)
        val mode = BluetoothGattCharacteristic(ECG_MODE, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        mode.value = byteArrayOf(ecgMode.toByte())
        service.addCharacteristic(mode)
    }

    /** One advertisement (flags, the service UUID, the name), reported to each running scan whose filters pass it. */
    fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(ZIVE_SERVICE.leastSignificantBits).putLong(ZIVE_SERVICE.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val data = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 9) + nameBytes
        val result = ScanResult(device, ScanRecord.parseFromBytes(data), -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Accepts the app's latest connection attempt. */
    fun accept() {
        val shadowGatt = shadowOf(gatt)
        shadowGatt.addDiscoverableService(service)
        notifying.forEach { shadowGatt.allowCharacteristicNotification(it) }
        shadowGatt.notifyConnection(address)
    }

    /** Drops the link; like a real device it forgets the app's subscriptions. */
    fun drop() {
        notifying.forEach { it.getDescriptor(CLIENT_CONFIG).value = null }
        shadowOf(gatt).notifyDisconnection(address)
    }

    /** Raw 24-bit samples of one channel, in one notification. */
    fun sendEcgSamples(subset: Int, vararg samples: Int) {
        val bytes = ByteArray(1 + 3 * samples.size)
        bytes[0] = subset.toByte()
        samples.forEachIndexed { i, sample ->
            for (b in 0..2) bytes[1 + 3 * i + b] = (sample shr (8 * b)).toByte()
        }
        _notify(ECG_DATA, bytes)
    }

    fun sendHeartRate(beatsPerMinute: Int) = _notify(HEART_RATE, byteArrayOf(beatsPerMinute.toByte()))

    fun sendBatteryVoltage(millivolts: Int) = _notify(BATTERY_VOLTAGE, byteArrayOf(millivolts.toByte(), (millivolts shr 8).toByte()))

    private fun _notify(uuid: UUID, value: ByteArray) {
        val characteristic = service.getCharacteristic(uuid)
        val shadowGatt = shadowOf(gatt)
        if (!shadowGatt.isConnected ||
            !characteristic.getDescriptor(CLIENT_CONFIG).value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return
        }
        characteristic.value = value
        shadowGatt.gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }
}
