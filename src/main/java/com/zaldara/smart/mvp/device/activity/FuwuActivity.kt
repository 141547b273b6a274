/*
 * Shows the service agreement: the web view loads a bundled HTML page, the title is set in code,
 * and the back icon closes the screen.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.view.View
import com.zaldara.smart.R
import com.zaldara.smart.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_web_layout.*

class FuwuActivity:BaseActivity(),View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_layout)

        //返回键
        iv_web_back.setOnClickListener(this)
        //标题
        tv_title.text = "服务协议"

        webView.loadUrl("file:///android_asset/about_fw.html")
    }

    override fun onClick(v: View?) {
        if (v == iv_web_back) {
            finish()
        }
    }

}
