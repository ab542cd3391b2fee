/*
 * Holds the process-wide objects every screen reaches through App.app: analytics, an in-memory
 * cache and the saved account. App.app is assigned in onCreate, so any use before the Application
 * is created throws. The analytics instance and the preferences are built on first use; the cache
 * is built with the App.
 */
package com.brivoto.vpn

import android.app.Application
import android.content.Context
import com.brivoto.vpn.util.CountDownManager
import com.google.firebase.analytics.FirebaseAnalytics

class App : Application() {

    companion object {
        lateinit var app: App
    }

    val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    val appCache = AppCache()
    val appPreferences by lazy { AppPreferences(this) }

    override fun onCreate() {
        super.onCreate()
        app = this
    }
}

class AppCache {
    var verifyEmailCooldownEnd = 0L
    val commonCountDownManager = CountDownManager()
}

class AppPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Null until saveAccount runs, and null again after clearAccount; SplashActivity routes on
     * that.
     */
    val token: String? get() = preferences.getString("token", null)

    fun saveAccount(email: String, token: String) =
        preferences.edit().putString("email", email).putString("token", token).apply()

    fun clearAccount() = preferences.edit().remove("email").remove("token").apply()

    fun setFirstLoginApp(isFirstLogin: Boolean) = preferences.edit().putBoolean("first_login", isFirstLogin).apply()
}
