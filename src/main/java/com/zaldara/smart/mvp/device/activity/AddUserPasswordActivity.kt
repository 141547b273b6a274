/*
 * Collects a name, a password and an enabled or disabled status for a new lock user, and passes
 * them to DevicePresenter with the device serial and password id from the intent. The password
 * field starts with a random six-digit value, which the user may overwrite. Commit checks that
 * both fields are non-empty, shows the loading dialog and calls the presenter; the IView callbacks
 * dismiss it.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.view.BottomDialog

import java.security.SecureRandom

/**
 * 添加用户
 */
class AddUserPasswordActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView {
    /**
     * The presenter receives this activity, which implements DeviceContract.IView.
     */
    private val presenter = DevicePresenter(this)
    private var psdStatus = listOf<String>("正常", "禁用")
    private var psdId = -1
    private var devSn = ""
    /**
     * The value sent for status: the first label selects 1 and the second selects 0. It starts at
     * 1.
     */
    private var passwordStatus = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user_password_layout)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_add_user_password_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_user_password_commit).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_add_user_psd_status).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_user_psd_status).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_user_psd_status).setOnClickListener(this)
        // nextDouble lies in [0,1), so ×9+1 gives [1,10), and ×100000 with truncation gives
        // 100000–999999; e.g. 0.5 → 5.5 → 550000.
        findViewById<EditText>(R.id.et_add_user_password).setText(((SecureRandom().nextDouble() * 9 + 1) * 100000).toInt().toString())
        // Falls back to -1 when the extra is absent; it is passed to the presenter unchanged.
        psdId = intent.getIntExtra("psd_id", -1)
        devSn = intent.getStringExtra("dev_sn")
    }

    override fun onClick(v: View) {
        if (v == findViewById<ImageView>(R.id.iv_add_user_password_back)) {
            finish()
        } else if (v == findViewById<TextView>(R.id.tv_add_user_password_commit)) {
            // 添加密码
            val psdName = findViewById<EditText>(R.id.et_add_user_mc).text.toString()
            // Only emptiness is checked; a whitespace-only name passes.
            if (psdName.isEmpty()) {
                Toast.makeText(this, "请输入用户名称", Toast.LENGTH_SHORT).show()
                return
            }
            val psdValue = findViewById<EditText>(R.id.et_add_user_password).text.toString()
            if (psdValue.isEmpty()) {
                Toast.makeText(this, "请输入用户密码", Toast.LENGTH_SHORT).show()
                return
            }
            showLoadingDialog()
            // Name and password are read again from the fields, giving the values just validated.
            presenter.addUserDevicePassWord(
                devSn,
                findViewById<EditText>(R.id.et_add_user_mc).text.toString(),
                findViewById<EditText>(R.id.et_add_user_password).text.toString(),
                "",
                "",
                passwordStatus,
                psdId
            )
        } else if (v == findViewById<RelativeLayout>(R.id.rl_add_user_psd_status) ||
            v == findViewById<TextView>(R.id.tv_add_user_psd_status) ||
            v == findViewById<ImageView>(R.id.iv_add_user_psd_status)
        ) {
            showSheetDialog(psdStatus, findViewById<TextView>(R.id.tv_add_user_psd_status))
        }
    }

    /**
     * 底部弹出框
     */
    private fun showSheetDialog(list: List<String>, tvContent: TextView) {
        // Builds a one-off bottom sheet of the given labels; picking one writes it into tvContent
        // and sets passwordStatus by position, and cancel just closes the sheet.
        val bottomDialog =
            BottomDialog(this@AddUserPasswordActivity, 0, true)
        val inflate = LayoutInflater.from(this@AddUserPasswordActivity)
            .inflate(R.layout.bottom_layout, null, false)
        bottomDialog.setContentView(inflate)
        inflate.findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    bottomDialog.cancel()
                }

            })
        val lvBottom = inflate.findViewById<ListView>(R.id.lv_bottom)
        val commonAdapter = CommonAdapter(this@AddUserPasswordActivity, list)
        lvBottom.adapter = commonAdapter
        lvBottom.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                bottomDialog.cancel()
                tvContent.text = list[position]
                // Any other position leaves passwordStatus unchanged; psdStatus has exactly two
                // entries.
                when (position) {
                    0 -> passwordStatus = 1
                    1 -> passwordStatus = 0
                }
            }

        }
        bottomDialog.show()
    }

    /**
     * Failure and expiredToken only dismiss the dialog and show the message, so the screen stays
     * open with the entered values; onSuccess also finishes.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun expiredToken(msg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
