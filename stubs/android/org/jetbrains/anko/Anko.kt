// Stand-in for the Anko helpers this app calls; no registry here serves Anko.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.widget.Toast

inline fun <reified T : Context> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    params.forEach { (key, value) ->
        if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value?.toString())
    }
    startActivity(intent)
}

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.toast(message: Int): Toast = toast(getText(message))
