/*
 * Holds the app's single GATT link to the ECG device. connect and disconnect open and close it,
 * and each request method registers a decoder per characteristic and queues the read or
 * subscription that feeds it. Queued operations start only after services are discovered, and each
 * waits for its callback before the next one runs. Reads and notifications come back through
 * _gattCallback on a Bluetooth thread, are decoded from little-endian bytes and go to the
 * registered listeners. A drop that disconnect did not ask for reaches the disconnection handler,
 * and during a firmware update it also starts a new connect.
 */
package com.example.myapplication.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID

/**
 * The link to the ECG device. Its GATT layout: one primary service, ZIVE_SERVICE, holding
 * - ECG_MODE (read): one unsigned byte; 0 or 1 = one ECG channel, 3 = three channels.
 * - ECG_DATA (notify): one byte, the channel (subset: 0 in modes 0 and 1; 0, 1 or 2 in mode 3),
 *   then one or more raw samples of that channel, oldest first, each 24-bit unsigned little-endian.
 * - HEART_RATE (notify): one unsigned byte, beats per minute.
 * - BATTERY_VOLTAGE (notify): 16-bit unsigned little-endian, millivolts.
 * Notifications are switched on by writing ENABLE_NOTIFICATION_VALUE to the CCC descriptor (0x2902).
 * GATT operations are queued: Android runs one at a time.
 */
@SuppressLint("MissingPermission")
class ZiveBluetoothManager private constructor() {

    /**
     * While the status is inProgress, a drop reconnects; the next successful service discovery
     * sets it back to idle.
     */
    enum class FirmwareUpdateStatus { idle, inProgress }

    companion object {
        val ZIVE_SERVICE: UUID = UUID.fromString("b5a20001-6f3c-4e2b-9d1a-0c8e7f4a2d10")
        val ECG_MODE: UUID = UUID.fromString("b5a20002-6f3c-4e2b-9d1a-0c8e7f4a2d10")
        val ECG_DATA: UUID = UUID.fromString("b5a20003-6f3c-4e2b-9d1a-0c8e7f4a2d10")
        val HEART_RATE: UUID = UUID.fromString("b5a20004-6f3c-4e2b-9d1a-0c8e7f4a2d10")
        val BATTERY_VOLTAGE: UUID = UUID.fromString("b5a20005-6f3c-4e2b-9d1a-0c8e7f4a2d10")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Milliseconds between two samples of one ECG channel (250 Hz). */
        const val ecgDataRate = 4L

        /**
         * Created once with the class, so every caller shares this link and its listeners.
         */
        private val instance = ZiveBluetoothManager()

        fun getInstance() = instance
    }

    /** The application context that connectGatt needs; handed over by the device list. */
    var context: Context? = null
    /**
     * Set by connect and kept after a drop or disconnect, so it still names the device to report
     * or reconnect to.
     */
    var connectedBluetoothDevice: BluetoothDevice? = null
        private set
    /**
     * Volatile because it is read on GATT callback threads and written outside the lock.
     */
    @Volatile
    var firmwareUpdateStatus = FirmwareUpdateStatus.idle

    /**
     * Callbacks from a connection already replaced by connect are told apart by comparing their
     * gatt with this one.
     */
    private var _gatt: BluetoothGatt? = null
    /**
     * True only after service discovery, which holds queued operations back until the
     * characteristics can be found.
     */
    @Volatile
    private var _isConnected = false
    /**
     * Set by disconnect so that the disconnection callback which follows is not treated as a drop.
     */
    private var _isDisconnectRequested = false
    private var _onConnectedListener: (() -> Unit)? = null
    private var _disconnectionHandler: ((BluetoothDevice) -> Unit)? = null
    /**
     * One listener per characteristic; a second request for the same characteristic replaces the
     * first listener.
     */
    private val _notificationListeners = HashMap<UUID, (ByteArray) -> Unit>()
    private val _readListeners = HashMap<UUID, (ByteArray) -> Unit>()
    /**
     * Each operation starts one GATT call and returns whether it started; the next operation runs
     * only after the callback for the current one.
     */
    private val _operations = ArrayDeque<(BluetoothGatt) -> Boolean>()
    /**
     * True while a started operation is waiting for its callback.
     */
    private var _isOperationRunning = false

