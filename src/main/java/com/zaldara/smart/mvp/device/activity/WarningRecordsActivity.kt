/*
 * Shows the stored user's alarm records in a pull-to-refresh list and lets the user delete a
 * record after confirming. Records are fetched on every resume and on each swipe. The adapter is
 * built once in onCreate over alarmRecords, which each successful fetch clears, refills in place
 * and then reports with notifyDataSetChanged. A delete goes from the adapter's onActionDel
 * callback through a confirmation dialog to a POST, and a successful delete triggers a fresh
 * fetch. Both requests send one form field, param, holding a JSON object with USER_ID and TOKEN,
 * and treat a response code of 100 as success.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.WarningRecordsAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.model.dto.LockOpenRecordDto
import com.zaldara.smart.mvp.device.model.dto.OpenDoorRecordItem
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import kotlinx.android.synthetic.main.activity_warning_records_layout.*
import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams
import org.json.JSONObject

class WarningRecordsActivity : BaseActivity(), View.OnClickListener, WarningRecordsAdapter.WarningRecordClickAction {

    /**
     * lateinit is safe to use here because onCreate assigns it before onResume starts the first
     * fetch whose callback notifies it.
     */
    private lateinit var warningRecordAdapter: WarningRecordsAdapter
    private var deletePosition: Int = -1
    /**
     * Backing list handed to the adapter. Only getAlarmMsg changes it, and the OK handler in
     * showConfirmDialog reads an item from it by position.
     */
    private var alarmRecords: ArrayList<OpenDoorRecordItem.FRecord> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_records_layout)
        initView()

        swipeRefresh_open_records.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light)

        swipeRefresh_open_records.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefresh_open_records.setRefreshing(true)
                // getAlarmMsg returns before the response arrives. Its onSuccess sets isRefreshing
                // to false again when the data comes in.
                getAlarmMsg()
                swipeRefresh_open_records.setRefreshing(false)
            }
        })

        // A span count of 1 makes the grid a single column of records.
        val gridLayoutManager = GridLayoutManager(this, 1)
        rv_open_records.addItemDecoration(MyRecyclerViewDividerItemDecoration(this,
                1, 1, R.color.color_f))
        gridLayoutManager.isAutoMeasureEnabled = true
        rv_open_records.layoutManager = gridLayoutManager
        warningRecordAdapter = WarningRecordsAdapter(alarmRecords, this)
        warningRecordAdapter.setWarningRecordClickAction(this)

        rv_open_records.adapter = warningRecordAdapter
    }

    override fun onResume() {
        super.onResume()
        showLoadingDialog()
        // This runs on first start too, since onResume follows onCreate, and again each time the
        // screen comes back to the foreground.
        getAlarmMsg()
    }

    private fun initView() {
        iv_open_records_back.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v) {
            iv_open_records_back -> finish()
        }
    }


    private fun showConfirmDialog(commonMsg: String, position: Int) {
        val dialog = Dialog(this)
        val inflate = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tvCancel = inflate.findViewById<TextView>(R.id.tv_cancel)
        val tvOk = inflate.findViewById<TextView>(R.id.tv_ok)
        val tvDesc = inflate.findViewById<TextView>(R.id.tv_desc)
        tvDesc.text = commonMsg

        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        tvOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                deletePosition = position
                showLoadingDialog()
                // The position is resolved only when OK is tapped. Only that record's time goes to
                // the server, as the DATE field.
                deleteAlarmMsg(alarmRecords[position].time)
            }

        })

        dialog.setContentView(inflate)
        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = window.attributes
        lp.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        window.attributes = lp
        dialog.show()
    }

    /**
     * The adapter calls this when a record's delete action is tapped. Nothing is sent until OK is
     * pressed in the dialog.
     */
    override fun onActionDel(position: Int) {
        showConfirmDialog("确定要删除当天记录吗?", position)
    }


    private fun deleteAlarmMsg(time: String) {
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        val mObject = JSONObject()
        mObject.put("DATE", time)
        mObject.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        // the token is stored under the user name
        mObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", mObject.toString())
        // The loading dialog shown by the OK handler is dismissed in both callbacks below.
        finalHttp.post("$SERVER/gYXSTON_SMART/publicS/DeleteAlarmMsg.do?", params, object : AjaxCallBack<Any?>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                val fromJson = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                // On code 100 the whole list is fetched again rather than the row being removed
                // locally. Any other code shows the server's msg and leaves the list as it is.
                if (fromJson.code == 100) {
                    Toast.makeText(this@WarningRecordsActivity, "删除成功", Toast.LENGTH_SHORT).show()
                    getAlarmMsg()
                } else {
                    Toast.makeText(this@WarningRecordsActivity, fromJson.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg)
                dissMissLoadingDialog()
            }

        })
    }


    private fun getAlarmMsg() {
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        val mObject = JSONObject()
        mObject.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        mObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", mObject.toString())
        finalHttp.post("$SERVER/gYXSTON_SMART/publicS/GetAlarmMsg.do?", params, object : AjaxCallBack<Any?>() {

            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                val fromJson = Gson().fromJson(t.toString(), LockOpenRecordDto::class.java)
                swipeRefresh_open_records.isRefreshing = false
                if (fromJson.code == 100) {
                    // The list is cleared before it is refilled, so a fetch replaces the records
                    // rather than appending. For example, with empty data the list ends with 0
                    // items and the else branch shows the empty view.
                    alarmRecords.clear()
                    if (!fromJson.data.isEmpty()) {
                        // The list holds what TimeUtil.convertOpenList returns for the server
                        // data, not the raw response items.
                        alarmRecords.addAll(TimeUtil.convertOpenList(fromJson.data))
                    }

                    // This switches between the list and the empty placeholder. INVISIBLE keeps
                    // the swipe layout's space in the screen layout.
                    if (alarmRecords.size > 0) {
                        swipeRefresh_open_records.visibility = View.VISIBLE
                        rl_open_records_empty.visibility = View.GONE
                        if (warningRecordAdapter != null) {
                            warningRecordAdapter.notifyDataSetChanged()
                        }
                    } else {
                        swipeRefresh_open_records.visibility = View.INVISIBLE
                        rl_open_records_empty.visibility = View.VISIBLE
                    }
                } else {
                    // With a non-100 code, the previous records stay on screen.
                    Toast.makeText(this@WarningRecordsActivity, fromJson.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On failure only the loading dialog is closed. The list and the view visibility stay
            // unchanged.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
            }

        })
    }

}
