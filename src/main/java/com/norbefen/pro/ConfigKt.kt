@file:JvmName("ConfigKt")

package com.norbefen.pro

const val defaultVal = ""
/**
 * Missing IDs read as "0". isUserLoggedIn treats this exact value as "not set".
 */
const val defaultID = "0"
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
/**
 * The tab key constants below must match the names in tabList and tabMap, which use the literals
 * directly.
 */
const val id_navTab = "UI_navigation_tab"
const val id_home = "Home"
const val id_file = "File"
const val id_calendar = "Calendar"
const val id_message = "Message"
const val id_account = "Account"
const val id_live_link = "onairLink"
const val defaultAppID = "1"

val tabList = listOf(
    TabData("Home", R.drawable.ic_action_home, R.drawable.ic_action_home_after),
    TabData("Message", R.drawable.ic_action_program, R.drawable.ic_action_program_selected),
    TabData("File", R.drawable.ic_action_bible, R.drawable.ic_action_bible_after),
    TabData("Calendar", R.drawable.ic_action_timeline, R.drawable.ic_action_timeline_after),
    TabData("Account", R.drawable.ic_action_mine, R.drawable.ic_action_mine_after))

/**
 * Gives each tab's position in tabList, so the order must stay the same.
 */
val tabMap = mapOf("Home" to 0, "Message" to 1, "File" to 2, "Calendar" to 3, "Account" to 4)
