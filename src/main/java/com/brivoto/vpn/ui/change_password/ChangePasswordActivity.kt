/*
 * Sends the old and new passwords exactly as typed, with no local checks. On success it shows a
 * toast and closes; any failure goes to checkAndTipErrorInfo, so a 401 logs the user out. The
 * confirm button is throttled, so a second tap within 500 ms is ignored.
 */
package com.brivoto.vpn.ui.change_password

import android.annotation.SuppressLint
import android.os.Bundle
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.util.throttleClicks
import kotlinx.android.synthetic.main.activity_change_password.*
import org.jetbrains.anko.toast

class ChangePasswordActivity : BaseActivity() {

    @SuppressLint("CheckResult")
    private fun changePassword() {
        UserRepository().changePassword(et_old_password.text.toString(), et_new_password.text.toString())
            .compose(bind())
            .subscribe { result ->
                if (result.success) {
                    toast(R.string.password_changed)
                    finish()
                } else {
                    checkAndTipErrorInfo(result)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setToolbar(toolbar, frameTitle)
        bt_confirm.throttleClicks { changePassword() }
    }
}
