/*
 * Drives an over-the-air firmware update of the connected Bluetooth device. On creation it
 * downloads a firmware archive and hands it to the DFU service. _initiateFirmwareDownload asks
 * DfuDownloader to verify the server listing and asks the Bluetooth manager for the ECG mode to
 * choose the 1-channel or 3-channel archive. It then saves that archive to a cache file and calls
 * back, after which _initiateFirmwareUpdate registers mDfuProgressListener and starts DfuService
 * with it. The listener mirrors each DFU stage in the progress views, and on error it either shows
 * an alert that finishes the activity or reruns _performUpdate, counting attempts in
 * _updateRetryCount.
 */
package com.example.myapplication.bluetooth.dfu

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.example.myapplication.R
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import java.io.File
import java.lang.ref.WeakReference
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class DfuActivity: Activity() {

    /**
     * Set once in onCreate from the Bluetooth manager; its address and name identify the DFU
     * target in _initiateFirmwareUpdate.
     */
    private var _bluetoothDevice: BluetoothDevice? = null
    /**
     * Base URL of the firmware directory listing, which the system property can override;
     * filenames found in the listing are appended directly to it, so it has to end with a slash.
     */
    val _kServerDownloadAddress = System.getProperty("myapplication.firmwareServerUrl", "https://firmware.example/firmware-ukraine/")
    val _kTempFilename = "tmp_fw_archive.zip"
    /**
     * Upper bound on automatic restarts of the whole download-and-install cycle after a retryable
     * DFU error.
     */
    val _kMaxUpdateRetries = 3
    /**
     * It is only ever incremented, in onError, so the limit covers the life of the activity rather
     * than each attempt.
     */
    private var _updateRetryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dfu_firmware_update_activity)

        // The non-null assertion throws if no device is connected, so the activity must only be
        // started while the manager holds a connected device.
        this._bluetoothDevice = ZiveBluetoothManager.getInstance().connectedBluetoothDevice!!

        // The update starts immediately, with no user confirmation, so every run of onCreate
        // begins a new download.
        this._performUpdate()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in _initiateFirmwareUpdate so the service stops delivering
        // events to a destroyed activity.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener)
    }

    /**
     * _performUpdate:
     * -- call method to initiate firmware download from the server
     *    -- this may take multiple steps to handle all initializing callbacks and validation
     *    -- if successful, method will be called with downloaded firmware file as parameter
     * -- if file is returned, perform firmware update
     */
    internal fun _performUpdate() {
        _setTitleText("Downloading...")
        // Installation starts only when the download callback delivers a saved archive, because
        // that callback is never invoked on any download failure.
        this._initiateFirmwareDownload { downloadedFirmwareFile ->
            if (downloadedFirmwareFile != null) {
                // -- update UI
                _setTitleText("Installing...")
                //
                this._initiateFirmwareUpdate(downloadedFirmwareFile)
            }
        }
    }

    /**
     * _initiateFirmwareDownload:
     * -- has two initial nested asynchronous callbacks
     * -- first network request asynchronously returns a list of all firmware binary filenames in the server
     *    -- verifies there are two firmware binary files in the server
     *    -- determines if update should be for 1CH or 3CH ECG mode devices
     * -- second network request (synchronous) returns the firmware binary data, saved locally to a temp file
     *    -- returns the temp file to capturing (parent) function
     */
    private fun _initiateFirmwareDownload(callback: (File) -> Unit) {
        // One downloader serves both the listing check and the file download against the same base
        // URL.
        val downloader = DfuDownloader(_kServerDownloadAddress)

        this._setStatusText("Verifying directory contents...")
        downloader.verifyFirmwareInServer { firmwareFilenames ->
            if (0 == firmwareFilenames.count()) {
                // An empty list is how DfuDownloader signals every listing problem: no response,
                // not exactly two archives, or mismatched prefixes.
                this._showAlertAndCloseActivity(
                    "Firmware update not successful",
                    "Unable to correctly identify firmware binary files in server. Filenames or structure may be incorrect."
                )
                return@verifyFirmwareInServer
            }

            // The device's ECG mode decides which of the two verified archives applies, so this
            // request nests inside the listing callback.
            ZiveBluetoothManager.getInstance().requestECGModeValue { ecgMode ->
                var suffix = ""

                // For example, mode 3u gives the suffix -3ch.zip and selects the listing entry
                // containing it, while mode 2u leaves the suffix empty, shows the alert and skips
                // the download below.
                if (0u == ecgMode || 1u == ecgMode) {
                    // -- 1CH or null -> download 1CH firmware
                    suffix = "-1ch.zip"
                } else if (3u == ecgMode) {
                    // -- 3CH -> download 3CH firmware
                    suffix = "-3ch.zip"
                } else {
                    // -- other value (currently unsupported)
                    this._showAlertAndCloseActivity(
                        "Firmware update not successful",
                        "Unable to select firmware binary for update, because the ecg mode value is not supported (" + ecgMode + ")."
                    )
                }

                // An empty suffix means the alert above was already shown, so nothing more is
                // done.
                if (suffix.count() > 0) {
                    // The listing was verified to hold one entry per suffix, so this normally
                    // finds it; if no entry matches, the lambda returns without an alert or a
                    // callback.
                    val filename = firmwareFilenames.firstOrNull { it.contains(suffix) } ?: return@requestECGModeValue

                    // -- download firmware to temp file
                    val targetFile = this._getTempFile(this.applicationContext,this._kTempFilename)

                    // _getTempFile returns null when the name yields no path segment, and that
                    // case falls through to the cache-file alert below.
                    targetFile?.let {
                        this._setStatusText("Downloading firmware binary...")
                        // This blocks the calling thread until the whole archive is written; a
                        // non-null result is the caught exception's text.
                        val errorMsg = downloader.downloadFirmwareToFile(targetFile, _kServerDownloadAddress + filename)

                        // -- catch any errors downloading the firmware file
                        errorMsg?.let {
                            this._showAlertAndCloseActivity(
                                "Firmware update not successful",
                                "DfuDownloader.downloadFirmwareToFile error -- " + errorMsg
                            )
                            return@requestECGModeValue
                        }

                        // -- perform the callback with the newly saved temp file
                        callback(targetFile)
                        // Returning here keeps the success path from reaching the temp-file alert
                        // that follows the let block.
                        return@requestECGModeValue
                    }

                    // Reached only when no temp file could be obtained.
                    this._showAlertAndCloseActivity(
                        "Firmware update not successful",
                        "Unable to open a local temporary file in cache directory for firmware download destination."
                    )
                }
            }
        }
    }

    /**
     * _initiateFirmwareUpdate
     * -- starts a service to start and perform  the firmware update
     */
    private fun _initiateFirmwareUpdate(downloadedFirmwareFile: File) {
        // The address and the name both come from the device captured in onCreate; the archive
        // path set next is the file returned by the download.
        val starter = DfuServiceInitiator(_bluetoothDevice!!.address)
                .setDeviceName(_bluetoothDevice!!.name)
        starter.setZip(downloadedFirmwareFile.path)

        // The manager's shared status is marked as in progress before the service starts, so it is
        // already set when the first progress events arrive.
        ZiveBluetoothManager.getInstance().firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.inProgress

        // -- register for progress listener
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener)

        // -- create notification channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this._createNotificationChannel()
        }

        // The transfer itself runs in DfuService, and from here on progress and errors reach this
        // activity only through mDfuProgressListener.
        starter.start(this, DfuService::class.java)
    }

    private fun _createNotificationChannel() {
        DfuServiceInitiator.createDfuNotificationChannel(this)
    }

    /**
     * _getTempFile
     * -- function to get a temporary file in a cache directory, for saving a downloaded firmware update
     */
    internal fun _getTempFile(context: Context, url: String): File? {
        // Called with the fixed name tmp_fw_archive.zip, which parses to a single path segment of
        // the same text. createTempFile then uses that text as the prefix with a null suffix, so
        // each call creates a new file in the cache directory whose generated name ends in .tmp.
        val uri: Uri = Uri.parse(url) ?: return null

        // -- get the filename of the url
        val filename = uri.lastPathSegment ?: return null

        // -- get a new tempfile with a matching filename in context's cache directory
        return File.createTempFile(filename, null, context.cacheDir)
    }

    /**
     * _showAlertAndCloseActivity
     * -- convenience function to handle any errors
     */
    internal fun _showAlertAndCloseActivity(title: String, message: String)
    {
        // Posting to the UI thread lets every caller, including the download and DFU callbacks,
        // use this helper, since the dialog has to be built on that thread.
        this.runOnUiThread {
            Log.e("FirmwareUpdate", message)

            val builder = AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(message)
            // The activity finishes only when OK is tapped, so the message stays visible until the
            // user dismisses it.
            builder.setNeutralButton("OK") { _: DialogInterface?, _: Int ->
                finish()
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * _setTitleText
     * -- convenience function to update title on UI
     */
    private fun _setTitleText(text: String) {
        this.runOnUiThread {
            val view = this.findViewById<TextView>(R.id.textView)
            view.text = text
        }
    }

    /**
     * _setStatusText
     * -- convenience function to update status on UI
     */
    internal fun _setStatusText(text: String) {
        this.runOnUiThread {
            val view = this.findViewById<TextView>(R.id.textViewStatus)
            view.text = text
        }
    }



    /* ********************************************************************************************************** */
    // MARK: - Progress Listener
    /* ********************************************************************************************************** */

    /**
     * Progress listener for the [DfuService]; updates the progress views of this activity
     * and retries the update, at most [_kMaxUpdateRetries] times, after a recoverable error.
     */
    private val mDfuProgressListener = object : DfuProgressListenerAdapter() {

        /**
         * _getProgressBarWrapper
         * -- convenience function (to be used only on UI Thread!) for getting progress
         *    and status text views from UI
         */
        private fun _getProgressBarWrapper(): WeakReference<ProgressBarWrapper>? {
            // Views are looked up again on every event. Either text view may be missing and stay
            // null, but without the progress bar no wrapper is returned at all.
            val progressBar: ProgressBar? = findViewById(R.id.progressBar)
            val text1: TextView? = findViewById(R.id.textView)
            val text2: TextView? = findViewById(R.id.textViewStatus)

            progressBar?.let {
                // Only the WeakReference holds the new wrapper, so callers must handle get()
                // returning null, as every handler below does.
                return WeakReference(ProgressBarWrapper(progressBar, text1, text2))
            }

            return null
        }

        /**
         * _setErrorMessage
         * -- convenience function for updating the UI with an error message
         */
        fun _setErrorMessage(message: String) {
            val title = getString(R.string.dfu_status_error_msg)
            _showAlertAndCloseActivity(title, message)
        }

        override fun onDeviceConnecting(deviceAddress: String) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->
                pbW.mText1?.setText(R.string.dfu_status_message_connecting)
                pbW.mTextPercentage?.setVisibility(View.INVISIBLE)
                pbW.mText2?.setVisibility(View.INVISIBLE)
            }
        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->
                pbW.mText1?.setText(R.string.dfu_status_message_starting)
                // Indeterminate mode covers stages with no measurable percentage, and
                // onProgressChanged later sets a concrete value.
                pbW.setIndeterminate(true)
                pbW.mTextPercentage?.setVisibility(View.INVISIBLE)
                pbW.mText2?.setVisibility(View.INVISIBLE)
            }
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->

                pbW.mText1?.setText(R.string.dfu_status_message_switching_to_dfu)
                pbW.setIndeterminate(true)
                pbW.mTextPercentage?.setVisibility(View.INVISIBLE)
                pbW.mText2?.setVisibility(View.INVISIBLE)
            }
        }

        override fun onDfuProcessStarted(deviceAddress: String) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->

                pbW.mText1?.setText(R.string.dfu_status_message_uploading)
                pbW.mText2?.setVisibility(View.INVISIBLE)
            }
        }

        override fun onProgressChanged(deviceAddress: String,
                                       percent: Int,
                                       speed: Float,
                                       avgSpeed: Float,
                                       currentPart: Int,
                                       partsTotal: Int) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->

                pbW.setProgress(percent)

                // Multi-part archives show a part counter, so currentPart 1 with partsTotal 2
                // gives 1/2; single-part archives hide it.
                if (partsTotal > 1) {
                    pbW.mText2?.setText("$currentPart/$partsTotal")
                    pbW.mText2?.setVisibility(View.VISIBLE)
                } else {
                    pbW.mText2?.setVisibility(View.INVISIBLE)
                }
            }
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->

                pbW.mText1?.setText(R.string.dfu_status_message_validating)
                pbW.mText2?.setVisibility(View.INVISIBLE)
            }
        }

        override fun onDeviceDisconnecting(deviceAddress: String?) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->

                pbW.mText1?.setText(R.string.dfu_status_message_disconnecting)
                pbW.setIndeterminate(true)
                pbW.mText2?.setVisibility(View.INVISIBLE)
            }
        }

        // Only the message changes on completion; the activity stays open, and the manager status
        // set before the start is not touched here.
        override fun onDfuCompleted(deviceAddress: String) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->

                pbW.mText1?.setText(R.string.dfu_status_message_completed)
                pbW.mText2?.setVisibility(View.INVISIBLE)
            }
        }

        override fun onDfuAborted(deviceAddress: String) {
            val progress = this._getProgressBarWrapper()
            progress?.get()?.let { pbW ->

                pbW.mText1?.setText(R.string.dfu_status_message_aborted)
                pbW.setIndeterminate(true)
                pbW.mText2?.setVisibility(View.INVISIBLE)
            }
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            Log.i("FirmwareUpdate", "Firmware Update DFU error: $errorType - $message")

            // Keeps only the upper 16 bits of the code, so 0x00014000 masks to 0x00010000 and any
            // code below 0x10000 masks to 0.
            val deviceError = error and 0xFFFF0000.toInt()

            // An alert is shown unless both the masked code and the full code are retryable and
            // fewer than _kMaxUpdateRetries restarts have run. The post-increment compares the old
            // count, so counts 0, 1 and 2 restart the update and the error at count 3 shows the
            // alert. A restart reruns _performUpdate from the download onward on the UI thread.
            if (!this._canBeRetried(deviceError) ) {
                this._setErrorMessage(message)

            } else if (!this._canBeRetried(error) ) {
                this._setErrorMessage(message)

            } else if (_kMaxUpdateRetries <= _updateRetryCount++) {
                // -- the error persisted through every retry
                this._setErrorMessage(message)

            } else {
                // -- restart the whole update on the UI thread
                runOnUiThread { _performUpdate() }
            }
        }

        /**
         * convenience function to determine if a firmware update error can be retried or not
         */
        private fun _canBeRetried(deviceError: Int): Boolean {

            // check which error code occurred
            when (deviceError) {
                // These codes end the update at once; the when compares exact values, so a code
                // lands here only if it equals one of these constants.
                DfuBaseService.ERROR_DEVICE_DISCONNECTED,
                DfuBaseService.ERROR_FILE_ERROR,
                DfuBaseService.ERROR_FILE_INVALID,
                DfuBaseService.ERROR_FILE_IO_EXCEPTION,
                DfuBaseService.ERROR_FILE_NOT_FOUND,
                DfuBaseService.ERROR_FILE_SIZE_INVALID,
                DfuBaseService.ERROR_FILE_TYPE_UNSUPPORTED,
                DfuBaseService.ERROR_SERVICE_DISCOVERY_NOT_STARTED,
                DfuBaseService.ERROR_SERVICE_NOT_FOUND,
                DfuBaseService.ERROR_BLUETOOTH_DISABLED,
                DfuBaseService.ERROR_INVALID_RESPONSE,
                DfuBaseService.ERROR_DEVICE_NOT_BONDED -> {
                    return false
                }

                // -- mask values can be retried
                DfuBaseService.ERROR_CONNECTION_MASK,
                DfuBaseService.ERROR_MASK,
                DfuBaseService.ERROR_REMOTE_MASK -> {
                    // The explicit mask cases and the else branch both return true, so every code
                    // not listed above counts as retryable.
                    return true
                }

                else -> return true
            }
        }
    }
}
