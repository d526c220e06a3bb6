/*
 * Runs jobs end to end against StandIn's server: the token request, Cloudinary uploads of images
 * picked in a tab or a detail page, and file uploads to the site. Before each test, start brings
 * up StandIn, marks the network validated, starts MainActivity and waits for the token and Home's
 * URL. A pick is simulated by answering the activity's latest request for a result. An upload is
 * then checked against the server: through the callback's JSON for Cloudinary, or the stored bytes
 * for the site.
 */
package com.norbefen.pro

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.WebView
import org.cloudinary.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.URL

/** Jobs that talk to the site and to Cloudinary, through the stand-in (stubs/server.py). */
@RunWith(RobolectricTestRunner::class)
class StandInTest {
    /**
     * Set by start before each test.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Read only so that StandIn is initialised before the activity starts; the value is not
        // used here.
        StandIn.base
        // A validated network, as on a device online: WorkManager runs Cloudinary's uploads only then.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        activity = startMain()
        // Waits for both the token and the reload that follows it, so tests see the final tab
        // URLs.
        waitFor { Config.token_id != defaultID && tabUrl("Home") == Config.getTabUrl("Home") }
    }

    /**
     * Same temp directory and name on every call, so file(name) in an assert rereads the bytes
     * written for the pick. Each call rewrites the same 1500 bytes: values 0 to 250, repeating.
     */
    private fun file(name: String) = File.createTempFile("pick", "").parentFile!!.resolve(name)
        .apply { writeBytes(ByteArray(1500) { (it % 251).toByte() }) }

    private fun pick(activity: Activity, resultCode: Int, file: File) = pick(activity, resultCode, Uri.fromFile(file))

    /**
     * Answers the activity's latest startActivityForResult with data as the picked URI, and
     * returns the started intent so callers can check its action and type.
     */
    private fun pick(activity: Activity, resultCode: Int, data: Uri): Intent {
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(intent, resultCode, Intent().setData(data))
        return intent
    }

    /** A document of one of Android's document providers, as its picker hands it back. */
    private fun document(authority: String, id: String): Uri {
        val provider = ComponentName("com.android.providers", authority)
        shadowOf(activity.packageManager).addOrUpdateProvider(ProviderInfo().also {
            it.authority = authority; it.packageName = provider.packageName; it.name = provider.className })
        shadowOf(activity.packageManager).addIntentFilterForProvider(provider, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        return DocumentsContract.buildDocumentUri(authority, id)
    }

    /** A content provider that answers any query with one row of the given columns. */
    class OneRow(private val row: Map<String, String>) : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, projection and selection; a map from _data to a path yields one row
         * with that column.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(row.keys.toTypedArray()).apply { addRow(row.values.toList()) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aNewDeviceGetsATokenIdThatTheTabsCarry() {
        // Home's URL carries the server's base and the token received from it.
        assertEquals("${StandIn.base}/app/pro_home/${Config.token_id}", tabUrl("Home"))
        // The server hands out a 32-character token.
        assertEquals(32, Config.token_id.length)
    }

    /** The page's callback gets the stand-in's answer: the upload's public id, size and address. */
    private fun assertUploaded(webView: WebView, callback: String, file: File) {
        // The longer wait covers the upload, which runs through WorkManager.
        waitFor(30) { shadowOf(webView).lastLoadedUrl.startsWith("javascript:$callback('") }
        // The JSON is cut from between the callback's (' and ').
        val result = JSONObject(shadowOf(webView).lastLoadedUrl.substringAfter("('").substringBeforeLast("')"))
        assertEquals(32, result.getString("public_id").length)
        assertEquals(file.length(), result.getLong("bytes"))
        // The returned address serves back exactly the bytes that were picked.
        assertArrayEquals(file.readBytes(), URL(result.getString("url")).readBytes())
        waitFor { !FirstPageActivity.mProgressDialog!!.isShowing }
    }

    @Test
    fun imagesPickedInATabAndInTheDetailPageAreUploadedToCloudinary() {
        // The result goes to webjavascriptImageResultData, the callback for request code 1.
        WebAppInterface(activity).openImageGalleryFromFirstPage()
        val intent = pick(activity, Activity.RESULT_OK, file("photo.png"))
        assertEquals(Intent.ACTION_PICK to "image/*", intent.action to intent.type)
        assertUploaded(Browser.mapWebView["Home"]!!, "webjavascriptImageResultData", file("photo.png"))

        val page = Robolectric.buildActivity(FirstPageActivity::class.java).setup().get()
        page.openImageSquareGallery()
        pick(page, Activity.RESULT_OK, file("square.png"))
        assertUploaded(page.webView!!, "webjavascriptImageSquareResultData", file("square.png"))

        // A gallery that gives no file path: nothing is uploaded, and the page is left as it was.
        ContentProviderController.of(OneRow(mapOf("_display_name" to "shared.png"))).create("gallery")
        page.openImageGallery()
        pick(page, Activity.RESULT_OK, Uri.parse("content://gallery/7"))
        waitFor { !FirstPageActivity.mProgressDialog!!.isShowing }
        // The page's last load is still the square upload's callback.
        assertTrue(shadowOf(page.webView).lastLoadedUrl.startsWith("javascript:webjavascriptImageSquareResultData"))
    }

    @Test
    fun aFilePickedInATabIsUploadedToTheSiteAndACancelledPickIsNot() {
        val bridge = WebAppInterface(activity)
        bridge.openFileGallery()
        // This cancelled result carries a file, which must never reach the server.
        val intent = pick(activity, Activity.RESULT_CANCELED, file("cancelled.txt"))
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", intent.action to intent.type)
        // This pick returns OK, and its file is the one uploaded.
        bridge.openFileGalleryFromFellowship()
        pick(activity, Activity.RESULT_OK, file("notes.txt"))

        // Served back under the uid and appid fields the upload carried (user 0, app 1 by default).
        val stored = { name: String -> runCatching { URL("${StandIn.base}/files/1/0/$name").readBytes() }.getOrNull() }
        // stored is null while the server lacks the file, because readBytes throws and runCatching
        // turns the failure into null.
        waitFor(30) { stored("notes.txt") != null }
        assertArrayEquals(file("notes.txt").readBytes(), stored("notes.txt"))
        assertEquals(null, stored("cancelled.txt"))

        // From Downloads, whose ids on recent Android hold the path, and a PDF from the media documents.
        bridge.openFileGallery()
        // A raw: id holds the file path itself after the prefix.
        pick(activity, Activity.RESULT_OK, document("com.android.providers.downloads.documents", "raw:" + file("list.txt").path))
        // Registered under the media authority, this provider answers the lookup for the media
        // document with the PDF's path in _data.
        ContentProviderController.of(OneRow(mapOf("_data" to file("paper.pdf").path))).create("media")
        bridge.openFileGallery()
        pick(activity, Activity.RESULT_OK, document("com.android.providers.media.documents", "document:12"))
        waitFor(30) { stored("list.txt") != null && stored("paper.pdf") != null }
        assertArrayEquals(file("paper.pdf").readBytes(), stored("paper.pdf"))
    }
}
