/*
 * Wraps every API reply: code 0 means success, and only a null msg falls back to the network_error
 * text, while an empty one does not.
 */
package com.brivoto.vpn.repo.resource

import android.content.Context
import com.brivoto.vpn.R

class Resource<T>(val code: Int, private val msg: String?, val data: T?) {

    companion object {
        const val TOKEN_INVALID = 401
    }

    val success get() = code == 0

    fun getErrorMessage(context: Context): String = msg ?: context.getString(R.string.network_error)
}
