/*
 * Bridges JavaScript in the app's WebView pages to native actions. Each annotated method can be
 * called from page script once this object is registered as a JavaScript interface, and it
 * forwards to a static activity reference through a safe call, so nothing happens when that
 * reference is null. Login and logout calls write identifiers to Config before they notify the
 * activity. The WebView invokes these methods on a background thread, not on the main thread.
 */
package com.norbefen.pro

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Vibrator
import android.webkit.JavascriptInterface

/**
 * Only touchVibrate uses this context, to get the vibrator service.
 */
class WebAppInterface(
    /** Instantiate the interface and set the context */
    var mContext: Context
) {
    var sh: SharedPreferences? = null
    var myEdit: SharedPreferences.Editor? = null


    //call from applike javascript
    @JavascriptInterface
    fun setLiveTitle(channel:String, user: String) {
        MainActivity.current?.setTitleTextTopBar(user,channel)
    }

    @JavascriptInterface
    fun playthis(file: String, title:String, top:String) {
        MainActivity.current?.archive(file,title,top)
    }

    @JavascriptInterface
    fun downloadImageFile(url: String?, filename: String?) {
        // A null filename ends the call with no result, but a null url is still passed on.
        filename?:return
        MainActivity.instance?.downloadImageFile(url,filename)
    }

    @JavascriptInterface
    fun downloadFile(url: String?, filename: String?, type: String?) {
        // Both filename and type must be non-null for the download to start, while url may still
        // be null.
        filename?:return
        type?:return
        MainActivity.instance?.downloadFile(url,filename,type)
    }

    @JavascriptInterface
    fun openVideogallery() {
        MainActivity.instance?.openVideoGallery()
    }

    @JavascriptInterface
    fun openImageGalleryFromFirstPage() {
        MainActivity.instance?.openImageGallery()
    }

    /**
     * Does the same as openVideogallery, whereas openVideoGalleryFromFellowship calls a separate
     * activity method.
     */
    @JavascriptInterface
    fun openVideogalleryFromFirstPage() {
        MainActivity.instance?.openVideoGallery()
    }

    @JavascriptInterface
    fun openImageGalleryFromFellowship() {
        MainActivity.instance?.openImageGallery()
    }

    @JavascriptInterface
    fun openVideoGalleryFromFellowship() {
        MainActivity.instance?.openVideoGalleryFromFellowship()
    }

    @JavascriptInterface
    fun goToGtouchApplication() {
        MainActivity.instance?.gotoComActivity()
    }

    @JavascriptInterface
    fun openFileGalleryFromFellowship() {
        MainActivity.instance?.openFileGallery()
    }

    @JavascriptInterface
    fun openImageSquareGallery() {
        MainActivity.instance?.openImageSquareGallery()
    }

    @JavascriptInterface
    fun openImageRectangleGallery() {
        MainActivity.instance?.openImageRectangleGallery()
    }

    @JavascriptInterface
    fun openFileGallery() {
        MainActivity.instance?.openFileGallery()
    }

    @JavascriptInterface
    fun touchVibrate() {
        val vibrator = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrates for 400 milliseconds through the single-argument vibrate overload, which is
        // deprecated from API 26.
        vibrator.vibrate(400)
    }



    @SuppressLint("SuspiciousIndentation")
    @JavascriptInterface
    fun afterLogin(id: String?) {
        Log.d("==== afterLogin","called")
        //set user_id to config
        Config.setID(id_userID, id)
        // The ID is already in Config when the activity's afterLogin runs.
        MainActivity.current?.afterLogin();
    }

    @JavascriptInterface
    fun afterSignin(str: String) {
        Log.e("====#### afterSignin", str)
        // the user id is the part before the first "#"
        val parts = str.split("#".toRegex()).dropLastWhile { it.isEmpty() }
        Config.setVal(id_userID, parts[0]);
    }

    @JavascriptInterface
    fun SignOut() {
        Log.d("==== SignOut","called")
        //set user_id to zero in config
        Config.setVal(id_userID, defaultID);
        MainActivity.current?.logoutAccount();
    }

    @JavascriptInterface
    fun logoutAccount() {
        Log.d("==== logoutAccount","called")
        // Both IDs go back to their defaults before the activity is told to log out.
        Config.setID(id_userID, defaultID)
        Config.setID(id_appID, defaultAppID)

        MainActivity.current?.logoutAccount();
    }

    @JavascriptInterface
    fun openFirstLink(url: String?) {
        Log.d("==== openFirstLink", url ?: "-no-link-provided-")
        // The URL must be in Config before the first page activity opens. A null url makes the !!
        // throw.
        Config.firstPageLink = url!!
        MainActivity.current?.openFirstPageActivity()
    }

    @JavascriptInterface
    fun openFirstMainLinkView(url: String?) {
        Log.d("==== openFirstLink", url ?: "-no-link-provided-")
        // Behaves exactly like openFirstLink and logs under the same tag.
        Config.firstPageLink = url!!
        MainActivity.current?.openFirstPageActivity()
    }

    @JavascriptInterface
    fun closeView() {
        // handle this in respect of which view is current
        Log.d("==== closeView","called")
        // Config.viewToBeClosed picks which activity closes. Any other value does nothing.
        when(Config.viewToBeClosed){
            ActiveView.firstPage-> FirstPageActivity.instance?.closeView()
            ActiveView.firstComPage-> FirstComPageActivity.instance?.closeView()
            ActiveView.secondComPage-> SecondComPageActivity.instance?.closeView()
            else->{}
        }

    }

    @JavascriptInterface
    fun closeAnnounceDetailPage() {
        // Has no logic of its own and delegates entirely to closeView.
        closeView()
    }



}
