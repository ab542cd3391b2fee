/*
 * Builds the account screen, which loads the user's profile, shows whether their email is
 * verified, and offers logout, password change and renew or upgrade purchase actions. onCreate
 * wires the click handlers and hides the content group, then starts the user info request; the
 * content appears and its constraints are reshaped only after that request succeeds. The field
 * emailChecked is filled from the response and decides both the label text and whether a verify
 * request is sent. The verify-email cooldown end time is kept in App.app.appCache, so onResume can
 * restart the countdown and onStop can stop it.
 */
package com.brivoto.vpn.ui.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.firebase.analytics.ktx.ParametersBuilder
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.repo.model.UserInfo
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.change_password.ChangePasswordActivity
import com.brivoto.vpn.util.logEvent
import com.brivoto.vpn.util.gotoWebBuy
import com.brivoto.vpn.util.throttleClicks

import kotlinx.android.synthetic.main.activity_account.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class AccountActivity : BaseActivity() {

    /**
     * Stays false until updateUserInfo gets a successful response, so the label shows the
     * unverified text until then.
     */
    private var emailChecked: Boolean = false
    private val userRepository = UserRepository()

    /**
     * Callback handed to commonCountDownManager, which passes the seconds left. For example, 42
     * disables the verify label and puts "(42s)" into the unverified text, while 0 enables it
     * again with an empty suffix. When emailChecked is true the suffix is ignored and the verified
     * string is shown.
     */
    @SuppressLint("SetTextI18n")
    val update: suspend (time: Int) -> Unit = {
        findViewById<TextView>(R.id.tv_email_verify).isEnabled = it == 0
        findViewById<TextView>(R.id.tv_email_verify).text =
            getEmailCheckedText(if (it == 0) "" else "(${it}s)")
    }

    /**
     * A null countDown becomes "", so the first call from updateUserInfo shows the unverified HTML
     * text with no timer.
     */
    @Suppress("SameParameterValue")
    private fun getEmailCheckedText(countDown: String? = null): CharSequence =
        if (emailChecked)
            getString(R.string.verified)
        else
            Html.fromHtml(getString(R.string.unverified, countDown ?: ""))

    private fun initData() {
        updateUserInfo()
    }

    /**
     * The content group starts hidden and is only shown by updateUserInfo after a successful load.
     * Each click goes through throttleClicks.
     */
    private fun initView() {
        setToolbar(toolbar, frameTitle = frameTitle)
        setLayoutVisibility(View.GONE)
        cl_logout.throttleClicks { logout() }
        cl_change_password.throttleClicks { toChangePasswordPage() }
        tv_email_verify.throttleClicks { sendVerifyEmail() }
        bt_renew.throttleClicks {
            toBuy("account_page_request_renew_buy_loading_domain", "account_page_request_renew_buy_to_web")
        }
        bt_upgrade.throttleClicks {
            toBuy("account_page_request_upgrade_buy_loading_domain", "account_page_request_upgrade_buy_to_web")
        }
    }

    /**
     * The loading overlay is shown on subscribe and hidden on terminate, and the stream is passed
     * through bind() before subscribing. On success the app moves to the splash page. On failure
     * the same error message is sent to analytics and shown as a toast.
     */
    @SuppressLint("CheckResult")
    private fun logout() {
        App.app.firebaseAnalytics.logEvent("req_logout")
        userRepository.logout()
            .compose(bind())
            .doOnSubscribe {
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE
            }
            .doOnTerminate {
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.GONE
            }
            .subscribe { result: Resource<Unit> ->
                if (result.success) {
                    App.app.firebaseAnalytics.logEvent("req_logout_successful")
                    logoutAndNavigationToSplashPage()
                } else {
                    val builder = ParametersBuilder()
                    builder.param("error_message", result.getErrorMessage(context))
                    App.app.firebaseAnalytics.logEvent("req_logout_failed", builder.bundle)

                    toast(result.getErrorMessage(context))
                }
            }
    }

    @SuppressLint("CheckResult")
    private fun sendVerifyEmail() {
        // Once the email is verified, taps on the label send no request.
        if (emailChecked) {
            return
        }
        App.app.firebaseAnalytics.logEvent("account_req_verify_email")
        userRepository.sendVerifyMail()
            .compose(bind())
            .doOnSubscribe {
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE
            }
            .doOnTerminate {
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.GONE
            }
            .subscribe { result: Resource<Unit> ->
                if (result.success) {
                    App.app.firebaseAnalytics.logEvent("account_req_verify_email_successful")
                    // The cooldown end lives in the app cache, so onResume can resume the countdown
                    // after the activity is left or recreated.
                    App.app.appCache.verifyEmailCooldownEnd = System.currentTimeMillis() + 60 * 1000L
                    // with(appCache) reads back the cooldown end that was just stored and starts
                    // the countdown from it. In this way the label counts down from 60 seconds.
                    with(App.app.appCache) {
                        commonCountDownManager.start(verifyEmailCooldownEnd, update)
                    }
                    toast(getString(R.string.please_check_verify_email))
                } else {
                    val builder = ParametersBuilder()
                    builder.param("error_message", result.getErrorMessage(context))
                    App.app.firebaseAnalytics.logEvent("account_req_verify_email_failed", builder.bundle)

                    // checkAndTipErrorInfo reports the error. The cooldown is not set, so the user
                    // can try again at once.
                    checkAndTipErrorInfo(result)
                }
            }
    }

    private fun setLayoutVisibility(visibility: Int) {
        group_total.visibility = visibility
    }

    /**
     * The first event is logged on every tap. The second is logged only when getWebUrl calls back
     * with a pair, just before opening the purchase page.
     */
    private fun toBuy(firebaseEventKeyLoading: String, firebaseEventKeyToWeb: String) {
        App.app.firebaseAnalytics.logEvent(firebaseEventKeyLoading)
        getWebUrl(
            findViewById<LinearLayout>(R.id.loading_state_ll)
        ) { pair ->
            App.app.firebaseAnalytics.logEvent(firebaseEventKeyToWeb)

            gotoWebBuy(pair)
        }
    }

    private fun toChangePasswordPage() {
        App.app.firebaseAnalytics.logEvent("click_to_modify_password_page")
        startActivity<ChangePasswordActivity>()
    }

    /**
     * One ConstraintSet is used twice. Each clone replaces what it holds with the constraints of
     * the given layout, so the root card height is applied first and the inner layout is then
     * changed on its own. For expired users the card is taller, the upgrade button is shown, and
     * the id label, verify label and logo use the first set of biases and logo height. Other users
     * get the second set.
     */
    private fun updateAccountInfoLayout(userInfo: UserInfo) {
        val set = ConstraintSet()
        val isExpired = userInfo.isExpired
        set.clone(root_cl)
        set.constrainPercentHeight(
            com.brivoto.freevpn.R.id.cl_account_info_layout,
            if (isExpired) 0.30284858f else 0.2173913f
        )
        set.applyTo(root_cl)

        set.clone(cl_account_info_layout)
        set.setVisibility(com.brivoto.freevpn.R.id.bt_upgrade, if (isExpired) View.VISIBLE else View.GONE)
        if (userInfo.isExpired) {
            set.setVerticalBias(com.brivoto.freevpn.R.id.tv_account_id, 0.120000005f)
            set.setVerticalBias(com.brivoto.freevpn.R.id.tv_email_verify, 0.050000012f)
            set.setVerticalBias(R.id.iv_user_logo, 0.11904762f)
            set.constrainPercentHeight(R.id.iv_user_logo, 0.27227724f)
        } else {
            set.setVerticalBias(com.brivoto.freevpn.R.id.tv_account_id, 0.22f)
            set.setVerticalBias(com.brivoto.freevpn.R.id.tv_email_verify, 0.09f)
            set.setVerticalBias(R.id.iv_user_logo, 0.19444445f)
            set.constrainPercentHeight(R.id.iv_user_logo, 0.37931034f)
        }

        set.applyTo(cl_account_info_layout)
    }

    /**
     * When there is no time, the divider and the expire row are both hidden. Otherwise both are
     * shown, and the text uses the expired or will-expire string with the same formatted time.
     */
    private fun updateExpireTimeLayout(userInfo: UserInfo) {
        if (userInfo.time == null) {
            findViewById<View>(R.id.account_divider).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.cl_expire_time).visibility = View.GONE
        } else {
            findViewById<View>(R.id.account_divider).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.cl_expire_time).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tv_expired_time).text =
                if (userInfo.time.isExpired)
                    getString(R.string.expired_time, userInfo.time.formatExpiredTime)
                else
                    getString(R.string.will_expire_time, userInfo.time.formatExpiredTime)
        }
    }

    /**
     * A success with null data changes nothing, so the content stays hidden.
     */
    @SuppressLint("CheckResult")
    private fun updateUserInfo() {
        userRepository.getUserInfo()
            .compose(bind())
            .doOnSubscribe {
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.VISIBLE
            }
            .doOnTerminate {
                findViewById<LinearLayout>(R.id.loading_state_ll).visibility = View.GONE
            }
            .subscribe { result: Resource<UserInfo> ->
                if (result.success) {
                    result.data?.also { user ->
                        setLayoutVisibility(View.VISIBLE)
                        findViewById<TextView>(R.id.tv_account_id).text = user.email
                        // emailChecked must be set before getEmailCheckedText is called, or the
                        // label would show the old state.
                        emailChecked = user.emailChecked
                        findViewById<TextView>(R.id.tv_email_verify).text = getEmailCheckedText()
                        updateAccountInfoLayout(user)
                        updateExpireTimeLayout(user)

                    }
                } else {
                    checkAndTipErrorInfo(result)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        initView()
        initData()
    }

    /**
     * This runs after onCreate and after every return to the screen. If the stored cooldown end is
     * still in the future, the label stays disabled and the countdown resumes from that end time.
     * Otherwise the label is enabled again.
     */
    override fun onResume() {
        super.onResume()
        with(App.app.appCache) {
            if (verifyEmailCooldownEnd > System.currentTimeMillis()) {
                findViewById<TextView>(R.id.tv_email_verify).isEnabled = false
                commonCountDownManager.start(verifyEmailCooldownEnd, update)

            } else {
                findViewById<TextView>(R.id.tv_email_verify).isEnabled = true
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops the countdown so update is not called while the screen is not visible. onResume
        // restarts it from the stored end time.
        App.app.appCache.commonCountDownManager.stop()
    }
}
