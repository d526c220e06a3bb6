/*
 * Manages one WebView per tab title inside the activity's containerView, and tracks each one and
 * its Browser in shared maps keyed by that title. Building a Browser runs create, which configures
 * the WebView, adds it hidden, calls loadBaseUrl and then initWebHandler. initWebHandler installs
 * a chrome client for permissions, progress, the video poster and SSL console logging. It also
 * installs a WebErrorHandler subclass that routes every navigation back through the same WebView,
 * showing errorHTML when offline, and then loads the tab URL. Callers switch tabs with show and
 * hide and release the WebView with close.
 */
package com.norbefen.pro

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.lang.reflect.Method

/**
 * Construction alone creates, attaches and starts loading the WebView, so the activity must
 * already have inflated containerView.
 */
class Browser(private val context:Activity, private val title:String) : AutoCloseable
{
    companion object {
        /**
         * Both maps keep insertion order and are shared by every Browser; close sets a title's
         * entries to null rather than removing them, so the keys stay.
         */
        val mapWebView = LinkedHashMap<String, WebView?>()
        val mapBrowser = LinkedHashMap<String, Browser?>()
    }

    // Looked up from the WebView's root view in initWebHandler and left null if that lookup fails,
    // in which case progress updates are ignored.
    var       progressBar : ProgressBar?  = null
    var       webView     : WebView?      = null
    // Read again from Config on each access rather than stored, so it always reflects the current
    // tab mapping.
    private   val url                     : String
            get()                               = Config.getTabUrl(title)

    init {
        create()
    }

    // Registers this Browser before building the view, and keeps the WebView GONE until show is
    // called so that a new tab does not cover the visible one.
    fun create() : View? {
        mapBrowser[title] = this
        Log.i("==== Web Tab", title)
        val root = context.findViewById<RelativeLayout>(R.id.containerView) as ViewGroup

        webView     = WebView(context)
        webView!!.id = R.id.Browser
        webView!!.settings.javaScriptEnabled            = true
        webView!!.settings.setSupportZoom(false)
        webView!!.settings.builtInZoomControls = false
        webView!!.settings.loadWithOverviewMode = true
        webView!!.settings.useWideViewPort = true
        webView!!.scrollBarStyle = ViewGroup.SCROLLBARS_INSIDE_OVERLAY
        webView!!.setBackgroundColor(Color.WHITE)

        webView!!.visibility = View.GONE

        val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        webView!!.layoutParams = params

        // addJS receives the WebView before it is attached and before any page is requested.
        if (MainActivity.current != null && webView != null) {
            MainActivity.current?.addJS(webView!!)
        }

        Log.d("==== createWebView", this.title)
        mapWebView[this.title] = this.webView

        root.addView(webView)

        // The error page, when offline, comes from here; the tab URL itself is loaded by
        // initWebHandler through loadPage.
        this.loadBaseUrl()
        this.initWebHandler()

        return webView
    }

    fun loadBaseUrl() {
        if (isInternetAvailable(this.context)) {
            // The thread is never started; initWebHandler loads the tab URL
            Thread {
                webView?.loadUrl(Config.getTabUrl(this.title))
            }
        } else {
            webView?.loadData(errorHTML, "text/html", "UTF-8")
        }
    }

