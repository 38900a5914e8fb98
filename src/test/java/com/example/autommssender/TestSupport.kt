/*
 * Shared test helpers: a throwaway local HTTP server, shortcuts for starting the activity and
 * clicking views or dialog buttons, and polling that lets background work post its results to the
 * main looper.
 */
package com.example.autommssender

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** An HTTP server on 127.0.0.1 for the tests: serves the given paths' bytes, and 404 for others. */
class TestServer(private val files: Map<String, ByteArray>) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, which is read back into url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path.removePrefix("/")]
            // A length of -1 sends the headers with no body, which is how the 404 answer goes out.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            // Closing the exchange ends the response.
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"
    override fun close() = server.stop(0)
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the IO coroutines have posted what [done] waits for. */
fun waitUntil(done: () -> Boolean) {
    // A ten-second deadline, after which the check fails with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping gives background threads time to run, and idle() then runs what they posted to
        // the main looper.
        Thread.sleep(20)
        idle()
    }
}

fun click(dialog: AlertDialog, which: Int) {
    dialog.getButton(which).performClick()
    // Idling after the click runs the work the button's listener queued on the main looper.
    idle()
}

fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()

fun MainActivity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

/** Loads the list at [url] through btnLoadFromUrl, as a user would, and waits for the status. */
fun MainActivity.loadFromUrl(url: String) {
    findViewById<TextView>(R.id.etDataUrl).text = url
    click(R.id.btnLoadFromUrl)
    // Stops on either outcome: the success status prefix, or a status containing the failure
    // marker.
    waitUntil { status().startsWith("총") || status().contains("실패") }
}

/** Waits for the latest dialog to have [title], and returns it. */
fun waitForDialog(title: String): AlertDialog {
    // While no dialog exists, the check is false rather than throwing.
    waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title } == true }
    return ShadowAlertDialog.getLatestAlertDialog()
}
