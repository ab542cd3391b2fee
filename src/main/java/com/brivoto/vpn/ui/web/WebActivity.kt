/*
 * Shows the page named by the content_url extra under the title extra; the title is set before
 * setToolbar because setToolbar copies it into frameTitle.
 */
package com.brivoto.vpn.ui.web

import android.os.Bundle
import com.brivoto.vpn.R
import com.brivoto.vpn.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        title = intent.getStringExtra("title")
        setToolbar(toolbar, frameTitle)
        web_view.loadUrl(intent.getStringExtra("content_url"))
    }
}
