/*
 * Routes by whether a token is saved: with none it opens RegisterActivity flagged as coming from
 * the guide page, and with any token it opens AccountActivity without checking it. It finishes
 * itself, so back does not return here.
 */
package com.brivoto.vpn.ui.splash

import android.os.Bundle
import com.brivoto.vpn.App
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.account.AccountActivity
import com.brivoto.vpn.ui.register.RegisterActivity
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (App.app.appPreferences.token == null) startActivity<RegisterActivity>("is_from_guide_page" to true)
        else startActivity<AccountActivity>()
        finish()
    }
}
