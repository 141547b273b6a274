/*
 * Creates an administrator password for the device whose serial arrives as the "dev_sn" extra.
 * initView wires the row, label and icon of each setting to the same click handler and pre-fills a
 * random six-digit password. Bottom-sheet lists set the status and the validity type, and date
 * pickers fill the start and end fields. Saving validates the form, shows a loading dialog and
 * hands the values to DevicePresenter, whose result comes back through onSuccess or onFailMsg. The
 * period rows are shown only while the type label reads the time-period option, checked at start
 * and after every sheet choice.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.view.BottomDialog

import kotlinx.android.synthetic.main.activity_add_manager_password_layout.*

import java.security.SecureRandom
import java.util.Calendar

class AddManagerPasswordActivity : BaseActivity(),View.OnClickListener,DeviceContract.IView {

    /**
     * Built with this activity as its view, so results arrive in onSuccess and onFailMsg below.
     */
    private val presenter = DevicePresenter(this)  //mvp
    /**
     * Sheet entries for the status; the chosen position decides passwordStatus in showSheetDialog.
     */
    private val psdStatus = listOf("正常", "禁用")
    private val pwdType = listOf("长期有效", "时段密码")  //  0 长期  1 时段
    private var devSn = ""//设备序列号
    /**
     * Sent as the status argument: 1 for the first status entry and 0 for the second, starting at
     * 1 to match the first entry.
     */
    private var passwordStatus = 1 //密码类型

    /**
     * Dismisses the loading dialog shown when saving; the screen stays open so the form can be
     * sent again.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Dismisses the loading dialog shown when saving, shows the presenter's message and ends the
     * screen.
     */
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_manager_password_layout)
        initView()
    }

    private fun initView(){
        iv_add_manager_password_back.setOnClickListener(this)
        tv_add_manager_password_save.setOnClickListener(this)
        rl_add_manager_psd_status.setOnClickListener(this)
        tv_add_manager_psd_status.setOnClickListener(this)
        iv_add_manager_psd_status.setOnClickListener(this)
        rl_add_manager_psd_star_time.setOnClickListener(this)
        tv_add_manager_psd_star_time.setOnClickListener(this)
        iv_add_manager_psd_star_time.setOnClickListener(this)
        rl_add_manager_psd_end_time.setOnClickListener(this)
        tv_add_manager_psd_end_time.setOnClickListener(this)
        iv_add_manager_psd_end_time.setOnClickListener(this)
        rl_add_manager_psd_statuslx.setOnClickListener(this)
        iv_add_manager_psd_statuslx.setOnClickListener(this)
        tv_add_manager_psd_statuslx.setOnClickListener(this)

        // The launching Intent is expected to carry the device serial under "dev_sn".
        devSn = intent.getStringExtra("dev_sn")
        // nextInt(900000) yields 0 to 899999, so adding 100000 gives 100000 to 999999: always six
        // digits, e.g. 0 becomes 100000 and 899999 becomes 999999.
        et_add_manager_password.setText((SecureRandom().nextInt(900000) + 100000).toString()) //设置默认密码

        //是否是时段密码
        if ("时段密码".equals(tv_add_manager_psd_statuslx.text)){
            rl3.visibility= View.VISIBLE
            rl4.visibility= View.VISIBLE
            v5.visibility= View.VISIBLE
        }else{
            rl3.visibility= View.GONE
            rl4.visibility= View.GONE
            v5.visibility= View.GONE
        }
    }

    override fun onClick(v: View) {
        if (v == iv_add_manager_password_back) {
            finish()
        }else if (v == tv_add_manager_password_save) {//添加密码
            //密码备注
            val remarkText = et_add_manager_mc.text
            if (remarkText.isEmpty()) {
                Toast.makeText(this,"请输入备注", Toast.LENGTH_SHORT).show()
                return
            }
            //密码内容
            val passwordText = et_add_manager_password.text
            if (passwordText.isEmpty()) {
                Toast.makeText(this,"请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            // Start and end are required only for the time-period type; for the long-term type,
            // whatever text the fields hold is still passed along.
            if ("时段密码".equals(tv_add_manager_psd_statuslx.text)){
                if (tv_add_manager_psd_star_time.text.isEmpty()) {
                    Toast.makeText(this,"请选择开始时间", Toast.LENGTH_SHORT).show()
                    return
                }
                if (tv_add_manager_psd_end_time.text.isEmpty()) {
                    Toast.makeText(this,"请选择结束时间", Toast.LENGTH_SHORT).show()
                    return
                }
            }

            showLoadingDialog()
            val remark = et_add_manager_mc.text.toString()  //备注
            val password = et_add_manager_password.text.toString()
            val start = tv_add_manager_psd_star_time.text.toString()
            val end = tv_add_manager_psd_end_time.text.toString()
            // The status comes from passwordStatus; the validity type itself is not passed, only
            // the start and end text.
            presenter.addAdminDevicePassWord(devSn, remark, password, start, end, passwordStatus)
        } else if (v == rl_add_manager_psd_status || v == tv_add_manager_psd_status || v == iv_add_manager_psd_status) {
            showSheetDialog(psdStatus, tv_add_manager_psd_status)
        } else if (v == rl_add_manager_psd_statuslx || v == iv_add_manager_psd_statuslx || v == tv_add_manager_psd_statuslx) {
            showSheetDialog(pwdType, tv_add_manager_psd_statuslx)
        } else if (v == rl_add_manager_psd_star_time || v == tv_add_manager_psd_star_time || v == iv_add_manager_psd_star_time) {
            showTimeSelector(tv_add_manager_psd_star_time)
        } else if (v == rl_add_manager_psd_end_time || v == tv_add_manager_psd_end_time || v == iv_add_manager_psd_end_time) {
            showTimeSelector(tv_add_manager_psd_end_time)
        }
    }

    /**
     * Opens a bottom sheet listing the given strings. Picking one writes it into tvContent and
     * updates passwordStatus when tvContent is the status label. It then re-checks which period
     * rows to show, since the type label may have just changed.
     */
    private fun showSheetDialog(list: List<String>, tvContent: TextView){
        val dialog = BottomDialog(this@AddManagerPasswordActivity, 0, true)
        val view = LayoutInflater.from(this@AddManagerPasswordActivity)
                .inflate(R.layout.bottom_layout, null, false)
        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener({
            dialog.cancel()
        })
        view.findViewById<ListView>(R.id.lv_bottom).apply { this.adapter = CommonAdapter(this@AddManagerPasswordActivity, list) }
                .setOnItemClickListener { parent, view, position, id ->
                    dialog.cancel()
                    tvContent.text = list[position]
                    // Only the status label changes passwordStatus; with a two-entry list,
                    // positions other than 0 and 1 cannot occur.
                    if (tvContent == tv_add_manager_psd_status) when(position){
                        0 -> {passwordStatus = 1}
                        1 -> {passwordStatus = 0}
                    }

                    //是否是时段密码
                    if ("时段密码".equals(tv_add_manager_psd_statuslx.text)){
                        rl3.visibility=View.VISIBLE
                        rl4.visibility=View.VISIBLE
                        v5.visibility=View.VISIBLE
                    }else{
                        rl3.visibility=View.GONE
                        rl4.visibility=View.GONE
                        v5.visibility=View.GONE
                    }
                }
        dialog.show()

    }

    /**
     * Shows a date picker opened at today's date and limited to year, month and day by setType. It
     * writes the chosen date, formatted by TimeUtil, into tvTimeShow; start and end are not
     * compared with each other.
     */
    private fun showTimeSelector(tvTimeShow: TextView){
        val builder = TimePickerBuilder(this@AddManagerPasswordActivity,
                OnTimeSelectListener { date, clickview ->
                    val mCalendar = Calendar.getInstance()
                    mCalendar.time = date
                    val start = TimeUtil.getFormatYearMonthDay(mCalendar)
                    tvTimeShow.text = start
                })
                .setTitleText("")
                .setTitleBgColor(ContextCompat.getColor(this@AddManagerPasswordActivity, R.color.color_f7))
                .setTitleColor(ContextCompat.getColor(this@AddManagerPasswordActivity, R.color.color_f))
                .setSubmitColor(ContextCompat.getColor(this@AddManagerPasswordActivity, R.color.color_12b3f1))
                .setCancelColor(ContextCompat.getColor(this@AddManagerPasswordActivity, R.color.color_12b3f1))
                .setType(booleanArrayOf(true, true, true, false, false, false))
        val pvTime = builder.build()
        pvTime.setDate(Calendar.getInstance())
        pvTime.show()
    }
}
