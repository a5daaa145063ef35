/*
 * Sends HTTP GET and POST requests with HttpURLConnection inside GlobalScope coroutines and
 * reports the outcome through callbacks. Because no dispatcher is given, the callbacks run on a
 * background coroutine thread, not the main thread. A GET passes the response body, or null on
 * failure, and a POST passes a success flag.
 */
package com.example.myapplication.network

import android.util.Log
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

class HttpHelper {
    companion object{
        fun sendGetRequest(url: String, callback: (String?) -> Unit) {
            val tag = "Zive"

            GlobalScope.launch {
                // URL(url) is outside the try, so a malformed URL ends the coroutine with an
                // exception and the callback never runs.
                val requestUrl = URL(url)
                var result: String? = null
                try {
                    val con: HttpURLConnection = requestUrl.openConnection() as HttpURLConnection

                    con.requestMethod = "GET"

                    println("URL : $url")
                    // Reading responseCode sends the request; on a 4xx or 5xx code, inputStream
                    // then throws, so the callback gets null.
                    println("Response Code : ${con.responseCode}")


                    (BufferedReader(InputStreamReader(con.inputStream))).use { reader ->
                        val response = StringBuffer()
                        var inputLine: String?
                        while (reader.readLine().also { inputLine = it } != null) {
                            response.append(inputLine)
                        }
                        reader.close()

                        result = response.toString()
                    }
                } catch (e: ConnectException) {
                    Log.e(tag, "CONNECT EXCEPTION")
                } catch (e: java.lang.Exception) {
                    Log.e(tag, "EXCEPTION")
                }
                // Called once, outside the try, so an exception thrown by the callback is not
                // caught and answered with a second call.
                callback(result)
            }
        }
        fun sendPostRequest(url : String, param : String,callback: (Boolean) -> Unit) {
            GlobalScope.launch {
                // postRequest blocks while it connects and writes, which is why it runs inside the
                // launched coroutine.
                postRequest(url, param, callback)
            }
        }

        /** POSTs param as a JSON body; the callback gets true on a 2xx answer. */
        fun postRequest(url: String, param: String, callback: (Boolean) -> Unit) {
            val isSent = try {
                val con = URL(url).openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(param.toByteArray()) }
                // A 404 returns false without throwing; 201 or 204 returns true.
                con.responseCode in 200..299
            } catch (e: java.lang.Exception) {
                Log.e("HttpHelper", "POST to $url failed: $e")
                // Any failure, including a refused connection, yields false, so the callback still
                // runs once.
                false
            }
            callback(isSent)
        }
    }
}
