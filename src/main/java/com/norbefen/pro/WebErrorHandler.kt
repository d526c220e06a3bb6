/*
 * Replaces a failed WebView page with a built-in offline page and offers a connectivity check.
 * WebErrorHandler is a WebViewClient whose callbacks route network, SSL and HTTP failures to
 * handleErrors or handleHTTPerrors, and both of these load errorHTML into the view. onPageStarted
 * records the https URL being loaded, so HTTP errors replace only that page and not its
 * sub-resources. The top-level values here are created when this file's class is first used, and
 * base64Logo needs MainActivity.current to be set by then.
 */
package com.norbefen.pro

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.http.SslError
import android.os.Build
import android.util.Base64
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream

/**
 * The page uses only inline CSS and no external resources, so it renders without any network.
 */
val errorHTML = """
    <html>
        <head>
            <style>
                body {
                    display: flex;
                    justify-content: center;
                    align-items: center;
                    height: 100vh;
                    margin: 0;
                    font-size: 2.2em;
                    text-align: center;
                  
                }
                .container {
                    display: flex;
                    flex-direction: column;
                    align-items: center;
                    text-align: left;
                    max-width: 700px;
                }
                h1 {
                    font-size: 1.5em;
                }
                h2 {
                    font-size: 1.2em;
                    margin-top: 2em;
                }
                p, ul {
                    font-size: 1em;
                    margin-top: 0.25em;
                    margin-bottom: 0.25em;
                }
                li {
                    margin-bottom: 0.5em;
                }
                .logo {
                    width: 200px; /* Adjust as needed */
                    height: auto;
                    margin-bottom: 5em; /* Space below the logo */
                }
            </style>
        </head>
        <body>
            <div class="container">
             
                <h1>Internet Unavailable</h1>
                <p>Internet connection is currently down.</p>
                <p>Please try again later.</p>
                <h2>Things you can try:</h2>
                <ul>
                    <li>Check your mobile coverage</li>
                    <li>Ensure that flight mode is turned off</li>
                    <li>Check your Wi-Fi connection</li>
                    <li>Try connecting to a different network</li>
                    <li>Restart your device</li>
                </ul>
            </div>
        </body>
    </html>
"""



/**
 * Evaluated once, when this file's top-level members are first accessed. If MainActivity.current
 * is null at that moment, the !! throws.
 */
private val base64Logo = getBase64StringFromDrawable(MainActivity.current!!,R.drawable.app_logo_white)

/**
 * Treats a network as available when it offers Wi-Fi, cellular or Ethernet transport, without
 * checking that it actually reaches the internet. Below Android M it falls back to
 * NetworkInfo.isConnected, whose deprecation the annotation silences.
 */
@Suppress("DEPRECATION")
fun isInternetAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Having no active network, or no capabilities for it, yields false.
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    } else {
        connectivityManager.activeNetworkInfo?.isConnected ?: false
    }
}


private fun getBase64StringFromDrawable(context: Context, drawableId: Int): String {
    val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        context.resources.getDrawable(drawableId, null)
    } else {
        @Suppress("DEPRECATION")
        context.resources.getDrawable(drawableId)
    }
    // The cast requires a bitmap resource. A vector or other drawable type throws
    // ClassCastException.
    val bitmap = (drawable as BitmapDrawable).bitmap
    val byteArrayOutputStream = ByteArrayOutputStream()
    // PNG is lossless, so the quality value 100 does not change the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
    val byteArray = byteArrayOutputStream.toByteArray()
    // Base64.DEFAULT inserts line breaks into the encoded text.
    return Base64.encodeToString(byteArray, Base64.DEFAULT )
}

