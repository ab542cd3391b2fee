/*
 * Shared base for screens that call the API. bind moves a request onto the io scheduler, delivers
 * its result on the main thread, shows a loading view while it runs and records the subscription,
 * so that onDestroy cancels it. Failed results go to checkAndTipErrorInfo, which logs out on a 401
 * code and otherwise shows the shared ErrorTipDialog.
 */
package com.brivoto.vpn.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toolbar
import com.brivoto.vpn.App
import com.brivoto.vpn.R
import com.brivoto.vpn.repo.UserRepository
import com.brivoto.vpn.repo.resource.Resource
import com.brivoto.vpn.ui.splash.SplashActivity
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.toast

open class BaseActivity : Activity() {

    val context: Context get() = this
    val errorTipDialog by lazy { ErrorTipDialog(this) }
    private val disposables = CompositeDisposable()

    fun setToolbar(toolbar: Toolbar, frameTitle: TextView, isShowBack: Boolean = true) {
        // Copies the activity title, so the title must be set before this call.
        frameTitle.text = title
        if (isShowBack) toolbar.setNavigationOnClickListener { finish() } else toolbar.navigationIcon = null
    }

    fun <T> bind(isShowLoading: Boolean = true) = ObservableTransformer<T, T> { upstream ->
        val loading = findViewById<View>(R.id.loading_state_ll).takeIf { isShowLoading }
        upstream.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                disposables.add(it)
                loading?.visibility = View.VISIBLE
            }
            .doOnTerminate { loading?.visibility = View.GONE }
    }

    fun checkAndGetTitle(message: String): String =
        getString(if (message == getString(R.string.network_error)) R.string.network_error_title else R.string.tip)

    fun checkAndTipErrorInfo(result: Resource<*>) {
        val message = result.getErrorMessage(this)
        if (result.code == Resource.TOKEN_INVALID) {
            toast(message)
            logoutAndNavigationToSplashPage()
        } else {
            errorTipDialog.setContentShow(checkAndGetTitle(message), message)
        }
    }

    fun logoutAndNavigationToSplashPage() {
        App.app.appPreferences.clearAccount()
        val splash = Intent(this, SplashActivity::class.java)
        // The account is cleared first so that SplashActivity routes to registration; the flags
        // remove every other activity in the task.
        startActivity(splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    @SuppressLint("CheckResult")
    fun getWebUrl(loadingView: View, onWebUrl: (Pair<String, String>) -> Unit) {
        UserRepository().getWebDomain()
            .compose(bind(isShowLoading = false))
            .doOnSubscribe { loadingView.visibility = View.VISIBLE }
            .doOnTerminate { loadingView.visibility = View.GONE }
            .subscribe { result ->
                if (result.success) {
                    // A successful reply must carry the domain. The pair is (domain, token), with
                    // an empty token when none is saved, which is the form gotoWebBuy takes.
                    onWebUrl(result.data!! to App.app.appPreferences.token.orEmpty())
                } else {
                    checkAndTipErrorInfo(result)
                }
            }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}

class ErrorTipDialog(context: Context) : AlertDialog(context) {

    fun setContentShow(title: String, message: String) {
        setTitle(title)
        setMessage(message)
        show()
    }
}
