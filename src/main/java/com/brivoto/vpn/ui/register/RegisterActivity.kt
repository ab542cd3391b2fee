/*
 * Registration screen that checks an email and password, sends them to the user repository and
 * hands the outcome back to the screen that started it as an activity result. onCreate reads the
 * "is_from_guide_page" extra, and that flag decides what happens after a successful registration.
 * When it is set, the activity logs in at once, saves the account and returns "is_from_register".
 * Otherwise it returns the credentials under ACCOUNT_ID and PASSWORD. Validation failures and
 * server errors all go through errorTipDialog, while loading_state_ll shows that a request is
 * running.
 */
package com.brivoto.vpn.ui.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.ConstraintSet
import com.google.firebase.analytics.ktx.logEvent
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.WebContentURL
import com.brivoto.vpn.network.ApiFactory
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.repo.getApiService
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.checkHasNavigationBar
import com.brivoto.vpn.ui.getNavigationBarHeight
import com.brivoto.vpn.ui.common.hideSoftInput
import com.brivoto.vpn.ui.common.showSoftInput
import com.brivoto.vpn.ui.web.WebActivity
import com.brivoto.vpn.ui.widget.SpannableTextView
import com.brivoto.vpn.util.editorAction
import com.brivoto.vpn.util.getScreenHeightPixels
import com.brivoto.vpn.util.setEditorPasswordVisibility
import com.brivoto.vpn.util.throttleClicks
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_register.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class RegisterActivity : BaseActivity() {

    companion object {
        /**
         * Keys of the result extras that carry the registered credentials back to the caller in
         * navigationBackToLoginPage.
         */
        const val ACCOUNT_ID = "account_id"
        const val PASSWORD = "password"
    }

    private val repository = UserRepository(ApiFactory.getApiService())
    /**
     * Set once in onCreate from the launching intent. It chooses between auto-login and returning
     * the credentials, and decides whether toLogin sets a result.
     */
    private var isFromGuidePage = false

    /**
     * Sizes navigationBarHolder by cloning root's constraints, changing only that view's height
     * and applying them back.
     */
    private fun initNavigationBarHolder() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(root)
        // Without a navigation bar, a fallback of about 3% of the screen height is used. For
        // example, a 2000 px screen gives (2000 * 0.029985).toInt() = 59 px.
        val navigationBarHolderHeight =
            if (checkHasNavigationBar(this@RegisterActivity)) getNavigationBarHeight(
                this@RegisterActivity
            )
            else (getScreenHeightPixels(this@RegisterActivity) * 0.029985f).toInt()

        constraintSet.constrainHeight(R.id.navigationBarHolder, navigationBarHolderHeight)
        constraintSet.applyTo(root)
    }

    private fun initSpannableTextView() {
        with(tv_spannable) {
            setSpannableText(
                getString(R.string.login_tip),
                getString(R.string.login_tip_light),
                resources.getColor(R.color.light_text_color),
                clickSpan = {
                    toLogin()
                }
            )
        }

        // Init the Privacy Policy & Terms of Service.
        with(tv_privacy_policy_terms_service) {
            // Each entry ends with a flag character: "0" marks it as not clickable.
            val clickSpanTextArray = resources.getStringArray(R.array.privacy_policy_terms_of_service)
            val s = mutableListOf<SpannableTextView.SpannableTextContent>()
            clickSpanTextArray.forEach {
                // Each entry must be at least one character long, because its last character is
                // cut off as the flag. An entry ending in "1" becomes clickable text without that
                // final character.
                val isNotEndWithZero = it.substring(it.length - 1) != "0"
                val str = it.substring(0,it.length - 1)
                s.add(
                    SpannableTextView.SpannableTextContent(
                        str,
                        isNotEndWithZero
                    )
                )
            }
            // The click index i is the piece's position in the array. Only 1 and 3 open a page, so
            // the array must keep the privacy policy at 1 and the terms of service at 3; other
            // indexes do nothing.
            setSpannableTextMulti(
                s,
                resources.getColor(R.color.light_text_color),
                clickSpan = { _, i ->
                    when(i){
                        1 -> startActivity<WebActivity>(
                            "title" to getString(R.string.privacy_policy),
                            "content_url" to WebContentURL.PRIVACY_POLICY
                        )
                        3 -> startActivity<WebActivity>(
                            "title" to getString(R.string.terms_of_service),
                            "content_url" to WebContentURL.TERMS_OF_SERVICE
                        )
                    }

                }
            )
        }
    }

    private fun initView() {
        setToolbar(toolbar, frameTitle, isShowBack = false)
        initNavigationBarHolder()
        initSpannableTextView()

        bt_register.throttleClicks {
            register()
        }

        // Done on the account field moves focus to the password field instead of submitting.
        et_account.editorAction(EditorInfo.IME_ACTION_DONE, false){
            et_password.requestFocus()
        }
        et_password.setEditorPasswordVisibility(
            password_visibility_click_view,
            iv_password_visibility,
            iv_password_invisibility
        )
        // Done on the password field submits, just like the register button.
        et_password.editorAction(EditorInfo.IME_ACTION_DONE, false) {
            register()
        }
        // Tapping or focusing either field closes any open error dialog and opens the keyboard.
        // The click listener covers taps on a field that already has focus, where the focus
        // listener would not fire.
        et_account.throttleClicks {
            errorTipDialog.cancel()
            showSoftInput(et_account)
        }
        et_account.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                errorTipDialog.cancel()
                showSoftInput(et_account)
            }
        }
        et_password.throttleClicks {
            errorTipDialog.cancel()
            showSoftInput(et_password)
        }
        et_password.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                errorTipDialog.cancel()
                showSoftInput(et_password)
            }
        }

    }

    @SuppressLint("CheckResult")
    private fun register() {
        val userName = et_account.text.toString()
        if (userName.isEmpty()) {
            val message = getString(R.string.please_input_your_email)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }
        val password = et_password.text.toString()
        if (password.isEmpty()) {
            val message = getString(R.string.please_input_your_password)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }

        val mailRegex = "^([a-z0-9A-Z\\-_\\.]+)@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"
        // Any characters are allowed, but the whole string must be 8 to 20 long, so 7 or 21
        // characters fail.
        val passwordRegex = "^.{8,20}$"

        val mailRegexFilter = mailRegex.toRegex().matches(userName)
        if (!mailRegexFilter) {
            val message = getString(R.string.email_format_incorrect_tip)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }
        val passwordRegexFilter = passwordRegex.toRegex().matches(password)
        if (!passwordRegexFilter) {
            val message = getString(R.string.password_format_incorrect_tip)
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
            return
        }
        hideSoftInput(root)
        App.app.firebaseAnalytics.logEvent("req_register", null)
        // loading_state_ll is shown on subscribe and hidden on terminate, which covers both
        // completion and error. The subscriber reads only the response's success field to pick a
        // path.
        repository.register(userName, password, null)
            .compose(bind())
            .doOnSubscribe {
                loading_state_ll.visibility = View.VISIBLE
            }
            .doOnTerminate {
                loading_state_ll.visibility = View.GONE
            }
            .subscribe {
                if (it.success) {
                    toast(R.string.register_successed)
                    App.app.firebaseAnalytics.logEvent("req_register_successful", null)
                    // In the guide-page flow the new account is logged in at once. Otherwise the
                    // credentials are returned to the caller unchanged.
                    if(isFromGuidePage){
                        login(userName, password)
                    } else{
                        navigationBackToLoginPage(userName, password)
                    }
                } else {
                    App.app.firebaseAnalytics.logEvent("req_register_failed") {
                        param("error_message", it.getErrorMessage(context))
                    }
                    with(it.getErrorMessage(context)){
                        errorTipDialog.setContentShow(checkAndGetTitle(this), this)
                    }
                }
            }
    }


    @SuppressLint("CheckResult")
    private fun login(userName: String, password: String) {
        // On success, the map step saves the account and clears the first-login flag before the
        // result is observed on the main thread. The account is therefore stored before
        // navigationBackToGuidePage finishes the activity.
        repository.login(userName, password)
            .compose(bind(isShowLoading = false))
            .map {
                if(it.success){
                    it.data?.let { userInfo ->
                        repository.saveAndUpdateAccount(userInfo, userName)
                    }
                    App.app.appPreferences.setFirstLoginApp(false)
                }
                it
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // This chain sets no loading handlers of its own, so this line is its only change
                // to loading_state_ll.
                loading_state_ll.visibility = View.GONE
                if (it.success) {
                    toast(R.string.login_success)
                    App.app.firebaseAnalytics.logEvent("req_login_successful", null)
                    navigationBackToGuidePage()
                } else {
                    App.app.firebaseAnalytics.logEvent("req_login_failed") {
                        param("error_message", it.getErrorMessage(context))
                    }
                    with(it.getErrorMessage(context)){
                        errorTipDialog.setContentShow(checkAndGetTitle(this), this)
                    }
                }
            }
    }

    private fun navigationBackToLoginPage(userName: String?, password: String?) {
        val data = Intent()
        data.putExtra(ACCOUNT_ID, userName)
        data.putExtra(PASSWORD, password)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Only the is_from_register flag is returned, since login has already saved the account.
     */
    private fun navigationBackToGuidePage() {
        val data = Intent()
        data.putExtra("is_from_register", true)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * From the guide page, a result flag asks the caller to open the login page. From anywhere
     * else, the activity just finishes without setting a result.
     */
    private fun toLogin() {
        if(isFromGuidePage){
            val data = Intent()
            data.putExtra("is_need_nav_to_login_page", true)
            setResult(Activity.RESULT_OK, data)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Read before initView, so the flag is set before any click can reach register or toLogin.
        isFromGuidePage = intent.getBooleanExtra("is_from_guide_page", false)
        initView()
    }
}
