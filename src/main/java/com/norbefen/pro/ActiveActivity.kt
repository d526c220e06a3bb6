/*
 * Lists the activities that can be marked active, with none meaning no activity.
 */
package com.norbefen.pro

enum class ActiveActivity {
    none,
    main,
    community,
    fellowship
}
