package com.norbefen.pro

import android.app.Activity
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

open class WebErrorHandler(private val context: Activity, private val title: String) :
    WebViewClient() {

    var loadingURL: String? = null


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
        if(loadingURL==url && url!="https://app.example/favicon.ico") {
            view?.loadData(errorHTML, "text/html", "UTF-8")
        }
    }




    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only the page itself is replaced by the error page, not when one of its resources fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request?.isForMainFrame == true) {
            // Get error details
            val errorCode = error?.errorCode ?: -1
            val description = error?.description

            // Handle the error based on its type
            handleErrors(view, errorCode, description.toString())
        }
        super.onReceivedError(view, request, error)
    }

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val statusCode: Int = errorResponse?.statusCode ?: -1
            handleHTTPerrors(view, statusCode,request?.url.toString() )
        }
        super.onReceivedHttpError(view, request, errorResponse)

    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        Log.d("WebView_SSL_ERR", error.toString())
        handleErrors(view, ERROR_FAILED_SSL_HANDSHAKE,"SSL Error")
        super.onReceivedSslError(view, handler, error)

    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        Log.d("**** RES", "${url}")

    }

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?
    ) {
        super.onSafeBrowsingHit(view, request, threatType, callback)
        Log.d("**** UNSAFE", "${request} - Threat Type: ${threatType}")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if(url != null && url.startsWith("https://")) {
            Log.d("==== onPageStarted", url)
            loadingURL = url
        }
        super.onPageStarted(view, url, favicon)
    }

}
