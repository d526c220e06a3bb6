/*
 * Holds a tab's title with two icon values, one of them for its selected state.
 */
package com.norbefen.pro

data class TabData(val title: String, val icon: Int, val icon_selected: Int)
