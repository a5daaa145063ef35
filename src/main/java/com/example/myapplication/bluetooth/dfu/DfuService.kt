/*
 * Plugs into Nordic's DFU library, which runs the firmware transfer as a service; tapping the
 * service's notification brings back DfuActivity.
 */
package com.example.myapplication.bluetooth.dfu

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * The Nordic DFU service that flashes the firmware; its notification opens DfuActivity.
 */
class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = DfuActivity::class.java
}
