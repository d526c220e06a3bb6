/*
 * Hosts a full-screen WebView page and connects it to device features: picking images, videos or
 * files, uploading them, downloading files and opening the next screen. onCreate configures the
 * WebView, exposes a WebAppInterface to page scripts as "Android", and registers a NetworkMonitor
 * whose first callback reloads the page; onDestroy unregisters it. Each pick method starts a
 * chooser with a request code from 1 to 5. onActivityResult turns the returned URI into a file
 * path and uploads it through MediaManager while a shared progress dialog shows. It then passes
 * the JSON result back to the page by calling the JavaScript function that matches the code.
 */
package com.norbefen.pro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.cloudinary.android.MediaManager
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback

import org.cloudinary.json.JSONObject

class FirstPageActivity : AppCompatActivity() {
    /**
     * Path of the last picked image or video, set in onActivityResult for codes 1 to 4; code 5
     * keeps its path in a local value instead.
     */
    var filePath: String? = null
    /**
     * Fraction of the current upload that is done, from 0 to 1, written by every onProgress
     * callback.
     */
    var percent: Float? = null
    /**
     * Null until onCreate finds it in the layout; every use goes through ?., so calls made before
     * then do nothing.
     */
    var webView: WebView? = null
    /**
     * Created in onCreate and unregistered in onDestroy, so onDestroy relies on onCreate having
     * run.
     */
    private lateinit var networkMonitor: NetworkMonitor

