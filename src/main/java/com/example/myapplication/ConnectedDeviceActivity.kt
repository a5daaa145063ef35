/*
 * Shows live ECG traces from a connected Bluetooth device and keeps the session going across
 * connection drops. onCreate asks the device for its ECG mode. The mode callback may start a
 * server session, then on the UI thread it sizes the per-channel point lists, configures the
 * graphs and subscribes to heart-rate, battery and ECG streams. Each ECG sample is rescaled,
 * appended to its channel list, optionally uploaded and pushed to its graph. After a drop,
 * _initiateBluetoothReconnect re-registers the disconnection handler and re-subscribes the
 * listeners once the link is back. The fab and Back detach that handler before disconnecting.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.datastorage.serverstorage.ServerECGValueEntry
import com.example.myapplication.datastorage.serverstorage.ServerStorageManager
import com.example.myapplication.graph.GraphPoint
import com.example.myapplication.graph.GraphViewContainer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class ConnectedDeviceActivity : AppCompatActivity() {
    private var newDataEntriesSinceLastDump: Int = 0
    private var totalDataEntriesReceived: ULong = 0u
    /**
     * Holds one point list per ECG channel, indexed by a sample's subset. It stays empty until the
     * mode is known, and its size also decides how samples reach the graphs.
     */
    private val _ecgData = ArrayList<ArrayList<GraphPoint>>()
    private var reconnectionAlertDialog: AlertDialog? = null
    /**
     * Holds either the one-second poll or the 15-second timeout of the reconnect in progress. It
     * is cancelled and cleared on reconnect, and cancelled in onDestroy.
     */
    private var reconnectionTimeoutTimer: Timer? = null

    public var isDataUploadRequired = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connected_device)
        setSupportActionBar(findViewById(R.id.toolbar))

        // The activity title, not the toolbar's own: onPostCreate applies the activity title to the bar.
        this.title = "Zive (" + ZiveBluetoothManager.getInstance().getConnectedDeviceMacAddressString() + ")"

        // Keeps the display on while samples stream in.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val fab = findViewById<FloatingActionButton>(R.id.fab)

        fab.setOnClickListener {
            this._disconnectFromBluetoothDevice()
            finish()
        }

        // This is read before the mode request below, whose callback checks it. A missing extra
        // means nothing is uploaded.
        isDataUploadRequired = intent.getBooleanExtra("isDataUploadRequired", false)

        ZiveBluetoothManager.getInstance().requestECGModeValue { ecgMode: UInt ->
            if (this.isDataUploadRequired) {
                ServerStorageManager.getInstance().startSession(ZiveBluetoothManager.getInstance().getConnectedDeviceMacAddressString(), ecgMode)
            }

            // The mode callback may arrive off the main thread, so view work is posted to it.
            runOnUiThread { _initializeGraphs(ecgMode) }
        }

        this._setupDisconnectionHandler()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A reconnect still polling or waiting for its timeout ends with the screen.
        reconnectionTimeoutTimer?.cancel()
    }

    override fun onBackPressed() {
        this._disconnectFromBluetoothDevice()
        super.onBackPressed()
    }

    private fun _initializeGraphs(ecgMode: UInt) {
        Log.d("Zive", "ecgMode " + ecgMode)

        // Modes 0 and 1 use one series and mode 3 uses three. Any other mode adds no series at
        // all, and samples without a series are dropped.
        if (0u == ecgMode || 1u == ecgMode) {
            _ecgData.add(ArrayList())
        }
        else if (3u == ecgMode) {
            _ecgData.add(ArrayList())
            _ecgData.add(ArrayList())
            _ecgData.add(ArrayList())
        }

        val graphViewContainer = findViewById<GraphViewContainer>(R.id.graphViewContainer)
        graphViewContainer.initializeForECGMode(ecgMode)

        // Subscribing only after the series exist means early samples are not thrown away by the
        // subset check.
        this._subscribeToDataListeners()
    }

    /**
     * In silent mode this only polls isConnected every second, starting at once, and never calls
     * connect itself. When the poll succeeds it stops itself and re-registers the handler and
     * listeners on the timer thread. Otherwise it registers an on-connected listener, starts
     * connect, shows the dialog and arms a one-shot ReconnectTimeoutTask for 15000 ms.
     */
    internal fun _initiateBluetoothReconnect(bluetoothDevice: BluetoothDevice, isSilent: Boolean) {
        if (isSilent) {
            reconnectionTimeoutTimer = Timer()
            reconnectionTimeoutTimer?.schedule(object : TimerTask() {
                override fun run() {
                    if (ZiveBluetoothManager.getInstance().isConnected()) {
                        reconnectionTimeoutTimer?.cancel()
                        reconnectionTimeoutTimer = null

                        this@ConnectedDeviceActivity._setupDisconnectionHandler()
                        this@ConnectedDeviceActivity._subscribeToDataListeners()
                    }
                }
            }, 0, 1000)
        }
        else {
            ZiveBluetoothManager.getInstance().setOnConnectedListener({
                this._setupDisconnectionHandler()
                this._cancelReconnectionDialog()

                // A successful connect stops the pending timeout before it can fire.
                reconnectionTimeoutTimer?.cancel()
                reconnectionTimeoutTimer = null

                this._subscribeToDataListeners()
            })

            ZiveBluetoothManager.getInstance().connect(bluetoothDevice)
            this._displayReconnectionAlertDialog()
            reconnectionTimeoutTimer = Timer()
            reconnectionTimeoutTimer?.schedule(ReconnectTimeoutTask(this), 15000)
        }
    }

    private fun _displayReconnectionAlertDialog() {
        val builder = AlertDialog.Builder(this)

        builder.setMessage("Device disconnected.\n\nReconnecting...")

        reconnectionAlertDialog = builder.create()
        reconnectionAlertDialog?.show()
    }

    internal fun _cancelReconnectionDialog() {
        if (null != reconnectionAlertDialog) {
            reconnectionAlertDialog?.cancel()
        }
    }

    private fun _setupDisconnectionHandler() {
        ZiveBluetoothManager.getInstance().onDisconnected(DisconnectionHandler(this))
    }

    private fun _disconnectFromBluetoothDevice() {
        // The handler is detached first, so the disconnect below runs with no disconnection
        // handler registered.
        ZiveBluetoothManager.getInstance().onDisconnected(null)
        ZiveBluetoothManager.getInstance().disconnect()
    }

    private fun _subscribeToDataListeners() {
        ZiveBluetoothManager.getInstance().requestHeartRateData(HeartRateDataListener(this))
        ZiveBluetoothManager.getInstance().requestBatteryVoltageData(BatteryVoltageDataListener(this))
        ZiveBluetoothManager.getInstance().requestECGData ({ value: UInt, subset: Int, timestamp: Long ->
            if (subset >= _ecgData.size) return@requestECGData
            // For example, with a threshold of 3, stored points at 10 and 11 and a new sample at
            // 12, point 11 becomes 9 and then point 10 becomes 6. The loop stops at the first
            // point that is already far enough back.
            val minErrorThreshold = ZiveBluetoothManager.ecgDataRate - 1
            var currentTimestampComparator = timestamp

            // Shift earlier points back so consecutive samples stay at least one sample interval apart
            for (i in (_ecgData[subset].size - 1) downTo 0) {
                if (_ecgData[subset][i].timestamp + minErrorThreshold > currentTimestampComparator) {
                    val newTimestamp = currentTimestampComparator - minErrorThreshold
                    _ecgData[subset][i] = GraphPoint(_ecgData[subset][i].value, newTimestamp)
                    currentTimestampComparator = newTimestamp
                }
                else {
                    break
                }
            }

            // The integer 8388608 / 2 is evaluated first. A raw value equal to that half maps to
            // 0, and 8388608 maps to 2.5 / 3.5 * 1000, about 714.29.
            val ecgValue = (value.toDouble() - 8388608 / 2) * 2 * 2.5 / 8388608 / 3.5 * 1000
            _ecgData[subset].add(GraphPoint(ecgValue, timestamp))

            if (isDataUploadRequired) {
                ServerStorageManager.getInstance().appendValueToCurrentSession(ServerECGValueEntry(ecgValue, timestamp, subset))
            }

            // Only channel 0 samples are counted, so each multi-channel frame adds one.
            if (0 == subset) {
                totalDataEntriesReceived++
            }

            val graphViewContainer = findViewById<GraphViewContainer?>(R.id.graphViewContainer)

            // With one series, only subset 0 is drawn, in graph slot 0. With three, each subset
            // goes to the graph of the same index. Any other size draws nothing. The view lookup
            // is null-checked in both branches.
            if (1 == _ecgData.size) {
                if (0 == subset && null != graphViewContainer) {
                    graphViewContainer.passGraphDataset(_ecgData[subset], 0)
                }
            }
            else if (3 == _ecgData.size) {
                if (null != graphViewContainer) {
                    graphViewContainer.passGraphDataset(_ecgData[subset], subset)
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.connected_device_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks the About item as handled. Every other item falls through to super.
        if (item.getItemId() == R.id.action_about) {
            val aboutDeviceIntent = Intent(this@ConnectedDeviceActivity, AboutDeviceActivity::class.java)
            startActivity(aboutDeviceIntent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
