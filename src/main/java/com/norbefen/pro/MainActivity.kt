/*
 * Hosts the app's tabbed web pages and links them to native services. onCreate stores this
 * instance and the preferences in the companion, sets up WorkManager and Cloudinary's MediaManager
 * while Config says they are not set up, builds a Browser and a tab-bar label for each entry of
 * tabList, and starts watching the default network. On a new device it then fetches a token id and
 * reloads every tab. addJS exposes a WebAppInterface to pages as the JavaScript object Android.
 * The public methods cover playback through a MediaController bound to PlaybackService, downloads
 * through DownloadManager, and gallery picks; onActivityResult uploads each pick and reports the
 * result to the visible tab's page.
 */
package com.norbefen.pro

import android.app.Activity
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer

import com.cloudinary.android.MediaManager
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback
import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.launch

import org.cloudinary.json.JSONObject

import retrofit2.HttpException

import java.io.File
import java.io.IOException
import java.util.UUID

class MainActivity : AppCompatActivity(), Player.Listener {
    /**
     * Index into tabList of the tab on screen. showTab sets it. The reconnect reload and the
     * upload callback read it to find the visible tab.
     */
    private var currentTab = TabIndex.home.tab
    /**
     * Looked up on first use, so it must not be read before setContentView in onCreate; the !!
     * throws if the layout lacks the view.
     */
    private val topBar by lazy { findViewById<TextView>(R.id.topBar)!! }
    private val tabBar by lazy { findViewById<LinearLayout>(R.id.tabBar)!! }
    /**
     * ViewModelProvider keeps one FileViewModel for this activity's scope across recreation;
     * uploads with request code 5 go through it.
     */
    private val fileViewModel by lazy { ViewModelProvider(this)[FileViewModel::class.java] }
    private lateinit var networkMonitor: NetworkMonitor
    /**
     * Built by the first archive call and reused after that, so every later file goes to the same
     * controller; onDestroy releases it.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    /** Request code to the Cloudinary preset (null: resource_type "auto") and the page's callback. */
    private val uploads = mapOf(
        1 to Pair("your_image_upload_preset", "webjavascriptImageResultData"),
        2 to Pair("your_square_upload_preset", "webjavascriptImageSquareResultData"),
        3 to Pair("your_rectangle_upload_preset", "webjavascriptImageRectangleResultData"),
        4 to Pair(null, "webjavascriptVideoResultData"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both companion references point at the newest instance, so after recreation they follow
        // the new activity.
        current = this
        instance = this
        // Preferences file named after the package; the companion holds it together with one
        // editor for it.
        sh = getSharedPreferences(packageName, MODE_PRIVATE)
        shEdit = sh?.edit()
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        // The flag lives in Config, not in this instance, so a recreated activity skips a second
        // MediaManager.init.
        if (Config.mediaManagerNotInit) {
            // Cloudinary's uploads run on WorkManager, which no merged manifest starts here.
            AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
            // The upload prefix comes from the system property norbefen.upload_prefix when it is
            // set, and otherwise from the public Cloudinary API address.
            MediaManager.init(this, mapOf(
                "cloud_name" to "your_cloud_name",
                "upload_prefix" to System.getProperty("norbefen.upload_prefix", "https://api.cloudinary.com")))
            Config.mediaManagerNotInit = false
        }
        // Runs only on a fresh start, because after recreation the FragmentManager restores both
        // fragments, and adding them again would duplicate them. Security has no container and is
        // found by its tag.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.tabView, TabViewFragment())
                .add(Security(), "security")
                .commit()
        }

        // Each Browser is not kept here; later code finds it in Browser.mapBrowser by title. Each
        // label has zero width and weight 1, so the bar splits evenly: four tabs get a quarter
        // each. Labels are added in tabList order, which showTab relies on.
        tabList.forEachIndexed { index, tab ->
            Browser(this, tab.title)
            tabBar.addView(TextView(this).apply {
                text = tab.title
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                setOnClickListener { showTab(index) }
            })
        }
        // Must follow the loop, because showTab reads tabBar's children by tab position.
        showTab(TabIndex.home.tab)

        networkMonitor = NetworkMonitor(this)
        // When the default network comes back, only the tab on screen reloads, with its URL from
        // Config; a lost network does nothing here. Network callbacks arrive off the main thread,
        // hence runOnUiThread.
        networkMonitor.registerNetworkCallback(
            { runOnUiThread { tabList[currentTab].title.let { Browser.mapBrowser[it]?.reload(Config.getTabUrl(it)) } } },
            { })

        // defaultID marks a token id not yet received.
        if (Config.token_id == defaultID) requestTokenID()
    }

