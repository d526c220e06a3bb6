/*
 * Shows one page of the app's site full screen in a WebView kept in a static field, so an instance
 * created before the last one is destroyed reuses that WebView instead of making a new one.
 * onCreate colours the bars, sets up and loads the WebView, and installs a client that sends
 * outside links to the browser and calls the page's clickPlayBtn script whenever a page finishes
 * loading. It then moves the view into this activity. onDestroy frees the WebView only on the
 * instance that is still current. onResume records this screen in Config.viewToBeClosed, and the
 * other methods close or open screens with fixed animations.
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

class FirstComPageActivity : AppCompatActivity() {

    companion object {
        /**
         * Holds the newest created instance and is cleared only by that same instance in
         * onDestroy.
         */
        var instance: FirstComPageActivity? = null
        private var webviewFirstComPage: WebView? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        instance = this

        supportActionBar?.hide()

        // The getColor overload that takes a theme exists from API 23, so older versions use the
        // one-argument form, and below API 21 the bars keep their default colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = resources.getColor(R.color.communityPrimary, theme)
            window.navigationBarColor = resources.getColor(R.color.communityPrimary, theme)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.communityPrimary)
            window.navigationBarColor = resources.getColor(R.color.communityPrimary)
        }

        
	// A new WebView is built only when the field is null; an existing one is set up and reloaded
	// again below.
	if (webviewFirstComPage == null)
        webviewFirstComPage = WebView(instance!!)

        webviewFirstComPage?.settings?.javaScriptEnabled = true	// disabled by default.
        webviewFirstComPage?.settings?.allowFileAccessFromFileURLs = true
        webviewFirstComPage?.settings?.allowUniversalAccessFromFileURLs = true

        // Page scripts reach the WebAppInterface methods through the global name Android.
        webviewFirstComPage?.addJavascriptInterface(WebAppInterface(this), "Android")

        // The address is the site base followed by this page's link; loading starts before the
        // client below is installed.
        webviewFirstComPage?.loadUrl(Config.NavURL.base + Config.firstComPageLink)

	    webviewFirstComPage?.webViewClient = object : WebViewClient() {

            // Links outside the app's own site are opened in the external browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // A URL without a host counts as outside and goes to the browser; with a base host
                // of a.b, hosts a.b and x.a.b stay in the WebView, while xa.b fails the
                // dot-prefixed suffix test and leaves.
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

            // Runs after every load, including in-site navigations, and calls the page's
            // clickPlayBtn function through a javascript: URL.
            override fun onPageFinished(view: WebView, url: String) {
                webviewFirstComPage?.loadUrl("javascript:clickPlayBtn()")
            }
        }
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        webviewFirstComPage?.layoutParams = params
        // A kept WebView may still be on the screen of an instance not yet destroyed: it leaves it first.
        (webviewFirstComPage?.parent as? ViewGroup)?.removeView(webviewFirstComPage)
        setContentView(webviewFirstComPage)

    }

    // The kept WebView goes with the activity it was made for, so the next one makes its own.
    override fun onDestroy() {
        // An older instance destroyed after a newer one took over the field leaves the shared
        // WebView alone.
        if (instance == this) {
            webviewFirstComPage?.destroy()
            webviewFirstComPage = null
            instance = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Each time this screen comes to the front it becomes the one recorded for closing.
        Config.viewToBeClosed = ActiveView.firstComPage
    }
    fun closeView() {
        finish()
        // Must follow finish so that this pair of animations applies to the closing transition.
        overridePendingTransition(
            R.anim.l2r,
            R.anim.r2l
        )
    }

    fun setEnterAnimations() {
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.exit)
    }

    fun setExitAnimations() {
        overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit)
    }

    /**
     * The next screen is started first, and the enter animation pair then applies to that
     * transition.
     */
    public fun openSecondComPageActivity() {
        startActivity(Intent(this, SecondComPageActivity::class.java))
        setEnterAnimations()
    }

}