    fun isConnected() = _isConnected

    fun getConnectedDeviceMacAddressString(): String = connectedBluetoothDevice?.address ?: ""

    /** The listener is called once, when the link is up and the services are found. */
    fun setOnConnectedListener(listener: (() -> Unit)?) {
        _onConnectedListener = listener
    }

    /** The handler is called when the link drops without disconnect() having been asked for. */
    fun onDisconnected(handler: ((BluetoothDevice) -> Unit)?) {
        _disconnectionHandler = handler
    }

    /**
     * Closes any earlier gatt and empties its queue first, so operations queued for the old link
     * never run; the registered listeners stay. autoConnect false asks for a direct connection.
     */
    @Synchronized
    fun connect(device: BluetoothDevice) {
        _isDisconnectRequested = false
        _isConnected = false
        _gatt?.close()
        _clearOperations()
        connectedBluetoothDevice = device
        _gatt = device.connectGatt(context, false, _gattCallback)
    }

    /**
     * The flag is set before the GATT disconnect, so the callback that follows returns early and
     * calls no handler.
     */
    @Synchronized
    fun disconnect() {
        _isDisconnectRequested = true
        _isConnected = false
        _clearOperations()
        _gatt?.disconnect()
        _gatt?.close()
        _gatt = null
    }

    /**
     * The first byte is read as unsigned; for example, 0x03 gives 3u, three channels.
     */
    fun requestECGModeValue(callback: (UInt) -> Unit) {
        _read(ECG_MODE) { callback(_unsigned(it, 0, 1).toUInt()) }
    }

    fun requestECGData(callback: (UInt, Int, Long) -> Unit) {
        // One timestamp, taken on arrival, is shared by every sample in the notification.
        _subscribe(ECG_DATA) { bytes ->
            val timestamp = System.currentTimeMillis()
            val subset = _unsigned(bytes, 0, 1)
            // i walks the starts of the 3-byte samples after the channel byte and stops where a
            // whole sample still fits. A 7-byte value gives i = 1 and 4; an 8-byte value also
            // gives 1 and 4, leaving its last byte unread; a 1-byte value gives no samples.
            for (i in 1..bytes.size - 3 step 3) {
                callback(_unsigned(bytes, i, 3).toUInt(), subset, timestamp)
            }
        }
    }

    fun requestHeartRateData(listener: (Int) -> Unit) {
        _subscribe(HEART_RATE) { listener(_unsigned(it, 0, 1)) }
    }

    /** The listener receives volts. */
    fun requestBatteryVoltageData(listener: (Float) -> Unit) {
        // Millivolts become volts: bytes 0x10 0x0E are 3600 mV, which gives 3.6 V.
        _subscribe(BATTERY_VOLTAGE) { listener(_unsigned(it, 0, 2) / 1000f) }
    }

    /**
     * Starts at the last byte and shifts each earlier byte in below it, so the first byte ends
     * lowest. For example, 0x01 0x02 0x03 gives 0x030201. Masking with 0xFF keeps bytes above 0x7F
     * from turning negative.
     */
    private fun _unsigned(bytes: ByteArray, offset: Int, length: Int): Int {
        var value = 0
        for (i in length - 1 downTo 0) {
            value = (value shl 8) or (bytes[offset + i].toInt() and 0xFF)
        }
        return value
    }

    /**
     * Null when the service or characteristic is absent; the queued operation then reports that it
     * did not start.
     */
    private fun _characteristic(gatt: BluetoothGatt, uuid: UUID) = gatt.getService(ZIVE_SERVICE)?.getCharacteristic(uuid)

    /**
     * False when the characteristic is missing or the read cannot start, so the queue moves on
     * instead of waiting for a callback that will not come.
     */
    @Synchronized
    private fun _read(uuid: UUID, listener: (ByteArray) -> Unit) {
        _readListeners[uuid] = listener
        _enqueue { gatt -> _characteristic(gatt, uuid)?.let { gatt.readCharacteristic(it) } ?: false }
    }

