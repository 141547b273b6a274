/*
 * Shows the about-us screen, where a back icon closes it and two underlined text links open
 * FuwuActivity and WebActivity. Each link is launched with FLAG_ACTIVITY_NEW_TASK.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View

import com.zaldara.smart.R
import com.zaldara.smart.ui.BaseActivity

import kotlinx.android.synthetic.main.activity_about_us_layout.*

class AboutUsActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us_layout)
        initView()
    }

    private fun initView() {
        iv_about_us_back.setOnClickListener(this)
        tv_xy.setOnClickListener(this)
        tv_ys.setOnClickListener(this)
        // This assignment replaces every flag the text paint had with the underline flag alone; it
        // does not add to them.
        tv_xy.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_ys.paint.flags = Paint.UNDERLINE_TEXT_FLAG
    }

    override fun onClick(v: View) {
        // when compares v by equality against the three registered views, so any other view does
        // nothing.
        when(v){
            iv_about_us_back -> finish()
            tv_xy -> {
                startActivity(Intent(this, FuwuActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            tv_ys -> {
                startActivity(Intent(this, WebActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
