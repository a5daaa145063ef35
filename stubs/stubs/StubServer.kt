/*
 * Stand-in for the firmware server and the data server, which this machine cannot reach: one small
 * local HTTP server. GET /firmware/ lists the files of a folder as an HTML page of <a href> links,
 * GET /firmware/NAME serves that file, and each POST to /upload (the ECG values) is kept in
 * `received` and printed. Other paths answer 404.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(private val firmwareFolder: File, port: Int = 0) {
    val received = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val address get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/firmware/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/firmware/")
            val file = File(firmwareFolder, name)
            when {
                name.isEmpty() -> _answer(exchange, 200, (firmwareFolder.list() ?: arrayOf()).sorted()
                    .joinToString("", "<html><body>", "</body></html>") { "<a href=\"$it\">$it</a><br>" }.toByteArray())
                file.isFile -> _answer(exchange, 200, file.readBytes())
                else -> _answer(exchange, 404, ByteArray(0))
            }
        }
        server.createContext("/upload") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            if ("POST" != exchange.requestMethod) {
                _answer(exchange, 405, ByteArray(0))
                return@createContext
            }
            received.add(body)
            println("upload received: $body")
            _answer(exchange, 200, ByteArray(0))
        }
        server.start()
    }

    private fun _answer(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)
}

/** Arguments: the port (8080) and the firmware folder (the working folder). */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrElse(1) { "." }), args.getOrElse(0) { "8080" }.toInt())
    println("Serving ${server.address}/firmware/ and ${server.address}/upload")
}
