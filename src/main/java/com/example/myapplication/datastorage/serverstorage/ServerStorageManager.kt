/*
 * Buffers ECG values for one device and mode and uploads them once 100 have gathered or when a new
 * session starts. Each public call holds the shared instance's lock, so appends and session
 * changes never interleave. The buffer is swapped for a new list before the request, so values
 * added while a batch is sent go into the next batch.
 */
package com.example.myapplication.datastorage.serverstorage

import android.util.Log
import com.example.myapplication.network.HttpHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects the ECG values of the current session and posts them to the data server in batches.
 * Each batch is a JSON object: {"mac", "ecgMode", "values": [{"value", "timestamp", "subset"}]}.
 */
class ServerStorageManager private constructor() {
    companion object {
        /** How many values one request carries. */
        const val kBatchSize = 100

        private val instance = ServerStorageManager()

        fun getInstance() = instance

        /** The data server's address; the system property points runs and tests at another server. */
        val serverAddress: String
            get() = System.getProperty("myapplication.dataServerUrl", "https://data.example/ecg/upload")
    }

    private var _macAddress = ""
    /**
     * JSONObject has no UInt put, so at send time the mode is widened to a Long; for example, 3u
     * goes out as 3.
     */
    private var _ecgMode = 0u
    private var _values = ArrayList<ServerECGValueEntry>()

    /** Sends what the last session left, then opens a session for this device and mode. */
    @Synchronized
    fun startSession(macAddress: String, ecgMode: UInt) {
        // Values still buffered go out under the old MAC and mode before these change, so no batch
        // mixes two sessions.
        _sendValues()
        _macAddress = macAddress
        _ecgMode = ecgMode
    }

    @Synchronized
    fun appendValueToCurrentSession(entry: ServerECGValueEntry) {
        _values.add(entry)
        // With kBatchSize at 100, the 100th append sends values 1 to 100 and empties the buffer.
        if (_values.size >= kBatchSize) {
            _sendValues()
        }
    }

    private fun _sendValues() {
        // An empty buffer sends nothing, so starting a session with no values makes no request.
        if (_values.isEmpty()) {
            return
        }
        val values = JSONArray()
        _values.forEach {
            values.put(JSONObject().put("value", it.value).put("timestamp", it.timestamp).put("subset", it.subset))
        }
        _values = ArrayList()
        val batch = JSONObject().put("mac", _macAddress).put("ecgMode", _ecgMode.toLong()).put("values", values)
        // A failed upload is only logged; its values are not kept.
        HttpHelper.sendPostRequest(serverAddress, batch.toString()) { isSent ->
            if (!isSent) {
                Log.e("ServerStorageManager", "ECG values not uploaded")
            }
        }
    }
}
