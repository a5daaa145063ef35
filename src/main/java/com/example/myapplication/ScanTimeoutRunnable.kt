/*
 * Stops the device list's scan once the delay it was posted with runs out.
 */
package com.example.myapplication

/**
 * Ends a scan; posted when the scan starts.
 */
class ScanTimeoutRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity._stopScanning()
    }
}
