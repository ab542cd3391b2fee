/*
 * Shows or hides the keyboard for a view. Hiding passes flags 0, and SHOW_IMPLICIT marks the
 * request as not made explicitly by the user.
 */
package com.brivoto.vpn.ui.common

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

private fun inputMethodManager(view: View) =
    view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

fun hideSoftInput(view: View) = inputMethodManager(view).hideSoftInputFromWindow(view.windowToken, 0)

fun showSoftInput(view: View) = inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
