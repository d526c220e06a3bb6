/*
 * Maps each tab name to a number; preview uses 9, outside the 0 to 4 run of the others.
 */
package com.norbefen.pro

enum class TabIndex(val tab: Int) {
    home(0),
    message(1),
    files(2),
    calendar(3),
    account(4),
    preview(9),
}
