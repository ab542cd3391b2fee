/*
 * Reads the platform's navigation bar resources by name. getIdentifier gives 0 when a resource is
 * missing, and the result is then false or a height of 0.
 */
package com.brivoto.vpn.ui

import android.app.Activity

fun checkHasNavigationBar(activity: Activity): Boolean {
    val id = activity.resources.getIdentifier("config_showNavigationBar", "bool", "android")
    return id > 0 && activity.resources.getBoolean(id)
}

fun getNavigationBarHeight(activity: Activity): Int {
    val id = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
}
