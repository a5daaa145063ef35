/*
 * Robolectric tests of the firmware update: the about screen, the choice of firmware file from a
 * served listing, the start of DfuService for the connected device, and how progress and error
 * broadcasts are shown, retried or ended in a dialog. Every test instance writes a one-channel and
 * a three-channel zip into a temp folder served by StubServer and points the firmware server
 * property at it. serve replaces the folder's contents for tests that need another listing. Steps
 * that finish asynchronously are awaited with waitUntil.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.bluetooth.dfu.DfuActivity
import com.example.myapplication.bluetooth.dfu.DfuDownloader
import com.example.myapplication.bluetooth.dfu.DfuService
import java.io.File
import java.nio.file.Files
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.EcgDeviceStandIn
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    /**
     * A fresh temp folder per test instance, served over HTTP by StubServer.
     */
    private val folder = Files.createTempDirectory("firmware").toFile()
    private val server = StubServer(folder)
    private val application = RuntimeEnvironment.getApplication()

    init {
        // Set in init, before any activity is built, so the update lists this server's firmware
        // folder.
        System.setProperty("myapplication.firmwareServerUrl", server.address + "/firmware/")
        // The default listing: a one-channel and a three-channel zip of the same version.
        serve("1.2.0-1ch.zip", "1.2.0-3ch.zip")
    }

    @After
    fun stopServer() = server.stop()

    private fun serve(vararg names: String) {
        // Old files are deleted first, so the listing holds exactly the given names.
        folder.listFiles()!!.forEach { it.delete() }
        // Each file's text names the file, which lets a test tell which one was handed to the
        // service.
        names.forEach { File(folder, it).writeText("firmware $it") }
    }

    private fun startUpdate(device: EcgDeviceStandIn): DfuActivity {
        openLiveScreen(device)
        return Robolectric.buildActivity(DfuActivity::class.java).setup().get()
    }

    private fun awaitStartedDfuService(): Intent {
        // peek leaves the intent queued and the next call takes it, so each wait consumes one
        // service start.
        waitUntil { shadowOf(application).peekNextStartedService() != null }
        return shadowOf(application).nextStartedService
    }

    /**
     * Sends a local broadcast for one device, with data as the progress or error code and the
     * error type set to other.
     */
    private fun broadcast(action: String, data: Int) = LocalBroadcastManager.getInstance(application).sendBroadcast(
        Intent(action).putExtra(DfuBaseService.EXTRA_DATA, data).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C4:7D:01:00:00:07")
            .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER))

    @Test
    fun theAboutScreenShowsTheDeviceAndOpensTheUpdate() {
        // A mode-3 device, so the about screen must show mode 3.
        val liveScreen = openLiveScreen(EcgDeviceStandIn("C4:7D:01:00:00:07", "ECG", 3)).get()
        shadowOf(liveScreen).clickMenuItem(R.id.action_about)
        // The about screen is built from the intent that the menu item started.
        val about = Robolectric.buildActivity(AboutDeviceActivity::class.java, shadowOf(liveScreen).nextStartedActivity).setup().get()

        // The text joins the MAC and the mode exactly as AboutDeviceActivity builds it.
        assertEquals("Device: C4:7D:01:00:00:07\nECG mode: 3", about.findViewById<TextView>(R.id.deviceInfoTextView).text.toString())
        about.findViewById<Button>(R.id.updateFirmwareButton).performClick()
        assertEquals(DfuActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    @Test
    fun theUpdateStartsTheDfuServiceWithTheDownloadedFileAndShowsProgressAndErrors() {
        val activity = startUpdate(EcgDeviceStandIn("C4:7D:01:00:00:07", "ECG", 3))
        val service = awaitStartedDfuService()

        // The service must be DfuService, aimed at this device, with the downloaded three-channel
        // file for a mode-3 device.
        assertEquals(DfuService::class.java.name, service.component!!.className)
        assertEquals("C4:7D:01:00:00:07", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals("firmware 1.2.0-3ch.zip", File(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!).readText())
        // The link must be marked as updating, so a drop during the flash reconnects.
        assertEquals(ZiveBluetoothManager.FirmwareUpdateStatus.inProgress, ZiveBluetoothManager.getInstance().firmwareUpdateStatus)

        // A progress broadcast of 42 must move the bar and show "42%".
        broadcast(DfuBaseService.BROADCAST_PROGRESS, 42)
        idleMainLooper()
        assertEquals(42, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("42%", activity.findViewById<TextView>(R.id.textViewPercentage).text.toString())

        // An error with the connection mask set must start the service again rather than end the
        // update.
        broadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_CONNECTION_MASK or 0x85)
        assertEquals(DfuService::class.java.name, awaitStartedDfuService().component!!.className)
        // A file-not-found error must end in the error dialog without a restart.
        broadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_FILE_NOT_FOUND)
        idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.dfu_status_error_msg), shadowOf(dialog).title.toString())
        // The dialog's neutral button must finish the activity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPersistentRemoteErrorEndsInTheErrorDialogAfterThreeRetries() {
        // A remote error code with the secure type set; the same code is sent repeatedly.
        val remoteError = DfuBaseService.ERROR_REMOTE_MASK or DfuBaseService.ERROR_REMOTE_TYPE_SECURE or 0x05
        startUpdate(EcgDeviceStandIn("C4:7D:01:00:00:0B", "ECG", 3))
        awaitStartedDfuService()
        // Each of the first three errors must restart the service.
        repeat(3) {
            broadcast(DfuBaseService.BROADCAST_ERROR, remoteError)
            awaitStartedDfuService()
        }
        // The fourth must show the dialog, and no further start may be queued.
        broadcast(DfuBaseService.BROADCAST_ERROR, remoteError)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(null, shadowOf(application).peekNextStartedService())
    }

    @Test
    fun oneChannelModeTakesTheOneChannelFile() {
        // A mode-1 device must get the one-channel file from the same default listing.
        startUpdate(EcgDeviceStandIn("C4:7D:01:00:00:08", "ECG", 1))
        assertEquals("firmware 1.2.0-1ch.zip", File(awaitStartedDfuService().getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!).readText())
    }

    @Test
    fun aListingNeedsOneOneChannelAndOneThreeChannelZipWithTheSamePrefix() {
        // Three listings: only a one-channel zip; one- and three-channel zips with different
        // prefixes; and a matching pair plus a text file.
        val listings = listOf(arrayOf("1.2.0-1ch.zip"), arrayOf("1.2.0-1ch.zip", "1.3.0-3ch.zip"), arrayOf("1.2.0-1ch.zip", "1.2.0-3ch.zip", "notes.txt"))
        val found = listings.map { listing ->
            serve(*listing)
            var filenames: List<String>? = null
            // verifyFirmwareInServer answers through a callback, so the result is captured and
            // waited for.
            DfuDownloader(server.address + "/firmware/").verifyFirmwareInServer { filenames = it }
            waitUntil { filenames != null }
            filenames
        }
        // Only the matching pair is accepted, with the extra file ignored; the other two listings
        // give an empty list.
        assertEquals(listOf(emptyList(), emptyList(), listOf("1.2.0-1ch.zip", "1.2.0-3ch.zip")), found)
    }

    @Test
    fun aBadListingEndsInTheErrorDialog() {
        // Without a three-channel zip, a mode-3 update must end in the failure dialog.
        serve("1.2.0-1ch.zip")
        startUpdate(EcgDeviceStandIn("C4:7D:01:00:00:09", "ECG", 3))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The dialog's title must read as failed, and the service must never start.
        assertEquals("Firmware update not successful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertEquals(null, shadowOf(application).peekNextStartedService())
    }
}
