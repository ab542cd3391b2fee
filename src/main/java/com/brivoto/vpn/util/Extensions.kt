/*
 * Small view, input and navigation helpers shared by the screens.
 */
package com.brivoto.vpn.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.google.firebase.analytics.FirebaseAnalytics

// Clicks within half a second of the last handled one are dropped.
fun View.throttleClicks(action: () -> Unit) {
    // Each call keeps its own time, and starting at -500 lets the first click through. With clicks
    // at 1000, 1300 and 1600 ms, the one at 1300 is dropped.
    var lastClickTime = -500L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime >= 500) {
            lastClickTime = now
            action()
        }
    }
}

fun EditText.editorAction(action: Int, consumed: Boolean, onAction: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == action) onAction()
        // Consumes the event only for the matching action when consumed is true; otherwise the
        // system's default handling, such as moving focus, still runs.
        actionId == action && consumed
    }
}

fun getScreenHeightPixels(activity: Activity) = activity.resources.displayMetrics.heightPixels

fun EditText.setEditorPasswordVisibility(clickView: View, visibleIcon: View, invisibleIcon: View) {
    clickView.setOnClickListener {
        // True while the text is masked; a click then unmasks it and shows visibleIcon, and the
        // next click reverses both.
        val isShown = transformationMethod is PasswordTransformationMethod
        transformationMethod = if (isShown) null else PasswordTransformationMethod.getInstance()
        visibleIcon.visibility = if (isShown) View.VISIBLE else View.GONE
        invisibleIcon.visibility = if (isShown) View.GONE else View.VISIBLE
        setSelection(text.length)
    }
}

fun Context.gotoWebBuy(pair: Pair<String, String>) =
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${pair.first}buy?token=${pair.second}")))

fun FirebaseAnalytics.logEvent(name: String) = logEvent(name, null)
