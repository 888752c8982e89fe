/*
 * Each request runs on its own new thread and opens an HttpURLConnection to the URL after hosted
 * has rewritten it. The outcome is posted through a main-looper Handler, so delegates always run
 * on the UI thread and may touch views.
 */
package com.norvario.core.coordinators

import android.os.Handler
import android.os.Looper
import com.norvario.core.transactions.ReturnDelegate
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Sends the app's HTTP requests off the main thread and hands the reply to the delegate on the
 * main thread: its text to receive(), a failure or a status that is not 2xx to error().
 */
class ApiCoordinator {
    private val main = Handler(Looper.getMainLooper())

    fun GET(url: String, delegate: ReturnDelegate<String>) = request(url, null, delegate)

    fun POST(url: String, body: String, delegate: ReturnDelegate<String>) = request(url, body, delegate)

    private fun request(url: String, body: String?, delegate: ReturnDelegate<String>) = thread {
        try {
            val connection = URL(hosted(url)).openConnection() as HttpURLConnection
            // A body switches the request to POST and is written as UTF-8; without a body the
            // connection keeps its default GET.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val ok = connection.responseCode in 200..299
            // Errors are read from errorStream, which can be null. In either case a missing body
            // becomes empty text, so a 404 with no body still calls error.
            val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            main.post { if (ok) delegate.receive(text) else delegate.error(text) }
        } catch (e: Exception) {
            // Connection and read failures, such as an unknown host, reach error as the
            // exception's text.
            main.post { delegate.error(e.toString()) }
        }
    }

    companion object {
        /** The setting norvario.api.host, when given, takes the place of each request's scheme and host. */
        fun hosted(url: String): String =
            System.getProperty("norvario.api.host")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url
    }
}
