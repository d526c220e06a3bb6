/*
 * Keeps app-wide string settings in the shared preferences owned by MainActivity and builds server
 * URLs from them. getVal and setVal are the only paths to storage, and the ID properties read
 * through them on every access, so NavURL functions always use the latest stored IDs. Until
 * MainActivity sets its preferences, reads return the given default and writes are dropped. The
 * mutable flags and the Notification fields are process-wide state that any caller may change.
 */
package com.norbefen.pro

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity

const val defaultVal = ""
/**
 * "0" marks an ID that has not been stored; isUserLoggedIn compares user_id and token_id against
 * it.
 */
const val defaultID = "0"
/**
 * Preference keys, used with getVal, getID and setVal.
 */
const val id_deviceID = "device_id"
const val id_userID = "user_id"
const val id_tokenID = "token_id"
const val id_appID = "applicationID"
const val id_token = "token"
const val id_type = "type"
const val id_firstPageLink = "firstPageLink"
const val id_firstComPageLink = "firstComPageLink"
const val id_secondComPageLink = "secondComPageLink"
const val id_postID = "post_id"
const val id_navTab = "UI_navigation_tab"
/**
 * Tab keys match the names in tabList and tabMap and pick the page in getTabUrl.
 */
const val id_home = "Home"
const val id_file = "File"
const val id_calendar = "Calendar"
const val id_message = "Message"
const val id_account = "Account"
const val id_live_link = "onairLink"
/**
 * app_id reads as "1" until another value is stored.
 */
const val defaultAppID = "1"

/**
 * List order gives tab positions; each entry pairs a tab name with its normal and selected icon.
 */
val tabList = listOf(
    TabData("Home", R.drawable.ic_action_home, R.drawable.ic_action_home_after),
    TabData("Message", R.drawable.ic_action_program, R.drawable.ic_action_program_selected),
    TabData("File", R.drawable.ic_action_bible, R.drawable.ic_action_bible_after),
    TabData("Calendar", R.drawable.ic_action_timeline, R.drawable.ic_action_timeline_after),
    TabData("Account", R.drawable.ic_action_mine, R.drawable.ic_action_mine_after))

/**
 * Indexes must match tabList order, e.g. "File" is position 2 in both.
 */
val tabMap = mapOf("Home" to 0, "Message" to 1, "File" to 2, "Calendar" to 3, "Account" to 4)

object Config : AppCompatActivity() {
    var mediaManagerNotInit = true
    var activeActivity = ActiveActivity.none
    var viewToBeClosed = ActiveView.none
    var firstPageLink = ""
    var firstComPageLink = ""
    var secondComPageLink = ""
    var isPlaying = true
    var isOnair = true

    // Both are fetched from MainActivity on each access, so they are null until MainActivity
    // assigns them.
    val sh: SharedPreferences? get() = MainActivity.sh
    val shEdit: SharedPreferences.Editor? get() = MainActivity.shEdit

    fun getVal(key: String?, default: String = defaultVal): String {
        if (sh == null) {
            Log.d( "==== getVal", "sh is null" )
            return default
        }
        // The default is returned both for a missing key and for a null result.
        val value = sh?.getString(key, default) ?: default
        // The token value is masked so it never reaches the log.
        Log.d("=== getVal", "$key: \"${if (key == id_token) "***" else value}\"")
        return value
    }

    fun getID(key: String?, default: String = defaultID): String {
        return getVal(key, default)
    }

    fun getAppID(key: String?, default: String = defaultAppID): String {
        return getVal(key, default)
    }

    // A null value stores the default instead, e.g. setID(id_userID, null) stores "0"; apply makes
    // the value visible to getVal at once and writes to disk in the background.
    fun setVal(key: String, value: String?, default: String = defaultVal) {
        if (sh == null) {
            Log.w( "==== setVal", "sh is null" )
            return
        }
        if (shEdit == null) {
            Log.w( "==== setVal", "shEdit is null" )
            return
        }
        Log.d( "=== setVal", "$key: \"${if (key == id_token) "***" else value ?: default}\"" )
        shEdit?.putString(key, value ?: default)
        shEdit?.apply()
    }

    fun setID(key: String, value: String?, default: String = defaultID) {
        setVal(key, value, default)
    }

    // No caching: each read goes to preferences.
    val device_id: String get() { return getID(id_deviceID) }

    val device_type: String get() { return getID(id_type) }
    val token: String get() { return getVal(id_token) }

    val token_id: String get() { return getID(id_tokenID) }

    val user_id: String get() { return getID(id_userID) }

    val app_id: String get() { return getAppID(id_appID) }

    // Both IDs must be set; user_id "42" with token_id "0" still counts as logged out.
    fun isUserLoggedIn() = !(user_id == defaultID || token_id == defaultID)

    // Keys outside the five tab names fall back to the base URL.
    fun getTabUrl(key: String): String {
        return when(key) {
            id_home -> NavURL.getHome()
            id_message -> NavURL.getMessage()
            id_file -> NavURL.getFile()
            id_calendar -> NavURL.getCalendar()
            id_account -> NavURL.getAccount()
            else -> NavURL.base
        }
    }

    // Relative paths are resolved against the base URL
    fun safeUrl(url: String): String {
        // "/news/1" and "news/1" both become base + "/news/1"; absolute http or https URLs pass
        // through unchanged.
        return if (url.startsWith("http://") || url.startsWith("https://"))
            url
        else
            NavURL.base + "/" + url.removePrefix("/")
    }

    object Notification {
        var title: String? = null
        var subtitle: String? = null
        var body: String? = null
        var badge: String? = null
        var category: String? = null
        var from: String? = null
        var image: String? = null
        var mediaUrl: String? = null
    }

    object NavURL {
        /**
         * The base comes from the JVM system property "norbefen.base", with a fixed host as
         * fallback.
         */
        val base: String = System.getProperty("norbefen.base", "https://media-app.example")

        /**
         * These vals are built once, when NavURL is first used; the functions below read the IDs
         * on each call.
         */
        val updateToken = "$base/api/updateToken/"
        val setTokenID = "$base/api/setTokenID/"
        val signin = "$base/appPages/signin/"
        val signinPassword = "$base/appPages/account_signin_password/"
        val afterSignin = "$base/appPages/AfterSignin/"
        /**
         * Relative path, rebuilt on each access; app_id "1" and user "42" give
         * "/appPages/upload_file_aws/1/42".
         */
        val fileUploadAWS: String get() = "/appPages/upload_file_aws/" + "$app_id/" + getID(id_userID)

        fun getFileUploadServer(): String {
            return "$base/appPages/upload_document_file/" + "$app_id/" + user_id
        }
        fun getUploadImageMessage(): String {
            return "$base/appPages/upload_image_message/" + "$app_id/" + user_id
        }
        fun getImageUpload(): String {
            return "$base/appPages/upload_image/" + "$app_id/" + user_id
        }
        fun getHome(): String {
            return "$base/app/pro_home/" + token_id
        }
        fun getMessage(): String {
            return "$base/app/pro_program/" + token_id
        }
        fun getFile(): String {
            return "$base/app/pro_bible/" + token_id
        }
        fun getCalendar(): String {
            return "$base/app/timeline"
        }
        /**
         * Logged-in users get the account page; others get the sign-in page, both keyed by
         * token_id.
         */
        fun getAccount(): String {
            return if (isUserLoggedIn())
                "$base/app/account/$user_id/$token_id"
            else
                "$base/app/pro_signin/$token_id"
        }
    }

}