    override fun onDestroy() {
        // Unregistered before super, so the reload lambda, which holds this activity, no longer
        // fires.
        networkMonitor.unregisterNetworkCallback()
        // Releases the controller, or cancels it if it is still connecting, which ends the binding
        // to PlaybackService.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onDestroy()
    }

    /** Shows the tab at index and hides the others; its icon turns to the selected one. */
    private fun showTab(index: Int) {
        // index must be a valid position in tabList, since the tab bar's children are cast by the
        // same positions.
        currentTab = index
        tabList.forEachIndexed { i, tab ->
            val browser = Browser.mapBrowser[tab.title]
            // A tab whose Browser is missing from the map is skipped without error.
            if (i == index) browser?.show() else browser?.hide()
            (tabBar.getChildAt(i) as TextView).setCompoundDrawablesWithIntrinsicBounds(
                0, if (i == index) tab.icon_selected else tab.icon, 0, 0)
        }
    }

    /**
     * Unlike the reconnect path, this loads every tab and recomputes each URL with
     * Config.getTabUrl, so a new token id reaches all of them.
     */
    private fun reloadTabs() {
        tabList.forEach { Browser.mapBrowser[it.title]?.loadPage(Config.getTabUrl(it.title)) }
    }

    /** A new device asks the site for its token id; the tabs whose URL holds it follow. */
    private fun requestTokenID() {
        // Ids are only generated while they are still at defaultID, so an id that is already set
        // is reused.
        if (Config.device_id == defaultID) Config.setID(id_deviceID, UUID.randomUUID().toString())
        if (Config.device_type == defaultID) Config.setID(id_type, "android")
        lifecycleScope.launch {
            try {
                // The response is trimmed before it is stored, so whitespace or a trailing newline
                // does not end up in the tab URLs.
                Config.setID(id_tokenID, UploadFileApi.instance.setTokenID(
                    Config.NavURL.setTokenID, Config.device_id, Config.device_type).trim())
                reloadTabs()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            } catch (he: HttpException) {
                he.printStackTrace()
            }
        }
    }

    fun addJS(webView: WebView) {
        // Pages see the interface as the global JavaScript object Android.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
    }

    @Suppress("DEPRECATION")
    fun showSystemNavBar() {
        // Clears only the hide-navigation bit and keeps the other flags; HIDE_NAVIGATION or
        // FULLSCREEN becomes FULLSCREEN alone.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
    }

    fun setTitleTextTopBar(user: String, channel: String) {
        // Callable from any thread; the bar reads channel, a dash, then user.
        runOnUiThread { topBar.text = "$channel - $user" }
    }

