/*
 * Checks a firmware server's HTML directory listing and downloads one archive from it.
 * verifyFirmwareInServer fetches the listing through HttpHelper and extracts link targets with
 * _parseAvailableZipFiles. It passes the filenames to its callback only when exactly one 1-channel
 * and one 3-channel archive share the same prefix; any other outcome yields an empty list.
 * downloadFirmwareToFile then copies a chosen archive into a local file on the caller's thread and
 * reports failure as a string instead of throwing.
 */
package com.example.myapplication.bluetooth.dfu

import android.util.Log
import com.example.myapplication.network.HttpHelper
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

/**
 * DfuDownloader
 * -- class to help with a OTA firmware update
 * -- verifies the firmware files listed on a server and downloads a firmware file into a local file
 * -- the server check works asynchronously and returns the found filenames from a call back
 */
class DfuDownloader(val serverUrl: String) {

    /**
     * These must match the suffixes DfuActivity selects by ECG mode, since it looks up the listing
     * entries that contain them.
     */
    val suffix1CH = "-1ch.zip"
    val suffix3CH = "-3ch.zip"


    /**
     * verifyFirmwareInServer
     * -- checks server for matching firmware binaries
     * -- callback receives the found filenames, or an empty list unless:
     *    -- there are two updates available (one 1CH and one 3CH)
     *    -- the two updates have the same file prefix (the version number)
     */
    fun verifyFirmwareInServer(callback: (ArrayList<String>) -> Unit) {

        // -- call out to get list of current firmware:
        HttpHelper.sendGetRequest(this.serverUrl) { response ->

            // -- if no response, return an empty list
            if (response == null) {
                // A null response and a failed check look the same to the caller: both give an
                // empty list.
                callback(ArrayList<String>())
                return@sendGetRequest
            }

            // -- parse through response to find zip files
            val availableZipFiles = this._parseAvailableZipFiles(response)
            // Exactly two archives are required, and the parser has already dropped every link
            // without either suffix.
            if(availableZipFiles.count() != 2) {
                callback(ArrayList<String>())
                return@sendGetRequest
            }

            var fw1CHFilename = ""
            var fw3CHFilename = ""
            // If both entries carry the same suffix, one variable stays empty and the check below
            // rejects the listing.
            availableZipFiles.forEach {
                if (it.contains(this.suffix1CH)) {
                    fw1CHFilename = it
                } else if (it.contains(this.suffix3CH)) {
                    fw3CHFilename = it
                }
            }

            if (fw1CHFilename.count() == 0 || fw3CHFilename.count() == 0) {
                // -- zip files are not 1CH and 3CH, return an empty list
                callback(ArrayList<String>())
                return@sendGetRequest
            }
            // The prefix is everything before the suffix, so 2.1.0-1ch.zip gives 2.1.0, and both
            // archives must share it.
            val filenamePrefixCH1 = fw1CHFilename.substring(0, fw1CHFilename.indexOf(this.suffix1CH))
            val filenamePrefixCH3 = fw3CHFilename.substring(0, fw3CHFilename.indexOf(this.suffix3CH))

            if (filenamePrefixCH1 != filenamePrefixCH3) {
                // -- no match to prefix, return an empty list
                callback(ArrayList<String>())
                return@sendGetRequest
            }

            // -- otherwise, return the filenames to indicate this directory listing looks good
            callback(availableZipFiles)
        }
    }

    /**
     * downloadFirmwareToFile
     * -- method to fill a file handle with data from a network request
     * -- function is synchronous and returns an error message, or null on success
     */
    fun downloadFirmwareToFile(file: File, fromAddress: String): String? {
        try {
            // -- setup a network connection:
            val url = URL(fromAddress)
            // Any IOException, FileNotFoundException included, is turned into its string form;
            // other exceptions propagate to the caller.
            val connection = url.openConnection()

            // use closes both streams even when copyTo throws, and the output stream overwrites
            // any existing content of the file.
            DataInputStream(connection.getInputStream()).use { inputStream ->
                // -- write the received data to the file
                DataOutputStream(FileOutputStream(file)).use { outStream ->
                    inputStream.copyTo(outStream)
                    outStream.flush()
                }
            }

        } catch (e: FileNotFoundException) {
            return e.toString()
        } catch (e: IOException) {
            return e.toString()
        }

        return null
    }

    /**
     * _parseAvailableZipFiles
     * -- helper function to parse the HTML response
     */
    private fun _parseAvailableZipFiles(html: String): ArrayList<String> {
        val availableZipFiles = ArrayList<String>()

        val htmlUrlPrefix = "<a href=\""
        // Starting at -1 makes the first search begin at index 0, and each later search starts one
        // past the previous match.
        var potentialZipFilenameIndex = -1
        do {
            // The prefix search ignores case, so upper-case links are found too; the loop ends
            // when no further prefix exists.
            potentialZipFilenameIndex = html.indexOf(htmlUrlPrefix, potentialZipFilenameIndex + 1, true)
            if(potentialZipFilenameIndex != -1) {
                // The filename runs from just after the opening quote to the next quote, so <a
                // href="2.1.0-3ch.zip"> gives 2.1.0-3ch.zip; a link with no closing quote is
                // skipped.
                val endOfPotentialZipFilename = html.indexOf("\"", htmlUrlPrefix.length + potentialZipFilenameIndex, true)
                if (endOfPotentialZipFilename != -1) {
                    val filename = html.substring(htmlUrlPrefix.length + potentialZipFilenameIndex, endOfPotentialZipFilename)

                    Log.d("FirmwareUpdate", filename)

                    // Only link targets containing one of the two suffixes are kept, in the order
                    // they appear in the HTML.
                    if (filename.contains(this.suffix1CH)) {
                        availableZipFiles.add(filename)
                    }
                    else if (filename.contains(this.suffix3CH)) {
                        availableZipFiles.add(filename)
                    }
                }
            }

        } while(potentialZipFilenameIndex != -1)

        return availableZipFiles
    }
}
