/*
 * Checks how ECG values travel to the data server, using a local StubServer on a free port:
 * whether the live screen uploads, how ServerStorageManager batches values, and what
 * HttpHelper.postRequest reports. The upload URL is passed in through a system property when each
 * test instance is built, and each server is stopped after its test.
 */
package com.example.myapplication

import com.example.myapplication.datastorage.serverstorage.ServerECGValueEntry
import com.example.myapplication.datastorage.serverstorage.ServerStorageManager
import com.example.myapplication.network.HttpHelper
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.EcgDeviceStandIn
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val server = StubServer(File("."))
    /**
     * Parsed again on each access, so it includes uploads that arrived since the last read.
     */
    private val uploads get() = server.received.map { JSONObject(it) }

    init {
        // Every test instance has its own server and port, so the property is set again each time.
        System.setProperty("myapplication.dataServerUrl", server.address + "/upload")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun theSessionAndItsScaledValuesReachTheServerOnlyWithTheSwitchOn() {
        val device = EcgDeviceStandIn("C4:7D:01:00:00:06", "ECG", 3)
        // The same device is opened twice, first with uploads off, then on; only the second
        // opening may send anything.
        for (isDataUploadRequired in listOf(false, true)) {
            openLiveScreen(device, isDataUploadRequired)
            // Four notifications of 25 samples cycle through subsets 0, 1, 2, 0, giving 100
            // values, which is one full batch.
            for (i in 0..3) device.sendEcgSamples(i % 3, *IntArray(25) { 8388608 })
        }
        waitUntil { server.received.isNotEmpty() }
        // The extra 300 ms lets a second, unexpected upload arrive before single() checks.
        Thread.sleep(300)

        val upload = uploads.single()
        assertEquals(device.address, upload.getString("mac"))
        assertEquals(3, upload.getInt("ecgMode"))
        val values = upload.getJSONArray("values")
        assertEquals(ServerStorageManager.kBatchSize, values.length())
        assertEquals(714.2857, values.getJSONObject(0).getDouble("value"), 1e-4)
        // Index 50 is the first value of the third notification, which is subset 2.
        assertEquals(2, values.getJSONObject(50).getInt("subset"))
        assertTrue(values.getJSONObject(0).getLong("timestamp") > 0)
    }

    @Test
    fun valuesGoInFullBatchesAndANewSessionFirstSendsWhatTheLastOneLeft() {
        val storage = ServerStorageManager.getInstance()
        storage.startSession("first", 1u)
        // 105 values: a full batch of 100 is sent at once, and the 5 left over wait.
        repeat(105) { storage.appendValueToCurrentSession(ServerECGValueEntry(it.toDouble(), it.toLong(), 0)) }
        waitUntil { server.received.size == 1 }
        // Starting the next session sends the 5 left over, still under the first session's mac.
        storage.startSession("second", 3u)
        waitUntil { server.received.size == 2 }

        assertEquals(listOf(100, 5), uploads.map { it.getJSONArray("values").length() })
        assertEquals(listOf("first", "first"), uploads.map { it.getString("mac") })
        // The leftover batch starts at value 100, so no value was lost or sent twice.
        assertEquals(100.0, uploads[1].getJSONArray("values").getJSONObject(0).getDouble("value"), 0.0)
    }

    @Test
    fun postRequestAnswersFalseOnAnErrorStatusOrNoServer() {
        val answers = ArrayList<Boolean>()
        // An existing path, a path the server answers with 404, and a port where nothing is
        // expected to listen.
        for (url in listOf(server.address + "/upload", server.address + "/missing", "http://127.0.0.1:1/upload")) {
            HttpHelper.postRequest(url, "{}") { answers.add(it) }
        }
        // The answers are asserted without waiting, so all three callbacks have run by the time
        // postRequest returns.
        assertEquals(listOf(true, false, false), answers)
    }
}