    /**
     * A subscription needs the local notification switch and then the CCC descriptor write that
     * tells the device. If either step fails, the operation returns false and the queue goes on;
     * only the descriptor write brings a callback.
     */
    @Synchronized
    private fun _subscribe(uuid: UUID, listener: (ByteArray) -> Unit) {
        _notificationListeners[uuid] = listener
        _enqueue { gatt ->
            val descriptor = _characteristic(gatt, uuid)?.takeIf { gatt.setCharacteristicNotification(it, true) }
                ?.getDescriptor(CLIENT_CONFIG)
            descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            descriptor?.let { gatt.writeDescriptor(it) } ?: false
        }
    }

    /**
     * Callers already hold the lock. The attempt to run at once does nothing until connected.
     */
    private fun _enqueue(operation: (BluetoothGatt) -> Boolean) {
        _operations.addLast(operation)
        _runNextOperation()
    }

    /**
     * Runs queued operations until one is waiting for its answer. An answer may come before the
     * operation returns; it then has already run the next ones.
     */
    @Synchronized
    private fun _runNextOperation() {
        // The loop ends when an operation is waiting, when the link is not ready or when the queue
        // is empty. A false return means no callback will come, so the loop goes straight to the
        // next operation.
        while (!_isOperationRunning && _isConnected && _operations.isNotEmpty()) {
            val gatt = _gatt ?: return
            // The flag is set before the call and read again after it. If the answer came
            // meanwhile, the flag holds the state left by the operations started since; a false
            // return frees the queue.
            _isOperationRunning = true
            _isOperationRunning = _operations.removeFirst()(gatt) && _isOperationRunning
        }
    }

    /**
     * Called from every callback that answers a queued operation, whether or not it succeeded, so
     * a failed read never stalls the queue.
     */
    @Synchronized
    private fun _onOperationDone() {
        _isOperationRunning = false
        _runNextOperation()
    }

    /**
     * Called with the lock held from connect, disconnect and a drop, so a new link starts with an
     * empty, idle queue.
     */
    private fun _clearOperations() {
        _operations.clear()
        _isOperationRunning = false
    }

    private val _gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A connection is not ready yet: characteristics can be found only after discovery,
            // which onServicesDiscovered reports.
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                gatt.discoverServices()
                return
            }
            // Connecting and disconnecting transitions are ignored.
            if (BluetoothProfile.STATE_DISCONNECTED != newState) {
                return
            }
            // Runs under the lock so that connect or disconnect cannot swap _gatt partway through.
            // A return inside the block leaves onConnectionStateChange entirely, not just the
            // block.
            val device = synchronized(this@ZiveBluetoothManager) {
                gatt.close()
                // A drop that disconnect asked for, or one from a gatt that connect has replaced,
                // ends here and is not reported.
                if (_isDisconnectRequested || gatt != _gatt) return
                _isConnected = false
                _clearOperations()
                // With no device on record there is nothing to report or reconnect to.
                connectedBluetoothDevice ?: return
            }
            // The handler runs outside the lock, on this callback thread.
            _disconnectionHandler?.invoke(device)
            // During a firmware update the device restarts; the link is brought back here.
            if (FirmwareUpdateStatus.inProgress == firmwareUpdateStatus) {
                connect(device)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery, or one from a replaced gatt, leaves the link not ready, so
            // nothing queued runs.
            if (BluetoothGatt.GATT_SUCCESS != status || gatt != _gatt) {
                return
            }
            _isConnected = true
            // A finished discovery means the device is back, so a firmware update's restart counts
            // as done.
            firmwareUpdateStatus = FirmwareUpdateStatus.idle
            // The listener is taken and cleared before it runs, so it fires once per
            // setOnConnectedListener even if discovery happens again.
            val listener = _onConnectedListener
            _onConnectedListener = null
            listener?.invoke()
            // Runs the requests queued while connecting, including any the listener has just made.
            _runNextOperation()
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value
            _onOperationDone()
            // The queue is already released; a failed or empty read reaches no listener, so the
            // requester's callback does not run.
            if (BluetoothGatt.GATT_SUCCESS == status && value != null && value.isNotEmpty()) {
                _readListeners[characteristic.uuid]?.invoke(value)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Every descriptor write here is a subscription. Its status is not checked, so a
            // failed write still frees the queue.
            _onOperationDone()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notifications are not queued operations, so they leave the queue alone.
            val value = characteristic.value ?: return
            _notificationListeners[characteristic.uuid]?.invoke(value)
        }
    }
}
