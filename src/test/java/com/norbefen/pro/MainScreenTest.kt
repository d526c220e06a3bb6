/*
 * Robolectric tests of the main screen and of the bridge that pages use. Each test starts
 * MainActivity through startMain and uses waitFor, because tab loads finish asynchronously. The
 * tests then drive the tab bar, the shadowed WebView clients or a WebAppInterface. They check the
 * URLs tabUrl reports, the error page, DownloadManager's queue and the system UI flags. Tests that
 * assert token-bearing URLs first set the token with Config.setID.
 */
package com.norbefen.pro

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * True only when the tab's WebView exists and is visible; an unknown title throws through the
     * !!.
     */
    private fun visible(title: String) = Browser.mapWebView[title]!!.visibility == View.VISIBLE

    @Test
    fun startLoadsEveryTabAndATapSwitchesTabs() {
        val activity = startMain()
        // Every tab showing its Config URL means onCreate's loads are done.
        waitFor { tabList.all { tabUrl(it.title) == Config.getTabUrl(it.title) } }
        assertEquals("https://media-app.example/app/pro_home/0", tabUrl("Home"))
        assertTrue(visible("Home") && !visible("File"))

        // tabMap gives the tab's index, which is also its label's position in the bar, so this
        // click reaches showTab for File.
        activity.findViewById<LinearLayout>(R.id.tabBar)!!.getChildAt(tabMap.getValue("File")).performClick()
        assertTrue(visible("File") && !visible("Home"))

        val bar = activity.findViewById<ProgressBar>(R.id.webLoadBar)!!
        val home = Browser.mapWebView["Home"]!!
        // Below 100 the load bar shows with that value. At 100 it is hidden but still laid out:
        // INVISIBLE, not GONE.
        shadowOf(home).webChromeClient.onProgressChanged(home, 40)
        assertEquals(View.VISIBLE to 40, bar.visibility to bar.progress)
        shadowOf(home).webChromeClient.onProgressChanged(home, 100)
        assertEquals(View.INVISIBLE, bar.visibility)
    }

    @Test
    fun offlineTabsShowTheErrorPageAndReloadWhenTheNetworkComesBack() {
        val cm = org.robolectric.RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        // The network is marked inactive before the activity starts, so Home's first load shows
        // errorHTML instead of a URL.
        shadowOf(cm).setDefaultNetworkActive(false)
        startMain()
        waitFor { shadowOf(Browser.mapWebView["Home"]).lastLoadData?.data == errorHTML }
        assertNull(tabUrl("Home"))

        shadowOf(cm).setDefaultNetworkActive(true)
        // Plays the system's part: every registered callback, NetworkMonitor's among them, hears
        // that the network is back.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // The reconnect handler reloads only the shown tab, so Home gets its URL while Message
        // still has none.
        waitFor { tabUrl("Home") == Config.getTabUrl("Home") }
        assertNull("only the visible tab reloads", tabUrl("Message"))

        // An HTTP error shows the error page only for the page being loaded, not for a resource.
        val home = Browser.mapWebView["Home"]!!
        val client = shadowOf(home).webViewClient
        val offlinePage = shadowOf(home).lastLoadData
        // A failed stylesheet leaves lastLoadData untouched, so the very same object is still
        // there.
        client.onReceivedHttpError(home, request("https://media-app.example/x.css"), WebResourceResponse("text/html", "UTF-8", 404, "Not found", null, null))
        assertSame(offlinePage, shadowOf(home).lastLoadData)
        // Starting the page load first makes the next error concern the URL being loaded.
        client.onPageStarted(home, Config.getTabUrl("Home"), null)
        client.onReceivedHttpError(home, request(Config.getTabUrl("Home")), WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null))
        assertNotSame(offlinePage, shadowOf(home).lastLoadData)
        assertEquals(errorHTML, shadowOf(home).lastLoadData?.data)
    }

    /**
     * A minimal WebResourceRequest. mainFrame defaults to true; false marks a sub-resource such as
     * an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun signingInAndOutReloadsTheAccountTab() {
        val activity = startMain()
        // Set directly so the expected URLs can end in a known token.
        Config.setID(id_tokenID, "tok9")
        val bridge = WebAppInterface(activity)
        // After login as user 42, the Account tab carries both the user and the token, while Home
        // carries only the token.
        bridge.afterLogin("42")
        waitFor { tabUrl("Account") == "https://media-app.example/app/account/42/tok9" }
        assertEquals("https://media-app.example/app/pro_home/tok9", tabUrl("Home"))
        // Sign-out switches Account to the sign-in page, still with the token.
        bridge.SignOut()
        waitFor { tabUrl("Account") == "https://media-app.example/app/pro_signin/tok9" }
        // The part before # becomes the user id: 7#abc gives 7.
        bridge.afterSignin("7#abc")
        assertEquals("7", Config.user_id)
    }

    @Test
    fun aLinkOpensTheDetailPageWhichTheBridgeCloses() {
        val activity = startMain()
        Config.setID(id_tokenID, "tok9")
        // A site-relative path. The detail page loads the site address, then this path, then the
        // token, as asserted below.
        WebAppInterface(activity).openFirstLink("/app/announce/5")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FirstPageActivity::class.java.name, intent.component?.className)

        // Recreated, as on rotation, the page loads the same address.
        val page = Robolectric.buildActivity(FirstPageActivity::class.java, intent).setup().recreate().get()
        // recreate destroys the activity and rebuilds it from the same intent, so the rebuilt page
        // must reach the same address.
        val webView = page.findViewById<WebView>(R.id.webViewFristPage)!!
        assertEquals("https://media-app.example/app/announce/5/tok9", shadowOf(webView).lastLoadedUrl)

        // A failed load of the detail page shows the error page; a failed image on it does not.
        val offline = object : android.webkit.WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A sub-resource error (mainFrame false) leaves no loaded data; the same error for the
        // main frame loads errorHTML.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://media-app.example/a.png", false), offline)
        assertNull(shadowOf(webView).lastLoadData)
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://media-app.example/"), offline)
        assertEquals(errorHTML, shadowOf(webView).lastLoadData?.data)

        // Closing through the bridge finishes the detail activity.
        WebAppInterface(page).closeAnnounceDetailPage()
        assertTrue(page.isFinishing)
    }

    @Test
    fun downloadsGoThroughDownloadManager() {
        val activity = startMain()
        val bridge = WebAppInterface(activity)
        bridge.downloadImageFile("https://media-app.example/a.png", "a.png")
        bridge.downloadFile("https://media-app.example/b.pdf", "b.pdf", "application/pdf")
        // With a null filename this request is not queued, so only two reach DownloadManager.
        bridge.downloadFile("https://media-app.example/c.pdf", null, "application/pdf")
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(2, shadowOf(dm).requestCount)
        val image = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals("https://media-app.example/a.png" to "a.png", image.uri.toString() to image.title)
        val file = shadowOf(shadowOf(dm).getRequest(1))
        assertEquals("b.pdf" to "application/pdf", file.title to file.mimeType)
        // The destination is a file in the public Downloads folder named after the file.
        assertTrue(file.destination.toString().endsWith("b.pdf"))
    }

    @Test
    fun theBridgeVibratesAndATapBesideTheTabsShowsTheNavigationBar() {
        val activity = startMain()
        WebAppInterface(activity).touchVibrate()
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The bridge's vibration lasts 400 ms.
        assertEquals(400L, shadowOf(vibrator).milliseconds)

        // Both flags are set so the check can show that only HIDE_NAVIGATION is cleared.
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Tapping the fragment's view must clear the hide-navigation flag, as showSystemNavBar
        // does, and leave FULLSCREEN.
        TabViewFragment.current!!.view!!.performClick()
        @Suppress("DEPRECATION")
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.window.decorView.systemUiVisibility)
    }
}