    fun reload(url:String) {

        var cURL:String = webView?.url ?: "--no-url--"
        if (!cURL.startsWith("https://")) {

            cURL = url
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // webViewClient can only be read from API 26, and the cast relies on
                // initWebHandler having installed a WebErrorHandler.
                cURL = (this.webView?.webViewClient as WebErrorHandler).loadingURL ?: webView?.url ?: "--no-url--"
                if (!cURL.startsWith("https://")) {
                    cURL = url
                }
            }
            Log.d("==== reload URL", cURL)
            this.webView?.loadUrl(cURL)
        }
    }

    // Records url as the handler's loadingURL first, so reload can retry it later even when the
    // load itself is replaced by errorHTML.
    fun loadPage(url : String?) {
        Log.d("==== loadPage", url ?: "--no-url--")

        // WebViewCompat reads the client on versions where the platform getter is missing; below O
        // without that feature, loadingURL is not updated.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
            if (this.webView != null) {
                val webViewClient : WebErrorHandler = WebViewCompat.getWebViewClient(this.webView!!) as WebErrorHandler
                webViewClient.loadingURL = url
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (this.webView?.webViewClient as WebErrorHandler).loadingURL = url
            }
        }

        // A null url shows errorHTML just as lost connectivity does.
        if (url != null && isInternetAvailable(this.context)) {
            this.webView?.settings?.javaScriptEnabled = true
            this.webView?.settings?.javaScriptCanOpenWindowsAutomatically = false
            this.webView?.settings?.mediaPlaybackRequiresUserGesture = true

            try {
                    // The background thread only logs; loadUrl itself runs through post on the
                    // WebView's own thread.
                    val thread = Thread {
                        Log.d("==== loadPage2", url)
                        webView?.post {
                                    webView?.loadUrl(url)
                        }
                    }
                    thread.start()
            } catch(ex : Exception) {
                Log.w("==== loadUrl", ex.message ?: "-exception-")
            }
        } else {
            this.webView?.loadData(errorHTML, "text/html", "UTF-8")
        }
    }

    // The clients must be installed before loadPage, because loadPage casts the current client to
    // WebErrorHandler.
    private fun initWebHandler() {

        if (this.webView == null) {
            Log.e("====onViewCreated", "Error: Could not find webView")
            return
        }

        val parentView = webView?.rootView
        if (parentView == null) {
            Log.e("====onViewCreated", "Error: Could not find parentView")
        } else {
        progressBar = parentView.findViewById(R.id.webLoadBar)

        // Every site permission request, such as for the camera or microphone, is denied.
        webView!!.webChromeClient = object: WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request?.deny()
                } else {
                    try {
                        val deny: Method? = request?.javaClass?.getMethod("deny")
                        deny?.invoke(request)
                    } catch (ex: Exception) {
                        Log.e(
                            "WebChromeClient",
                            "Failed to deny permission request $ex"
                        )
                    }
                }
            }

            // For example, 40 makes an INVISIBLE bar VISIBLE and 100 hides it; a bar that is GONE
            // stays GONE.
            override fun onProgressChanged(view: WebView, progress: Int) {
                if (progressBar != null) {
                    progressBar!!.progress = progress
                    if (progress < 100 && progressBar!!.visibility == View.INVISIBLE) {
                        progressBar!!.visibility = View.VISIBLE
                    }
                    if (progress >= 100) {
                        progressBar!!.visibility = View.INVISIBLE
                    }
                }
            }

            // Decodes the ic_missing drawable from the current MainActivity's resources when the
            // default poster is null.
            override fun getDefaultVideoPoster(): Bitmap? {
                Log.d("getDefaultVideoPoster", "in")
                return if (super.getDefaultVideoPoster() == null) {
                    Log.d("getDefaultVideoPoster", "null")
                    BitmapFactory.decodeResource(MainActivity.current?.resources, R.drawable.ic_missing)
                } else {
                    Log.d("getDefaultVideoPoster", "super")
                    super.getDefaultVideoPoster()
                }
            }

            // Only messages containing SSL error are logged; all messages still go on to the
            // default handling.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage != null) {
                    if (consoleMessage.message() != null) {
                        if (consoleMessage.message().contains("SSL error")) {
                            Log.e("!!! ChromeSSLERR", "SSL Error: " + consoleMessage.message())
                        }
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }

        webView!!.webViewClient = object: WebErrorHandler(this.context, this.title) {

            // Returning true stops the WebView's own navigation, because this method already
            // starts the load or shows errorHTML itself.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                @Suppress("DEPRECATION")
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    TODO("VERSION.SDK_INT < LOLLIPOP")
                } else {
                    val strURL = request?.url.toString()
                    Log.d("====shldOvrdUrlLoad1", strURL)

                    // Saving the target here lets reload retry the page the user tapped even if
                    // errorHTML was shown instead.
                    loadingURL = strURL

                    try {
                        val ioConnected    = isInternetAvailable(this@Browser.context)
                        if (ioConnected) {
                            webView?.loadUrl(strURL)
                        }
                        else {
                            webView?.loadData(errorHTML, "text/html", "UTF-8")
                        }
                    }
                    catch (ex:Exception) {
                        Log.w("loaUrl1", ex.message ?: "-exception-")
                    }
                    return true
                }
            }

            // This older overload does the same routing but leaves loadingURL unchanged.
            @Suppress("deprecation")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {

                Log.d("====shldOvrdUrlLoad2", url)
                try {
                    val ioConnected    = isInternetAvailable(this@Browser.context)
                    if (ioConnected) {
                        webView?.loadUrl(url)
                    }
                    else  {
                        webView?.loadData(errorHTML, "text/html", "UTF-8")
                    }
                }
                catch (ex:Exception) {
                    Log.w("loaUrl1", ex.message ?: "-exception-")
                }
                return true
                }
        }
        }

        Log.d("==== onViewCreated", "loadPage: " + this.url)
        loadPage(this.url)
    }

    // Only changes visibility; hiding other tabs is up to the caller.
    fun show() {
        this.webView?.visibility = View.VISIBLE
    }

    fun hide() {
        this.webView?.visibility = View.GONE
    }

    // Detaches the view before destroying it. Nulling webView afterwards turns later show, hide
    // and load calls into no-ops through their safe calls.
    private fun removeWebView() {
        val viewParent = webView?.parent
        if (viewParent is ViewGroup) {
            viewParent.removeView(webView)
        }
        webView?.destroy()
        webView = null
        mapWebView[title] = null
        mapBrowser[title] = null
    }

    override fun close() {
        removeWebView()
    }
}
