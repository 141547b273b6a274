/*
 * Shows one house's devices in a single-column list with swipe-to-delete, and opens a detail or
 * add screen from it. onCreate sets up the views, the adapter and a side-slip wrapper around it.
 * onResume first fills the shared devices list from a JSON copy kept under "dev_list_obj", then
 * asks the server for the list again; a reply with code 100 overwrites that copy. Deleting goes
 * through a confirm dialog and a POST to houseDevDelete.do, and a successful delete requests the
 * whole list again. The DeviceContract.IView callbacks apply results to the same devices list and
 * the same empty-state views.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.content.Intent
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
import com.zaldara.smart.adapter.DeviceAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto.DeviceData
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter

import kotlinx.android.synthetic.main.activity_device_manager_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * Handles row taps from DeviceAdapter, taps on the back and add icons through onClick, and result
 * callbacks through DeviceContract.IView.
 */
class DeviceManagerActivity : BaseActivity(), DeviceAdapter.OnItemClickListener, View.OnClickListener, DeviceContract.IView {

    /**
     * Filled from the "house_id" intent extra in initView. It is sent in the list and delete
     * requests and passed on to the gateway and add screens.
     */
    private var houseId = ""
    private lateinit var deviceAdapter: DeviceAdapter
    /**
     * The list handed to DeviceAdapter. Every refresh path clears and refills this same instance
     * and then notifies the adapter.
     */
    private val devices = ArrayList<DeviceData>()
    private val presenter = DevicePresenter(this)
    /**
     * Index of the row whose deletion was confirmed, set in showConfirmDialog. A value of -1 means
     * none, and onSuccess removes the row at this index only when it is not -1.
     */
    private var tempPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_manager_layout)
        // initView has to run before any list request, because it reads houseId. initRecyclerView
        // sets the layout manager before the adapter is attached.
        initView()
        initRecyclerView()
        deviceAdapter = DeviceAdapter(this, devices)
        deviceAdapter.setOnItemClickListener(this)
        // The adapter built here wraps deviceAdapter, and it is the one set on rv_device_manager.
        // Every later notify call through rv_device_manager.adapter therefore goes to this
        // wrapper.
        SideSlipAdapter.Builder()
                .setAdapter(deviceAdapter)
                .setISlipClickAction(object : SideSlipAdapter.ISlipClickAction {
                    // The slip position is used directly as an index into devices when the delete
                    // is confirmed.
                    override fun onActionDel(position: Int) {
                        //执行删除 ui操作 和 调用接口等
                        showConfirmDialog("确定要删除当前设备?", position)

                    }

                    override fun onActionEdit(position: Int) {

                    }
                })
                .setMode(0)
                .setSlipViewId(R.layout.item_adapter_remove_no_edit_layout)
                .build().apply {
                    rv_device_manager.adapter = this
                }
    }

    override fun onResume() {
        super.onResume()
        // This is the raw response body that getHouseDevList stores after a reply with code 100.
        val cachedList = Sharedpreference.getInstance(this).getstring("dev_list_obj")
        // With nothing cached, the views keep their current state until the network reply arrives.
        if (cachedList.isNotEmpty()) {
            // Example: a cached body whose data is [] leaves devices empty, so the empty view
            // shows and the list is hidden.
            val dt = Gson().fromJson(cachedList.toString(), DeviceDataDto::class.java).data
            devices.clear()
            if (dt.isNotEmpty()) {
                devices.addAll(dt)
            }
            if (devices.isNotEmpty()) {
                if (rv_device_manager.adapter != null) {
                    rv_device_manager.adapter!!.notifyDataSetChanged()
                }
                swipeRefresh_device_manger.visibility = View.VISIBLE
                rl_device_manager_empty.visibility = View.GONE
            } else {
                rl_device_manager_empty.visibility = View.VISIBLE
                swipeRefresh_device_manger.visibility = View.INVISIBLE
            }
        }
        // Runs on every resume, so coming back from the add or detail screens reloads the list.
        getHouseDevList(houseId)
    }

    override fun onItemClick(view: View, position: Int, data: DeviceData) {
        // Only "blelocker" and "blehost" open a screen. A tap on a row of any other DEV_TYPE does
        // nothing.
        when (data.DEV_TYPE) {
            "blelocker" -> {
                val intent = Intent(this@DeviceManagerActivity, IntelligentLockActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // putExtra takes this object only as Serializable or Parcelable, so DeviceData has
                // to stay one of them.
                intent.putExtra("device_obj", data)
                startActivity(intent)
            }
            "blehost" -> {
                val intent = Intent(this@DeviceManagerActivity, IntelligentGateWayDetailActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("device_obj", data)
                // Only the gateway screen gets the house id along with the device.
                intent.putExtra("house_id", houseId)
                startActivity(intent)
            }
        }
    }

    /**
     * 初始化View
     */
    private fun initView() {
        houseId = intent.getStringExtra("house_id")
        iv_device_manager_back.setOnClickListener(this)
        iv_device_manager_add.setOnClickListener(this)
        swipeRefresh_device_manger.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light)
        swipeRefresh_device_manger.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The refresh does nothing while houseId is empty.
                if (houseId.isNotEmpty()) {
                    swipeRefresh_device_manger.isRefreshing = true
                    getHouseDevList(houseId)
                    swipeRefresh_device_manger.isRefreshing = false
                }
            }
        })
    }

    /**
     * 获取设备列表
     */
    private fun getHouseDevList(house_id: String) {
        // Each call builds a new client and sends the whole request as one form field "param"
        // holding a JSON string.
        val finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        val obj: JSONObject = JSONObject()
        obj.put("HOUSE_ID", house_id)
        obj.put("INDEX", "0")
        // The token is read in two steps: the stored USER_NAME value is used as the key under
        // which the token is stored.
        obj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", obj.toString())
        val url = "$SERVER/gYXSTON_SMART/house/houseDevList.do?"
        finalHttp.post(url, ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                // The loading dialog closes before parsing, so it also closes when the code is not
                // 100.
                dissMissLoadingDialog()

                val ad = Gson().fromJson(t.toString(), DeviceDataDto::class.java)
                // Code 100 counts as success for both requests in this class. Any other code shows
                // the server's msg and leaves the list as it was.
                if (ad.code == 100) {
                    swipeRefresh_device_manger.isRefreshing = false
                    dissMissLoadingDialog()
                    // The body saved here is what onResume reads back on the next resume.
                    Sharedpreference.getInstance(this@DeviceManagerActivity).setstring("dev_list_obj", t.toString())

                    val dt = ad.data
                    devices.clear()
                    if (dt.isNotEmpty()) {
                        devices.addAll(dt)
                    }
                    if (devices.isNotEmpty()) {
                        // Written only when the list is non-empty, so an empty reply leaves the
                        // earlier "host_list" value in place.
                        Sharedpreference.getInstance(this@DeviceManagerActivity).setstring("host_list", t.toString())

                        if (rv_device_manager.adapter != null) {
                            rv_device_manager.adapter!!.notifyDataSetChanged()
                        }
                        swipeRefresh_device_manger.visibility = View.VISIBLE
                        rl_device_manager_empty.visibility = View.GONE
                    } else {
                        rl_device_manager_empty.visibility = View.VISIBLE
                        swipeRefresh_device_manger.visibility = View.INVISIBLE
                    }
                } else {
                    Toast.makeText(this@DeviceManagerActivity, ad.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // A failure only logs and closes the loading dialog. The list and the refresh
            // indicator are left unchanged.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }
        })
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        // A span count of 1 makes the grid a single column.
        val gridLayoutManager = GridLayoutManager(this, 1)
        rv_device_manager.addItemDecoration(MyRecyclerViewDividerItemDecoration(this, 1, 1, R.color.color_e))
        gridLayoutManager.isAutoMeasureEnabled = true
        rv_device_manager.layoutManager = gridLayoutManager
    }

    override fun onClick(v: View) {
        // Matches the tapped view against the two header icons by equality.
        when (v) {
            iv_device_manager_back -> {
                finish()
            }
            iv_device_manager_add -> {
                val intent = Intent(this@DeviceManagerActivity, DeviceTypeActivity::class.java)
                intent.putExtra("house_id", houseId)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    /**
     * 删除提示窗口
     */
    private fun showConfirmDialog(commonMsg: String, position: Int) {
        // A new dialog is built for every delete request.
        val dialog = Dialog(this)
        val layout = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tv_cancel: TextView = layout.findViewById(R.id.tv_cancel)
        val tv_ok: TextView = layout.findViewById(R.id.tv_ok)
        val tv_desc: TextView = layout.findViewById(R.id.tv_desc)
        tv_desc.text = commonMsg
        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        tv_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // The index is recorded before the request so that onSuccess can remove that row.
                // delDev's own success path reloads the list instead.
                tempPosition = position
                showLoadingDialog()
                // The serial number is read from devices at the moment OK is tapped.
                delDev(devices[position].DEV_SN)
            }
        })
        dialog.setContentView(layout)
        // A transparent window background lets the inflated layout's own background show instead
        // of the dialog's default frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params = dialog.window!!.attributes
        params!!.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        dialog.window!!.attributes = params
        dialog.show()
    }

    /**
     * 删除设备
     */
    private fun delDev(sn: String) {
        val finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        val obj: JSONObject = JSONObject()
        // The server identifies the device to delete by house id together with serial number.
        obj.put("HOUSE_ID", houseId)
        obj.put("DEV_SN", sn)
        obj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", obj.toString())
        val url = "$SERVER/gYXSTON_SMART/house/houseDevDelete.do?"
        finalHttp.post(url, ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---", t.toString())
                dissMissLoadingDialog()
                val crd = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                // On success the full list is requested again rather than the row being removed
                // locally.
                if (crd.code == 100) {
                    Toast.makeText(this@DeviceManagerActivity, "删除成功", Toast.LENGTH_SHORT).show()
                    getHouseDevList(houseId)
                } else {
                    Toast.makeText(this@DeviceManagerActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }
        })
    }

    /**
     * Applies the same rule as getHouseDevList: a non-empty list shows the list view, and an empty
     * one shows the empty view.
     */
    override fun getDeviceListSuccess(deviceData: List<DeviceData>) {
        swipeRefresh_device_manger.isRefreshing = false
        dissMissLoadingDialog()
        devices.clear()
        if (deviceData.isNotEmpty()) {
            devices.addAll(deviceData)
        }
        if (devices.isNotEmpty()) {
            if (rv_device_manager.adapter != null) {
                rv_device_manager.adapter!!.notifyDataSetChanged()
            }
            swipeRefresh_device_manger.visibility = View.VISIBLE
            rl_device_manager_empty.visibility = View.GONE
        } else {
            rl_device_manager_empty.visibility = View.VISIBLE
            swipeRefresh_device_manger.visibility = View.INVISIBLE
        }
    }

    /**
     * Clears the refresh indicator and the loading dialog so that neither stays on screen after an
     * error.
     */
    override fun onFailMsg(errorMsg: String) {
        swipeRefresh_device_manger.isRefreshing = false
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(successMsg: String) {
        swipeRefresh_device_manger.isRefreshing = false
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        // Example: with 3 devices and tempPosition 1, row 1 is removed, notifyItemRemoved(1) runs,
        // and then notifyItemChanged(1, 1) runs. Its payload is the count of rows from the removed
        // index onward, 2 - 1.
        if (tempPosition != -1) {
            devices.removeAt(tempPosition)
            rv_device_manager.adapter!!.notifyItemRemoved(tempPosition)//刷新被删除的地方
            rv_device_manager.adapter!!.notifyItemChanged(tempPosition, devices.size - tempPosition)
        }
        // After a removal, a non-empty list also gets a full notifyDataSetChanged. An empty list
        // switches to the empty view.
        if (devices.isNotEmpty()) {
            rl_device_manager_empty.visibility = View.GONE
            swipeRefresh_device_manger.visibility = View.VISIBLE
            if (rv_device_manager.adapter != null) {
                rv_device_manager.adapter!!.notifyDataSetChanged()
            }
        } else {
            rl_device_manager_empty.visibility = View.VISIBLE
            swipeRefresh_device_manger.visibility = View.INVISIBLE
        }
    }

    /**
     * Handles an expired token the same way as a failure: the spinners are cleared and the message
     * is shown. No other action is taken.
     */
    override fun expiredToken(msg: String) {
        swipeRefresh_device_manger.isRefreshing = false
        dissMissLoadingDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