    /** Plays file through PlaybackService's session, with title as the item's title. */
    fun archive(file: String, title: String, top: String) = runOnUiThread {
        topBar.text = top
        // The first call starts connecting to PlaybackService. Later calls reuse the same future,
        // so one controller serves every file.
        val future = controllerFuture ?: MediaController.Builder(this,
            SessionToken(this, ComponentName(this, PlaybackService::class.java))).buildAsync()
        controllerFuture = future
        // The listener runs on the main thread once the controller has connected, or at once if it
        // already has.
        future.addListener({
            val controller = future.get()
            // From here on, onIsPlayingChanged keeps Config.isPlaying in step with the player.
            controller.addListener(this)
            // setMediaItem replaces whatever was loaded before, so each call plays only the new
            // file.
            controller.setMediaItem(MediaItem.Builder().setUri(file)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build())
            controller.prepare()
            controller.play()
            // Right after play the player may still be buffering, so this first value can be false
            // until onIsPlayingChanged reports the change.
            Config.isPlaying = controller.isPlaying
            Config.isOnair = false
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Config.isPlaying = isPlaying
    }

    /**
     * Sign-in and sign-out both just reload every tab, so each tab picks up the URL
     * Config.getTabUrl now gives.
     */
    fun afterLogin() {
        runOnUiThread { reloadTabs() }
    }

    fun logoutAccount() {
        runOnUiThread { reloadTabs() }
    }

    fun openFirstPageActivity() {
        startActivity(Intent(this, FirstPageActivity::class.java))
    }

    fun gotoComActivity() {
        startActivity(Intent(this, FirstComPageActivity::class.java))
    }

    /**
     * The request gets no MIME type.
     */
    fun downloadImageFile(url: String?, filename: String) = downloadFile(url, filename, null)

    fun downloadFile(url: String?, filename: String, type: String?) {
        // The file is saved under filename in the public Downloads folder, and its notification
        // stays after the download completes.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(filename)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        if (type != null) request.setMimeType(type)
        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    /**
     * Request codes 1 to 4 match the keys of uploads; code 5 is handled separately in
     * onActivityResult.
     */
    fun openImageGallery() = pick("image/*", Intent.ACTION_PICK, 1)
    fun openImageSquareGallery() = pick("image/*", Intent.ACTION_PICK, 2)
    fun openImageRectangleGallery() = pick("image/*", Intent.ACTION_PICK, 3)
    fun openVideoGallery() = pick("video/*", Intent.ACTION_PICK, 4)
    fun openVideoGalleryFromFellowship() = openVideoGallery()
    /**
     * GET_CONTENT with any type lets the user pick any document, not only media.
     */
    fun openFileGallery() = pick("*/*", Intent.ACTION_GET_CONTENT, 5)

    @Suppress("DEPRECATION")
    private fun pick(type: String, action: String, requestCode: Int) {
        // The result comes back to onActivityResult with the same request code.
        startActivityForResult(Intent(action).setType(type), requestCode)
    }

    /** Codes 1 to 4 upload to Cloudinary and hand the result to the visible tab; 5 goes to the app's server. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks end here, so nothing is uploaded and no dialog is shown.
        if (resultCode != Activity.RESULT_OK) return
        // A pick whose URI yields no file path is dropped without a dialog or a callback.
        val path = FirstPageActivity.getPathFromUri(this, data?.data) ?: return
        // Code 5 goes to FileViewModel and skips the Cloudinary path below.
        if (requestCode == 5) return fileViewModel.uploadFile(File(path))
        // A code with no entry in uploads is ignored. The pair gives the preset and the name of
        // the page's callback.
        val (preset, callback) = uploads[requestCode] ?: return

        @Suppress("DEPRECATION")
        FirstPageActivity.mProgressDialog = ProgressDialog(this).apply {
            setMessage("Uploading File...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            show()
        }
        val request = MediaManager.get().upload(path)
        // A preset gives an unsigned upload; the video entry has no preset and sends resource_type
        // auto instead.
        if (preset != null) request.unsigned(preset) else request.option("resource_type", "auto")
        request.callback(object : UploadCallback {
            override fun onStart(requestId: String) {}

            override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                // Percent sent, computed in floating point so integer division does not round it
                // to zero first; 750 of 1500 bytes gives 50.
                FirstPageActivity.mProgressDialog?.progress = (100 * bytes / totalBytes.toFloat()).toInt()
            }

            override fun onSuccess(requestId: String, resultData: MutableMap<Any?, Any?>?) {
                // The result map becomes JSON, and single quotes are escaped because the JSON is
                // placed inside a single-quoted JavaScript string.
                @Suppress("UNCHECKED_CAST")
                val output = JSONObject(resultData as Map<String, Any?>?).toString().replace("'", "\\'")
                // The result goes to the tab shown when the upload finishes, which may not be the
                // tab that started it.
                Browser.mapWebView[tabList[currentTab].title]?.loadUrl("javascript:$callback('$output')")
                FirstPageActivity.mProgressDialog?.cancel()
            }

            // Errors are only logged, and the page gets no callback.
            override fun onError(requestId: String, error: ErrorInfo) {
                Log.e("error=======", error.toString())
                FirstPageActivity.mProgressDialog?.cancel()
            }

            // A rescheduled upload leaves the dialog showing until a later success or error.
            override fun onReschedule(requestId: String, error: ErrorInfo) {}
        }).dispatch()
    }

    /**
     * Static handles to the newest activity and to its preferences, set in onCreate.
     */
    companion object {
        var current: MainActivity? = null
        var instance: MainActivity? = null
        var sh: SharedPreferences? = null
        var shEdit: SharedPreferences.Editor? = null
    }
}
