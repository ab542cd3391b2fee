/*
 * Robolectric tests that drive real screens against a local account server, which starts once when
 * the class loads. waitFor pumps the main looper until a condition holds, and next returns the
 * intent a page started, or its result intent if the page only finished. The tests chain pages by
 * passing that intent to the next open call.
 */
package com.brivoto.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.ui.BaseActivity
import com.brivoto.vpn.ui.account.AccountActivity
import com.brivoto.vpn.ui.change_password.ChangePasswordActivity
import com.brivoto.vpn.ui.register.RegisterActivity
import com.brivoto.vpn.ui.splash.SplashActivity
import java.net.Socket
import kotlinx.android.synthetic.main.activity_account.*
import kotlinx.android.synthetic.main.activity_change_password.*
import kotlinx.android.synthetic.main.activity_register.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    companion object {
        init {
            // The server process is killed when the JVM exits. The loop waits up to 200 tries, 50
            // ms apart (about 10 s), for port 18080 to accept a connection, then goes on either
            // way.
            val server = ProcessBuilder("java", "stubs/server/AccountServer.java", "src/test/resources/accounts.txt")
            Runtime.getRuntime().addShutdownHook(Thread(server.start()::destroy))
            for (i in 1..200) {
                if (runCatching { Socket("localhost", 18080).close() }.isSuccess) break
                Thread.sleep(50)
            }
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            // Idling runs the main-thread work that Rx observeOn and coroutines post; 500 tries 20
            // ms apart allow about 10 s.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail()
    }

    private fun <T : Activity> open(page: Class<T>, intent: Intent? = null) = buildActivity(page, intent).setup()

    private fun next(activity: Activity): Intent = shadowOf(activity).run {
        waitFor { peekNextStartedActivity() != null || activity.isFinishing }
        // nextStartedActivity removes the intent from the queue, so each start is returned only
        // once.
        nextStartedActivity ?: resultIntent
    }

    private fun RegisterActivity.submit(email: String, password: String = "password1") = apply {
        et_account.setText(email)
        et_password.setText(password)
        // Submits by sending DONE from the password field.
        et_password.onEditorAction(IME_ACTION_DONE)
    }

    private fun BaseActivity.tip(): CharSequence {
        waitFor { errorTipDialog.isShowing }
        return shadowOf(errorTipDialog).message
    }

    @Test
    fun signUpThenAccount() {
        // With no saved token, Splash routes to RegisterActivity, and its intent becomes this
        // page's intent.
        val signUp = open(RegisterActivity::class.java, next(open(SplashActivity::class.java).get())).get()
        assertEquals("The password must be 8 to 20 characters", signUp.submit("a@test.com", "short").tip())
        // DONE in the email field must only move focus and send no request.
        signUp.et_account.onEditorAction(IME_ACTION_DONE)
        assertTrue(signUp.et_password.hasFocus() && !signUp.errorTipDialog.isShowing)
        signUp.password_visibility_click_view.performClick()
        assertTrue(signUp.iv_password_visibility.isShown)
        assertTrue(signUp.navigationBarHolder.layoutParams.height > 0)
        assertEquals("This email is already registered", signUp.submit("plan@test.com").tip())
        // Opened without the Splash intent, a successful sign-up must pass the password in the
        // page's next intent; nanoTime keeps each email new.
        val plainPage = open(RegisterActivity::class.java).get().submit("new${System.nanoTime()}@test.com")
        assertEquals("password1", next(plainPage).getStringExtra(RegisterActivity.PASSWORD))
        val email = "new${System.nanoTime()}@test.com"
        assertTrue(next(signUp.submit(email)).hasExtra("is_from_register"))

        // A token is now saved, so Splash routes to AccountActivity.
        val controller = open(AccountActivity::class.java, next(open(SplashActivity::class.java).get()))
        val page = controller.get()
        waitFor { page.tv_account_id.text == email && !page.cl_expire_time.isShown }
        page.tv_email_verify.performClick()
        waitFor { page.tv_email_verify.text.contains("(60s)") }
        // Moving the cooldown end back 30 s and restarting the page must resume the countdown from
        // the cached end, with the button still disabled.
        App.app.appCache.verifyEmailCooldownEnd -= 30_000
        controller.pause().stop().restart().resume()
        waitFor { page.tv_email_verify.text.contains("(30s)") && !page.tv_email_verify.isEnabled }
        page.bt_upgrade.performClick()
        assertEquals(App.app.appPreferences.token, next(page).data!!.getQueryParameter("token"))
        page.cl_change_password.performClick()
        // The old password field is still empty, so the server is expected to reject it.
        val passwordPage = open(ChangePasswordActivity::class.java, next(page)).get()
        passwordPage.et_new_password.setText("password2")
        passwordPage.bt_confirm.performClick()
        assertEquals("The current password is wrong", passwordPage.tip())
        passwordPage.et_old_password.setText("password1")
        SystemClock.sleep(500) // the click guard
        passwordPage.bt_confirm.performClick()
        waitFor { passwordPage.isFinishing }
        page.cl_logout.performClick()
        assertEquals(SplashActivity::class.java.name, next(page).component!!.className)
        assertNull(App.app.appPreferences.token)
    }

    @Test
    fun accountPlansAndLostSession() {
        // blockingFirst runs the login on the test thread; the saved token belongs to an account
        // whose plan ends on 2099-01-01.
        UserRepository().run { saveAndUpdateAccount(login("plan@test.com", "password1").blockingFirst().data!!, "") }
        val planPage = open(AccountActivity::class.java).get()
        waitFor { planPage.tv_expired_time.text == "Expires on 2099-01-01" && !planPage.bt_upgrade.isShown }
        // An unknown token is expected to be rejected with 401, which BaseActivity handles by
        // clearing the account and opening Splash.
        App.app.appPreferences.saveAccount("gone@test.com", "unknown")
        val page = open(AccountActivity::class.java).get()
        assertEquals(SplashActivity::class.java.name, next(page).component!!.className)
        assertNull(App.app.appPreferences.token)
    }
}
