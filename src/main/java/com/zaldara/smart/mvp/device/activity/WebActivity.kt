/*
 * Shows a page bundled in the app's assets in a WebView under a fixed title, with a back button
 * that closes the screen.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.view.View
import com.zaldara.smart.R
import com.zaldara.smart.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_web_layout.*

class WebActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_layout)
        iv_web_back.setOnClickListener(this)
        tv_title.text = "隐私政策"
        webView.loadUrl("file:///android_asset/about_yx.html")
    }

    override fun onClick(v: View?) {
        when (v) {
            iv_web_back -> finish()
        }
    }
}
