/*
 * Wraps the user record from the server; a null time counts as expired.
 */
package com.brivoto.vpn.repo.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UserInfo(val email: String, val emailChecked: Boolean, val token: String, val time: Time?) {

    val isExpired get() = time?.isExpired ?: true

    class Time(private val expireTime: Long) {
        val isExpired get() = expireTime < System.currentTimeMillis()
        /**
         * Uses the device time zone, so the day shown can differ from the UTC date of expireTime.
         */
        val formatExpiredTime: String get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(expireTime))
    }
}
