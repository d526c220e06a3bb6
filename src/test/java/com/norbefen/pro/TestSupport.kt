package com.norbefen.pro

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds (background threads post to it), failing after seconds. */
fun waitFor(seconds: Int = 10, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!cond() && System.currentTimeMillis() < end) {
        // Without idling, results background threads post to the main looper never run.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Rechecks so a condition met on the last pass still succeeds.
    assertTrue("condition not met in $seconds s", cond())
}

/** Launches the app the way Android does: MainActivity through its whole start. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun tabUrl(title: String): String? = Browser.mapWebView[title]?.let { shadowOf(it).lastLoadedUrl }

/** The stand-in servers (stubs/server.py), started once on a free port; the app is pointed at them. */
object StandIn {
    val base: String by lazy {
        // Port 0 picks a free port; the socket closes at once so the server can bind it.
        val port = java.net.ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", "$port").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10_000
        // Connect attempts poll until the server listens, failing after ten seconds or if the
        // process exits.
        while (runCatching { java.net.Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end && process.isAlive) { "stand-in did not start" }
            Thread.sleep(50)
        }
        "http://127.0.0.1:$port".also {
            System.setProperty("norbefen.base", it)
            System.setProperty("norbefen.upload_prefix", it)
        }
    }
}
