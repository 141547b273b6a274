/*
 * Shows a single electric meter's screen and routes its taps: back closes it, the network-config
 * row opens NetConfigActivity, edit opens EditElectricMeterActivity and delete raises a
 * confirmation dialog. The row's container, label and icon are all registered on the same handler,
 * so a tap on any of them has the same effect. Both navigations set FLAG_ACTIVITY_NEW_TASK on the
 * intent and do not call finish, so this activity is not closed when they start.
 */
package com.zaldara.smart.mvp.device.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.zaldara.smart.R
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import kotlinx.android.synthetic.main.activity_electric_meter_layout.*

class ElectricMeterActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_electric_meter_layout)
        initView()
    }

    private fun initView() {
        iv_electric_meter_back.setOnClickListener(this)

        rl_electric_meter_net_config.setOnClickListener(this)
        tv_electric_meter_net_config.setOnClickListener(this)
        iv_electric_meter_net_config.setOnClickListener(this)

        val switchButton = findViewById<CheckBox>(R.id.cb_electric_meter_switch_status)
        // Only the checked transition does anything here; unchecking passes through with no
        // effect.
        switchButton.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                Log.e("KKK", ":::: $isChecked")
            }
        }
        tv_electric_meter_delete.setOnClickListener(this)

        tv_electric_meter_edit.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if(v == iv_electric_meter_back) {
            this.finish()
        } else if(v == rl_electric_meter_net_config || v == tv_electric_meter_net_config || v == iv_electric_meter_net_config) {
            val intent = Intent(this, NetConfigActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else if(v == tv_electric_meter_delete) {
            showConfirmDialog("确定要删除当前电表?")
        } else if(v == tv_electric_meter_edit) {
            val intent = Intent(this, EditElectricMeterActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    @SuppressLint("InflateParams")
    private fun showConfirmDialog(commonMsg: String) {
        // A fresh Dialog is built on each call, so repeated delete taps each create their own
        // instance.
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvOk = view.findViewById<TextView>(R.id.tv_ok)
        val tvDesc = view.findViewById<TextView>(R.id.tv_desc)
        // The message is the only content set per call; the inflated layout supplies the rest.
        tvDesc.text = commonMsg
        tvCancel.setOnClickListener { dialog.dismiss() }
        tvOk.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(view)
        val window = dialog.window
        // dialog.window is taken as non-null here. The transparent drawable replaces the default
        // window background, so the inflated layout's own background is what shows.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params = window.attributes
        params.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        // Assigning the params back is what makes the window apply the new width.
        window.attributes = params
        dialog.show()
    }
}
