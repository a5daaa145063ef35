/*
 * One ECG value as uploaded, with its time stamp and its subset.
 */
package com.example.myapplication.datastorage.serverstorage

class ServerECGValueEntry(val value: Double, val timestamp: Long, val subset: Int)