open class WebErrorHandler(private val context: Activity, private val title: String) :
    WebViewClient() {

    /**
     * Set only in onPageStarted and only for https URLs. handleHTTPerrors compares against it to
     * tell the page itself from its resources.
     */
    var loadingURL: String? = null


    /**
     * Almost every code loads the offline page. ERROR_CONNECT leaves the current content in place
     * but is still logged, and code 0 returns before the log line.
     */
    protected fun handleErrors(view: WebView?, errorCode: Int, description: String) {
        when (errorCode) {
            // Unsafe Resource, Bad URL, Redirect Loop, Host Lookup
            ERROR_UNSAFE_RESOURCE,  ERROR_BAD_URL,  ERROR_REDIRECT_LOOP,  ERROR_HOST_LOOKUP ->  view?.loadData(errorHTML, "text/html", "UTF-8")

            // Too Many Requests, SSL Handshake, Timeout, IO, Proxy Authentication
            ERROR_TOO_MANY_REQUESTS,  ERROR_FAILED_SSL_HANDSHAKE,  ERROR_TIMEOUT,  ERROR_IO,  ERROR_PROXY_AUTHENTICATION ->  view?.loadData(errorHTML, "text/html", "UTF-8")

            // File Errors
            ERROR_FILE_NOT_FOUND,  ERROR_FILE ->  view?.loadData(errorHTML, "text/html", "UTF-8")

            // Connection Error
            ERROR_CONNECT ->{
            }

            // Authentication Error, Unsupported Authentication Scheme
            ERROR_AUTHENTICATION,  ERROR_UNSUPPORTED_AUTH_SCHEME ->  view?.loadData(errorHTML, "text/html", "UTF-8")
            // The WebViewClient error constants are all negative, so 0 matches none of them and is
            // treated as no error.
            0-> return
            else -> {
                // Default error handling
                view?.loadData(errorHTML, "text/html", "UTF-8")
            }
        }

        // Common Error Logging or Action:
        Log.w("WebView ERR", "Error code: $errorCode, Description: $description")
    }
    protected  fun handleHTTPerrors(view: WebView?, statusCode: Int, url: String) {
        // The message is used only in the log line below.
        val errorMessage = when (statusCode) {
            400 -> "Bad request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not found"
            500 -> "Internal server error"
            502 -> "Bad gateway"
            503 -> "Service unavailable"
            504 -> "Gateway timeout"
            else -> "Unknown HTTP error"
        }
        Log.d("WebView HTTP ERR", "Status Code: $statusCode : $errorMessage $loadingURL / $url")
        // Example: a 404 on the URL held in loadingURL replaces the page. A 404 on an image from
        // that page only logs, because its URL differs. The favicon address is excluded even when
        // it equals loadingURL.
        if(loadingURL==url && url!="https://app.example/favicon.ico") {
            view?.loadData(errorHTML, "text/html", "UTF-8")
        }
    }




    /**
     * Handles main-frame failures on M and later. A null error gives code -1, which is
     * ERROR_UNKNOWN, so it reaches the default branch and shows the offline page.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only the page itself is replaced by the error page, not when one of its resources fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request?.isForMainFrame == true) {
            // Get error details
            val errorCode = error?.errorCode ?: -1
            // Calling toString on a null description yields the text "null", which then appears in
            // the log.
            val description = error?.description

            // Handle the error based on its type
            handleErrors(view, errorCode, description.toString())
        }
        // For main-frame requests, the default implementation forwards to the older overload
        // below.
        super.onReceivedError(view, request, error)
    }

    /**
     * Acts only below M. The super call above also reaches this method on newer versions, so
     * without this guard a failure would be handled twice.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {

        // Handle legacy versions below Android M (API 23)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Log the error details
            Log.w("WebView ERR2", "Error code: $errorCode, Description: $description, Failing URL: $failingUrl")
            // Handle the error based on its type
            handleErrors(view, errorCode, description?:"")
        }

        super.onReceivedError(view, errorCode, description, failingUrl)
    }


    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // A null response gives -1, which maps to "Unknown HTTP error". A null request gives the
        // URL "null", which never equals loadingURL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val statusCode: Int = errorResponse?.statusCode ?: -1
            handleHTTPerrors(view, statusCode,request?.url.toString() )
        }
        super.onReceivedHttpError(view, request, errorResponse)

    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        Log.d("WebView_SSL_ERR", error.toString())
        // Every SSL error shows the offline page first. Then super runs, and its default
        // implementation cancels the load.
        handleErrors(view, ERROR_FAILED_SSL_HANDSHAKE,"SSL Error")
        super.onReceivedSslError(view, handler, error)

    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        // Logs every resource URL the page requests.
        Log.d("**** RES", "${url}")

    }

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?
    ) {
        // Leaves the response to a safe browsing threat to the default handling and only adds a
        // log line.
        super.onSafeBrowsingHit(view, request, threatType, callback)
        Log.d("**** UNSAFE", "${request} - Threat Type: ${threatType}")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Only https URLs update loadingURL, so an http page or the data URL from loadData leaves
        // the earlier value in place.
        if(url != null && url.startsWith("https://")) {
            Log.d("==== onPageStarted", url)
            loadingURL = url
        }
        super.onPageStarted(view, url, favicon)
    }

}
