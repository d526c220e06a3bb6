package com.norbefen.pro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (README): starts the stand-in servers, launches MainActivity as
 * Android does, prints what the main screen holds and saves a screenshot. Not a test; the suite
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Reading StandIn.base first makes it ready before MainActivity sends its first request.
        println("stand-in: ${StandIn.base}")
        val activity = startMain()
        // Getting the token takes a round trip to the server, so this wait is given a longer
        // limit.
        waitFor(30) { Config.token_id != defaultID }
        // Each tab must have reloaded with the token in its URL before its address is printed.
        waitFor { tabList.all { tabUrl(it.title) == Config.getTabUrl(it.title) } }
        println("token id: ${Config.token_id}")
        tabList.forEach { tab ->
            val shown = if (Browser.mapWebView[tab.title]?.visibility == View.VISIBLE) "  (shown)" else ""
            println("tab ${tab.title}: ${tabUrl(tab.title)}$shown")
        }
        println("top bar: ${activity.findViewById<TextView>(R.id.topBar)?.text}")

        val root = activity.window.decorView
        // The bitmap matches the decor view, which native graphics mode draws with real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot", "target/start.png"))
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
