// Stand-in for Firebase Storage's download host, which can't be had here: a small HTTP server on
// localhost, at the port that the system property "storage.port" names. It answers
// GET /v0/b/<bucket>/o/<url-encoded path> (the path of a Storage download URL) with the file
// <storage.root>/<bucket>/<path>, and 404 for a missing one. The app's data holds such URLs, which
// ExoPlayer and Glide fetch from here and FirebaseStorage.getReferenceFromUrl maps to the same file.
package com.google.firebase.storage

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object DownloadServer {

    /** Starts the server, once a process: each Robolectric sandbox has its own copy of this object. */
    @JvmStatic
    fun start() {
        if (System.getProperty("storage.server") != null) return
        val port = System.getProperty("storage.port")?.toInt() ?: throw IllegalStateException("storage.port is not set")
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/v0/b/") { exchange ->
            val file = downloadPath(exchange.requestURI.rawPath)?.let { File(System.getProperty("storage.root"), it) }
            if (exchange.requestMethod == "GET" && file?.isFile == true) {
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        // A thread a request: a player that stops reading holds only its own.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        System.setProperty("storage.server", "http://localhost:$port")
    }
}