    /**
     * Acts only when the WebView is not already showing an https page, for example after a failed
     * load. On API 26 and up it falls back to the URL that WebErrorHandler recorded as loading,
     * then to the WebView's own URL. Only an https candidate is loaded, so if none qualifies
     * nothing happens.
     */
    fun reload() {
        // A missing URL becomes "--no-url--", which fails the https checks like any other
        // non-https address.
        var cURL = webView?.url ?: "--no-url--"
        if (!cURL.startsWith("https://")) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                // The cast expects the client set in onCreate, which is a WebErrorHandler
                // subclass.
                var urltmp = ( webView?.webViewClient as WebErrorHandler).loadingURL
                if (urltmp == null) {
                    urltmp = webView?.url
                    if (urltmp == null) {
                        urltmp = "--no-url--"
                    }
                }
                // cURL is replaced only by an https address; otherwise it keeps its non-https
                // value and the check below skips the load.
                if( urltmp.startsWith("https://") ) {
                    cURL = urltmp
                }
            }
            if (cURL.startsWith("https://")) {
                Log.d("==== reload URL", cURL )
                webView?.loadUrl(cURL)
            }
        }
    }

    /**
     * Order matters: the instance and layout are set before the WebView is configured, and the
     * bridge, the clients and the network callback are all in place before the first loadUrl.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this@FirstPageActivity
        supportActionBar?.hide()
        setContentView(R.layout.activity_frist_page)
        webView = findViewById<WebView>(R.id.webViewFristPage)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.settings?.allowUniversalAccessFromFileURLs = false
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
        webView?.settings?.setSupportMultipleWindows(false)
        // Lets media on the page play without a user tap.
        webView?.settings?.mediaPlaybackRequiresUserGesture = false
        // Page scripts reach this WebAppInterface object through the global name Android.
        webView?.addJavascriptInterface(WebAppInterface(this), "Android")
        webView?.webChromeClient = object : WebChromeClient() {}
        // reload later casts this client back to WebErrorHandler to read loadingURL.
        webView?.webViewClient = object : WebErrorHandler(this, "FirstPage") {}

        this@FirstPageActivity.networkMonitor = NetworkMonitor(this)
        // The first lambda posts reload to the UI thread, because WebView calls must be made
        // there; the second lambda does nothing.
        this@FirstPageActivity.networkMonitor.registerNetworkCallback(
                { runOnUiThread { reload() } },
                { runOnUiThread {
                        // Do nothing, the page is reloaded when the network comes back
                    }
                }
            )

        // An "announce" link gets "/" + token_id in the URL only, so Config.firstPageLink keeps its
        // own value when the page is opened again or recreated.
        var link = Config.firstPageLink
        // For example, link "announce" with token_id "42" loads base + "announce/42".
        if ( link.contains("announce") ) {
            link = link + "/" + Config.token_id
        }

        // The final URL is NavURL.base followed directly by the link, with no separator added
        // here.
        webView?.loadUrl( Config.NavURL.base + link )
    }

    override fun onResume() {
        super.onResume()
        // Each time the screen comes back to the front, it marks itself in Config as the active
        // view.
        Config.viewToBeClosed = ActiveView.firstPage;
    }

    /**
     * The l2r/r2l transition is set right after finish(), which is when overridePendingTransition
     * applies to the closing screen.
     */
    fun closeView() {
        finish()
        overridePendingTransition(R.anim.l2r, R.anim.r2l)
    }

    override fun onDestroy() {
        // Stop the network callback
        this@FirstPageActivity.networkMonitor.unregisterNetworkCallback()
        super.onDestroy()
    }

    /**
     * Asks for read and write storage separately, each only if it is not yet granted, and uses the
     * same request code as the chooser that follows. The chooser starts right away and does not
     * wait for the answer.
     */
    protected fun askPermissions(permissionCode:Int?) {
        //Asking request Permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), permissionCode!!
            )
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionCode!!
            )
        }
    }

    /**
     * Queries the URI with no projection and reads the MediaStore DATA column from the first row.
     * If the query gives no cursor, the URI's own path is returned. This is used for codes 1 to 4,
     * whose ACTION_PICK results are content URIs.
     */
    private fun getRealPathFromUri(imageUri: Uri?, activity: Activity): String? {
        val contentResolver: ContentResolver = activity.contentResolver

        // Query gallery
        val cursor: Cursor? = contentResolver.query(imageUri!!, null, null, null, null)
        return if (cursor == null) {
            imageUri.path
        } else {
            // With no row, or no DATA column (getColumnIndex gives -1), the URI's own path is used too.
            val idx: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val path = if (cursor.moveToFirst() && idx != -1) cursor.getString(idx) else imageUri.path
            // The cursor is closed on this branch before returning; the null branch has nothing to
            // close.
            cursor.close()
            path
        }
    }

    /**
     * Codes 1, 2 and 3 all pick an image the same way; the code alone decides which upload preset
     * and which page function onActivityResult uses.
     */
    fun openImageGallery() {
        askPermissions(1)
        var intent = Intent()
        intent.type ="image/*"
        intent.action = Intent.ACTION_PICK
        startActivityForResult(intent,1)
    }

    fun openImageSquareGallery() {
        askPermissions(2)
        var intent = Intent()
        intent.type ="image/*"
        intent.action = Intent.ACTION_PICK
        startActivityForResult(intent,2)
    }

    fun openImageRectangleGallery() {
        askPermissions(3)
        var intent = Intent()
        intent.type ="image/*"
        intent.action = Intent.ACTION_PICK
        startActivityForResult(intent,3)
    }
    /**
     * Code 4 picks a video; its upload sets resource_type to auto instead of naming a preset.
     */
    fun openVideogallery() {
        askPermissions(4)
        var intent = Intent()
        intent.type ="video/*"
        intent.action = Intent.ACTION_PICK
        startActivityForResult(intent,4)
    }
    /**
     * Code 5 uses ACTION_GET_CONTENT with any MIME type, so its result may be a document URI that
     * needs getPathFromUri.
     */
    fun openFileGallery() {
        askPermissions(5)
        var intent = Intent()
        intent.type ="*/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(intent,5)
    }

    /**
     * A fresh dialog replaces the shared mProgressDialog on every result, including cancelled
     * ones, but it is shown only when a code matches with RESULT_OK. Each branch uploads the file,
     * moves the dialog with onProgress, and on success hands the result map to a page function as
     * JSON.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        mProgressDialog = ProgressDialog(this).apply {
            setMessage("Uploading File...")
        }
        mProgressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // The dialog can't be dismissed by the user; only onSuccess or onError closes it.
        mProgressDialog?.setCancelable(false)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            filePath = getRealPathFromUri(data?.data, this)
            mProgressDialog?.show()
            // The upload is unsigned and names a preset; the same callback shape repeats in every
            // branch below.
            MediaManager.get().upload(filePath).unsigned("your_image_upload_preset").callback(object : UploadCallback {
                override fun onStart(requestId: String) {
                }

                override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                    // Bytes sent over total bytes, as a float. For example, 300 of 1200 gives
                    // 0.25, and the dialog is set to 25.
                    percent = bytes / totalBytes.toFloat()
                    mProgressDialog?.setProgress((100 * percent!!).toInt())
                }

                override fun onSuccess(requestId: String, resultData: MutableMap<Any?, Any?>?) {
                    // The result map is cast to String keys so it can be built into a JSONObject.
                    val output = JSONObject(resultData as Map<String, Any?>?)
                    // Single quotes are escaped because the JSON sits inside a single-quoted
                    // JavaScript string; for example, it's becomes it\'s.
                    webView?.loadUrl("javascript:webjavascriptImageResultData('${output.toString().replace("'", "\\'")}')")
                    mProgressDialog?.cancel()
                }

                override fun onError(requestId: String, error: ErrorInfo) {
                    // Errors are only logged, and the page gets no call.
                    Log.e("error=======", error.toString())
                    mProgressDialog?.cancel()
                }

                override fun onReschedule(requestId: String, error: ErrorInfo) {
                }

            }).dispatch()
        }
        // Same flow as code 1, with the square preset and webjavascriptImageSquareResultData.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            filePath = getRealPathFromUri(data?.data, this)
            mProgressDialog?.show()
            MediaManager.get().upload(filePath).unsigned("your_square_upload_preset").callback(object : UploadCallback {
                override fun onStart(requestId: String) {
                }

                override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                    percent = bytes / totalBytes.toFloat()
                    mProgressDialog?.setProgress((100 * percent!!).toInt())
                }

                override fun onSuccess(requestId: String, resultData: MutableMap<Any?, Any?>?) {
                    val output = JSONObject(resultData as Map<String, Any?>?)
                    webView?.loadUrl("javascript:webjavascriptImageSquareResultData('${output.toString().replace("'", "\\'")}')")
                    mProgressDialog?.cancel()
                }

                override fun onError(requestId: String, error: ErrorInfo) {
                    Log.e("error=======", error.toString())
                    mProgressDialog?.cancel()
                }

                override fun onReschedule(requestId: String, error: ErrorInfo) {
                }

            }).dispatch()
        }
        // Same flow as code 1, with the rectangle preset and
        // webjavascriptImageRectangleResultData.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            filePath = getRealPathFromUri(data?.data, this)
            mProgressDialog?.show()
            MediaManager.get().upload(filePath).unsigned("your_rectangle_upload_preset").callback(object : UploadCallback {
                override fun onStart(requestId: String) {
                }

                override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                    percent = bytes / totalBytes.toFloat()
                    mProgressDialog?.setProgress((100 * percent!!).toInt())
                }

                override fun onSuccess(requestId: String, resultData: MutableMap<Any?, Any?>?) {
                    val output = JSONObject(resultData as Map<String, Any?>?)
                    webView?.loadUrl("javascript:webjavascriptImageRectangleResultData('${output.toString().replace("'", "\\'")}')")
                    mProgressDialog?.cancel()
                }

                override fun onError(requestId: String, error: ErrorInfo) {
                    Log.e("error=======", error.toString())
                    mProgressDialog?.cancel()
                }

                override fun onReschedule(requestId: String, error: ErrorInfo) {
                }

            }).dispatch()
        }

        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            filePath = getRealPathFromUri(data?.data, this)
            mProgressDialog?.show()
            // No preset is named here; resource_type auto lets the upload service detect that the
            // file is a video.
            MediaManager.get().upload(filePath).option("resource_type", "auto").callback(object : UploadCallback {
                    override fun onStart(requestId: String) {
                    }

                    override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                        percent = bytes / totalBytes.toFloat()
                        mProgressDialog?.setProgress((100 * percent!!).toInt())
                    }

                    override fun onSuccess(requestId: String, resultData: MutableMap<Any?, Any?>?) {
                        val output = JSONObject(resultData as Map<String, Any?>?)
                        webView?.loadUrl("javascript:webjavascriptVideoResultData('${output.toString().replace("'", "\\'")}')")
                        mProgressDialog?.cancel()
                    }

                    override fun onError(requestId: String, error: ErrorInfo) {
                        Log.e("error=======", error.toString())
                        mProgressDialog?.cancel()
                    }

                    override fun onReschedule(requestId: String, error: ErrorInfo) {
                    }
                }).dispatch()
        }
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            val contentUri = data?.data
            // Code 5 comes from ACTION_GET_CONTENT, which may return a document URI, so it uses
            // getPathFromUri rather than getRealPathFromUri. Without a path nothing is uploaded.
            val path = getPathFromUri(this, contentUri) ?: return
            // The dialog is shown only after a path is found, so a URI that can't be resolved
            // leaves it hidden.
            mProgressDialog?.show()
            MediaManager.get().upload(path).option("resource_type", "auto").callback(object : UploadCallback {
                    override fun onStart(requestId: String) {
                    }
                    override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                        percent = bytes / totalBytes.toFloat()
                        mProgressDialog?.setProgress((100 * percent!!).toInt())
                    }
                    override fun onSuccess(requestId: String, resultData: MutableMap<Any?, Any?>?) {
                        val output = JSONObject(resultData as Map<String, Any?>?)
                        Log.e("####5555555", output.toString())
                        // The general file result goes to webjavascriptResultData, using the same
                        // quote escaping as the image branches.
                        webView?.loadUrl("javascript:webjavascriptResultData('${output.toString().replace("'", "\\'")}')")
                        mProgressDialog?.cancel()
                    }
                    override fun onError(requestId: String, error: ErrorInfo) {
                        Log.e("error=======", error.toString())
                        mProgressDialog?.cancel()
                    }
                    override fun onReschedule(requestId: String, error: ErrorInfo) {
                    }
                }).dispatch()
        }
    }

    /**
     * Set again on every download call, so it holds the last DownloadManager obtained.
     */
    var manager: DownloadManager? = null
    /**
     * Hands the URL to the system DownloadManager with its default destination and shows a
     * notification while the download runs; this code tracks neither completion nor the returned
     * id.
     */
    fun downloadFileFirstActivity(url: String?) {
        //Create a DownloadManager.Request with all the information necessary to start the download
        manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        // The URL is parsed as given; DownloadManager.Request accepts only http and https schemes.
        val Download_Uri = Uri.parse(url)
        val request = DownloadManager.Request(Download_Uri)

        //Show a system notification while the download is running.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        //Enqueue a new download
        manager?.enqueue(request)
    }

    /**
     * Must be called right after startActivity or finish for the transition to apply.
     */
    fun setEnterAnimations() {
        overridePendingTransition(R.anim.enter, R.anim.exit)
    }
    fun setExitAnimations() {
        overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit)
    }
    /**
     * Starts SecondComPageActivity and then applies the enter animation, as
     * overridePendingTransition requires.
     */
    fun openSecondComPageActivity() {
        val intent = Intent(this@FirstPageActivity, SecondComPageActivity::class.java)
        startActivity(intent)
        setEnterAnimations()
    }

    /**
     * Static state shared by all instances: the dialog used by the upload callbacks, the last
     * created activity and the URI-to-path helpers.
     */
    companion object {
        /**
         * Shared so that each upload callback reaches the dialog of the latest result; a new
         * result replaces it.
         */
        var mProgressDialog: ProgressDialog? = null
        /**
         * Set in onCreate to the newest activity and never cleared in this class.
         */
        var instance:FirstPageActivity? = null


        /**
         * Each of these three checks compares the URI's authority with the authority of a system
         * document provider; a null uri gives false.
         */
        fun isExternalStorageDocument(uri: Uri?): Boolean {
            return "com.android.externalstorage.documents" == uri?.authority
        }

        fun isDownloadsDocument(uri: Uri?): Boolean {
            return "com.android.providers.downloads.documents" == uri?.authority
        }

        fun isMediaDocument(uri: Uri?): Boolean {
            return "com.android.providers.media.documents" == uri?.authority
        }

        /**
         * Reads the _data column from the first row that matches the selection. It returns null
         * when the cursor is null or empty, and the finally block closes the cursor on every path,
         * including the early return.
         */
        fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(column)

            try {
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(columnIndex)
                }
            } finally {
                cursor?.close()
            }
            return null
        }

        /**
         * First resolves document URIs by their provider, then plain content URIs through _data,
         * then file URIs by their path; any other URI gives null.
         */
        fun getPathFromUri(context: Context, uri: Uri?): String? {
            var selection: String?
            var mediaUri: Uri? = null
            val selectionArgs: Array<String>?

            if (DocumentsContract.isDocumentUri(context, uri)) {
                // ExternalStorageProvider
                return if (isExternalStorageDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // A document id like "primary:DCIM/a.jpg" splits into the type "primary" and
                    // the relative path "DCIM/a.jpg", which is appended to the external storage
                    // root; other volumes give null.
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]
                    if ("primary".equals(type, ignoreCase = true)) {
                        "${Environment.getExternalStorageDirectory()}/${split[1]}"
                    } else null
                } else if (isDownloadsDocument(uri)) {
                    // DownloadsProvider
                    val id = DocumentsContract.getDocumentId(uri)
                    // A numeric id names a public download; a "raw:" id holds the file's path. Other
                    // ids, such as "msf:12", give null.
                    if (id.startsWith("raw:")) return id.removePrefix("raw:")
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null
                    )
                    getDataColumn(context, contentUri, null, null)
                } else if (isMediaDocument(uri)) {
                    // MediaProvider
                    val docId = DocumentsContract.getDocumentId(uri)
                    // An id like "image:31" gives the type "image" and the row id "31".
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Any other type, such as "document" for a PDF, is looked up among all files.
                    when (split[0]) {
                        "image" -> mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> mediaUri = MediaStore.Files.getContentUri("external")
                    }
                    // Looks the row up by its _id in the chosen collection.
                    selection = "_id=?"
                    selectionArgs = arrayOf(split[1])
                    getDataColumn(context, mediaUri, selection, selectionArgs)
                } else null
            } else if ("content".equals(uri?.scheme, ignoreCase = true)) {
                // MediaStore (and general)
                return getDataColumn(context, uri, null, null)
            } else if ("file".equals(uri?.scheme, ignoreCase = true)) {
                // File
                return uri?.path
            }
            // Reached for a null uri or for any scheme other than content and file.
            return null
        }
    }
}
