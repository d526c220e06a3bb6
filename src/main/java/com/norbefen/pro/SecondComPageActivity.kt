/*
 * Shows a second page of the app's site full screen in a WebView kept in a static field, with
 * pinch zoom enabled. onCreate colours the bars, sets up and loads the WebView, and installs a
 * client that sends outside links to the browser. It then moves the view into this activity. An
 * instance created before the previous one is destroyed reuses the same WebView, and onDestroy
 * frees it only on the instance that is still current. onResume records this screen in
 * Config.viewToBeClosed, and the other methods open FirstPageActivity or close with fixed
 * animations.
 */
package com.norbefen.pro

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

class SecondComPageActivity : AppCompatActivity() {

    companion object {
        /**
         * Holds the newest created instance and is cleared only by that instance in onDestroy.
         */
        var instance: SecondComPageActivity? = null
        private var webviewSecondComPage: WebView? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        instance = this

        supportActionBar?.hide()

        // The theme-taking getColor exists from API 23, and below API 21 the bar colours are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = resources.getColor(R.color.communityPrimary, theme)
            window.navigationBarColor = resources.getColor(R.color.communityPrimary, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.communityPrimary)
            window.navigationBarColor = resources.getColor(R.color.communityPrimary)
        }

        
	// An existing WebView is reused and set up and loaded again rather than replaced.
	if (webviewSecondComPage == null)
        webviewSecondComPage = WebView(instance!!)

        webviewSecondComPage?.settings?.javaScriptEnabled = true	// disabled by default.
        webviewSecondComPage?.settings?.allowFileAccessFromFileURLs = true
        webviewSecondComPage?.settings?.allowUniversalAccessFromFileURLs = true
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webviewSecondComPage?.settings?.setSupportZoom(true)
        webviewSecondComPage?.settings?.builtInZoomControls = true
        webviewSecondComPage?.settings?.displayZoomControls = false

        webviewSecondComPage?.addJavascriptInterface(WebAppInterface(this), "Android")

        // The address is the site base followed by the second page's link.
        webviewSecondComPage?.loadUrl(Config.NavURL.base + Config.secondComPageLink)

	    webviewSecondComPage?.webViewClient = object : WebViewClient() {

            // Links outside the app's own site are opened in the external browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // A URL without a host goes to the browser; the host must equal the base host or
                // end with a dot plus it, so for base a.b, x.a.b stays in the WebView but xa.b
                // leaves.
                val host = Uri.parse(url).host
                val site = Uri.parse(Config.NavURL.base).host
                val isOwnSite = host != null &&
                    (host.equals(site, ignoreCase = true) || host.endsWith(".$site", ignoreCase = true))
                if (! isOwnSite) {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                    return true
                } else
                    return false
            }

            // Nothing is run when a page finishes on this screen.
            override fun onPageFinished(view: WebView, url: String) {
            }
        }

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        webviewSecondComPage?.layoutParams = params
        // A kept WebView may still be on the screen of an instance not yet destroyed: it leaves it first.
        (webviewSecondComPage?.parent as? ViewGroup)?.removeView(webviewSecondComPage)
        setContentView(webviewSecondComPage)
    }

    // The kept WebView goes with the activity it was made for, so the next one makes its own.
    override fun onDestroy() {
        // Only the current instance frees the shared WebView, so destroying an older instance
        // doesn't take it from a newer one.
        if (instance == this) {
            webviewSecondComPage?.destroy()
            webviewSecondComPage = null
            instance = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Config.viewToBeClosed = ActiveView.secondComPage
    }

    public fun setEnterAnimations() {
        overridePendingTransition(R.anim.enter, R.anim.exit)
    }

    public fun setExitAnimations() {
        overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit)
    }

    /**
     * Opens FirstPageActivity, not FirstComPageActivity, and then applies the enter animations.
     */
    public fun openFirstPageActivity() {
        startActivity(Intent(this, FirstPageActivity::class.java))
        setEnterAnimations()
    }

    fun closeView() {
        finish()
        // Called after finish so the pair applies to this closing transition.
        overridePendingTransition(R.anim.l2r, R.anim.r2l)
    }
}
