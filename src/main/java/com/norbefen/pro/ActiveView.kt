/*
 * Lists the views that can be marked active, with none meaning no view.
 */
package com.norbefen.pro

enum class ActiveView {
    none,
    firstPage,
    firstComPage,
    secondComPage
}
