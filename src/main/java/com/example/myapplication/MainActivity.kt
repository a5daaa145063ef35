/*
 * Runs a Bluetooth LE scan that is filtered to the ZIVE_SERVICE UUID and hands clicks in the
 * device list to OnDeviceClickListener. Each onStart clears the device list and the adapter, may
 * ask the user to enable Bluetooth, and then asks for coarse location. Scanning starts right away
 * when that permission is already held on pre-M devices; otherwise it starts from
 * onRequestPermissionsResult once the permission is granted. _startScanning and _stopScanning
 * share the _isScanning flag and the timeout handler, so a second start is ignored and a stop acts
 * only on a running scan. Scan results go to BleScanner, and Bluetooth state broadcasts go to
 * StateChangeReceiver.
 */
package com.example.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelUuid
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.myapplication.bluetooth.ZiveBluetoothManager

import kotlin.LazyThreadSafetyMode

@SuppressLint("MissingPermission")
class MainActivity : AppCompatActivity() {

    /**
     * The adapter is fetched from the system BluetoothManager on first access, without locking,
     * and is null when the device has no Bluetooth adapter.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }
    /**
     * Other classes can read this flag, but only _startScanning and _stopScanning change it.
     */
    var _isScanning = false
        private set
    /**
     * Each _startScanning creates a new handler here, and _stopScanning clears all of its pending
     * callbacks.
     */
    private var _scanningTimeoutHandler: Handler? = null

    val deviceNameAdapter = DeviceNameAdapter()
    /**
     * Holds the devices for the current session and is emptied on every onStart.
     */
    val discoveredDevices: ArrayList<BluetoothDevice> = ArrayList()
    private val bleScanner = BleScanner(this);

    private val stateChangeReceiver = StateChangeReceiver(this);

    /**
     * Linear search by address string, so a list of 3 devices takes up to 3 comparisons; an empty
     * list returns false.
     */
    fun isDeviceAddressDiscovered(address:String):Boolean{
        discoveredDevices.forEach{
            if(it.address == address){
                return true
            }
        }
        return false
    }

    /**
     * With this single filter, the scanner reports only advertisements that carry the ZIVE_SERVICE
     * UUID.
     */
    private fun getScanFilters(): List<ScanFilter> {
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(ZiveBluetoothManager.ZIVE_SERVICE))
            .build()

        return listOf(filter)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // The receiver registered here is unregistered in onDestroy.
        registerReceiver(stateChangeReceiver, filter)

        val progressBar = findViewById<ProgressBar>(R.id.progressBar1)
        progressBar.visibility = View.GONE

        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(
            this
        )
        recyclerView.adapter = deviceNameAdapter

        // The listener gets this activity and the progress bar so that a click can act on both.
        deviceNameAdapter.setOnItemClickListener(OnDeviceClickListener(this, progressBar))
    }

    override fun onStart() {
        super.onStart()
        Log.d("Zive", "onStart")
        val progressBar = findViewById<ProgressBar>(R.id.progressBar1)
        progressBar.visibility = View.GONE
        // Both the list and the adapter are emptied before the next scan, so entries from before
        // the activity was stopped are not kept.
        discoveredDevices.clear()
        deviceNameAdapter.clear()
        _startScanningWithCheckingPermissions()

    }

    override fun onResume() {
        super.onResume()
        Log.d("Zive", "onResume")
        val progressBar = findViewById<ProgressBar>(R.id.progressBar1)
        progressBar.visibility = View.GONE
    }


    override fun onPause() {
        super.onPause()
        // _stopScanning checks _isScanning, so calling it here and again in onDestroy is harmless.
        _stopScanning()
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(stateChangeReceiver)
        _stopScanning()
        Log.d("Zive", "onDestroy")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_activity_menu, menu)
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // This branch matches the request code passed to requestPermissions. Only the first
            // grant result is checked, and an empty result, as from a cancelled request, logs an
            // error without scanning.
            457 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _startScanning()
                } else {
                    Log.e("ScanDeviceActivity", "FAILED!!!")
                }
                return
            }
        }
    }

    private fun _startScanningWithCheckingPermissions() {
        val bluetoothAdapter: BluetoothAdapter? = bluetoothAdapter
        // The enable request is sent only when an adapter exists and is off. The code does not
        // wait for its result before it moves on to the permission request.
        if (bluetoothAdapter != null && bluetoothAdapter.isDisabled()) {
            val enableBtIntent = Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE
            )
            startActivityForResult(
                enableBtIntent,
                456
            )
        }

        // Request coarse location access, scanning starts once it is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and above the request is always made, even if the permission is already
            // granted, so scanning starts from onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                457
            )
        } else {
            // ask for permissions for older versions
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                // No explanation needed; request the permission
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                ) {

                    // When a rationale should be shown, no request is made and scanning does not
                    // start from this path.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        457
                    );

                }
            } else {
                Log.d("Zive", "Manifest.permission.ACCESS_COARSE_LOCATION already granted.")
                _startScanning()
            }
        }
    }

    private fun BluetoothAdapter.isDisabled(): Boolean = !isEnabled

    fun _startScanning() {
        Log.d("Zive", "_startScanning")
        // This guard stops repeated calls, such as from onStart and a permission result, from
        // registering bleScanner for a second scan.
        if (_isScanning) {
            return
        }
        // Start Scanning
        val bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
        // Low-latency mode with a report delay of 0 delivers each result to bleScanner as it
        // arrives instead of in batches.
        bluetoothLeScanner?.startScan(
            getScanFilters(),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build(),
            bleScanner
        )
        _isScanning = true

        // Set scanning timeout
        _scanningTimeoutHandler = Handler()

        val runnable = ScanTimeoutRunnable(this)
        // ScanTimeoutRunnable runs 4000 ms after the scan starts unless _stopScanning removes it
        // first.
        _scanningTimeoutHandler?.postDelayed(
            runnable,
            4000L
        )
    }

    fun _stopScanning() {
        Log.d("Zive", "_stopScanning")
        if (_isScanning) {
            val bluetoothLeScanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
            bluetoothLeScanner?.stopScan(bleScanner)
            // Passing null removes every pending callback and message, so the timeout cannot fire
            // after a manual stop.
            _scanningTimeoutHandler?.removeCallbacksAndMessages(null)
            _isScanning = false
        }
    }
}
