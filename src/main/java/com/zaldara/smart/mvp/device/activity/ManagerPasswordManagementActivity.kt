/*
 * Shows the remote passwords of one lock, taken from the serialized device record passed in the
 * intent, and lets the user refresh the list, open a row for editing, add a password or confirm a
 * deletion. The list has two sources. onResume first fills it from a cached JSON response keyed by
 * the lock serial, then calls lockerRmtPwdsList, which posts to the server and, on code 100,
 * replaces both the cache and the list. One passwords list backs PasswordAdapter, which is wrapped
 * in a SideSlipAdapter so rows slide open to a delete action. A deletion's row index is carried in
 * tempPosition from the confirm dialog to onSuccess.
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
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.PasswordAdapter
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.CardDto
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.DeviceSnDataDto
import com.zaldara.smart.mvp.device.model.dto.FingerDto
import com.zaldara.smart.mvp.device.model.dto.HouseDto
import com.zaldara.smart.mvp.device.model.dto.PasswordDto
import com.zaldara.smart.mvp.device.model.dto.RoomAddDto
import com.zaldara.smart.mvp.device.model.dto.RoomDto
import com.zaldara.smart.mvp.device.model.dto.RoomListDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter

import kotlinx.android.synthetic.main.activity_manager_password_mangement_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

@Suppress("DEPRECATION", "NAME_SHADOWING")
class ManagerPasswordManagementActivity : BaseActivity(), View.OnClickListener,
    PasswordAdapter.OnItemClickListener, DeviceContract.IView {

    /**
     * Built with this activity, which implements DeviceContract.IView, so the IView overrides
     * further down are this screen's handlers for presenter results.
     */
    private val presenter = DevicePresenter(this)
    private lateinit var passwordAdapter: PasswordAdapter
    /**
     * The single list shared by reference with PasswordAdapter. Every refresh clears and refills
     * it in place rather than reassigning it, so the adapter keeps seeing the same instance.
     */
    private val passwords = arrayListOf<PasswordDto.Password>()
    /**
     * Set only in initView from the "device_obj" extra. Reading it before initView runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceData: DeviceDataDto.DeviceData
    /**
     * Lock serial, used as the suffix of the cache key "faraway_list_obj" + devSn and passed on to
     * the add screen.
     */
    private var devSn = ""
    private var bleMac = ""
    /**
     * -1 means no row is waiting for deletion. It is set when the user confirms the delete dialog
     * and read in onSuccess.
     */
    private var tempPosition = -1

    /**
     * 重写oncreate
     * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manager_password_mangement_layout)
        // Must run before onResume, which needs deviceData and devSn to read the cache and build
        // the request.
        initView()
        iv_password_manager_add.visibility = View.GONE  //这里先隐藏添加按钮
        swipeRefresh_password_manager.setColorSchemeResources (android.R.color.holo_blue_bright,
            android.R.color.holo_green_light, android.R.color.holo_orange_light)
        // Pull-to-refresh reloads from the server. The spinner is switched off when the server
        // answer is handled.
        swipeRefresh_password_manager.setOnRefreshListener {
            swipeRefresh_password_manager.isRefreshing = true
            lockerRmtPwdsList()
        }

        // A span count of 1 lays the rows out as a single vertical column.
        val layoutManager = GridLayoutManager(this, 1)
        rv_password_manager.addItemDecoration(MyRecyclerViewDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 1, R.color.color_e))
        //让显示内容自适应
        layoutManager.isAutoMeasureEnabled = true
        rv_password_manager.layoutManager = layoutManager
        passwordAdapter = PasswordAdapter(this, passwords)
        passwordAdapter.setOnItemClickListener(this)
        // Wraps passwordAdapter so each row can slide to a remove-only action view. The edit
        // action is left empty.
        val sideSlipAdapter = SideSlipAdapter.Builder()
                .setAdapter(passwordAdapter)
                .setISlipClickAction(object : SideSlipAdapter.ISlipClickAction {
                    override fun onActionEdit(position: Int) {
                    }
                    override fun onActionDel(position: Int) {
                        // Only rows whose passwordNum is above 10 can be deleted. For example,
                        // passwordNum 10 shows the toast and 11 opens the confirm dialog. position
                        // indexes passwords directly.
                        if(passwords[position].passwordNum > 10){
                            showConfirmDialog("确定要删除当前密码?", position)
                        }else{
                            Toast.makeText(this@ManagerPasswordManagementActivity, "前10位默认密码不能删除", Toast.LENGTH_SHORT).show()
                        }
                    }
                }).setMode(0).setSlipViewId(R.layout.item_adapter_remove_no_edit_layout).build()
        // The recycler holds the wrapper, so the notify calls elsewhere go through
        // rv_password_manager.adapter rather than passwordAdapter.
        rv_password_manager.adapter = sideSlipAdapter
    }


    /**
     * 加载所有锁具密码列表信息
     * */
    private fun lockerRmtPwdsList() {
        var finalHttp = FinalHttp()
        var ajaxParams = AjaxParams()

        // The request body is one form field, "param", holding a JSON string with the lock serial
        // and the token.
        var jsonObject = JSONObject()
        var url =
            "$SERVER/gYXSTON_SMART/blelocker/lockerRmtPwdsList.do?"   //密码链接申请
        jsonObject.put("LOCKER_SN",deviceData.DEV_SN)
        // Two-step lookup: the stored user name is read first, then used as the key of the token
        // string.
        jsonObject.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", jsonObject.toString())

        finalHttp.post(url,ajaxParams,object : AjaxCallBack<Any>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", "lockerRmtPwdsList answered")
                dissMissLoadingDialog()
                // The raw response is parsed into PasswordDto. Code 100 means success; any other
                // code only toasts the server's msg and leaves the list untouched.
                val passwordList =
                    Gson().fromJson(o.toString(), PasswordDto::class.java)
                swipeRefresh_password_manager.isRefreshing = false
                if (passwordList.code == 100){  //这是成功的前提
                    // Caches the raw response per lock, so the next onResume can show this list at
                    // once, before the network answers.
                    Sharedpreference.getInstance(this@ManagerPasswordManagementActivity).setstring("faraway_list_obj" + devSn, o.toString())
                    passwords.clear()
                    passwords.addAll(passwordList.data)
                    // An empty result swaps the list for the placeholder. INVISIBLE keeps the
                    // refresh layout's space in the screen.
                    if (passwords.size > 0) {    //根据用户请求返回的密码数量设置缺省时图片的显示隐藏
                        rl_password_manager_empty.visibility = View.GONE
                        swipeRefresh_password_manager.visibility = View.VISIBLE
                        if (rv_password_manager.adapter != null) {
                            rv_password_manager.adapter!!.notifyDataSetChanged()
                        }
                    } else {
                        rl_password_manager_empty.visibility = View.VISIBLE
                        swipeRefresh_password_manager.visibility = View.INVISIBLE
                    }

                }else{
                    Toast.makeText(this@ManagerPasswordManagementActivity, passwordList.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // Only closes the loading dialog. The list, the cache and the refresh spinner stay as
            // they were.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
            }
        })

    }

    /**
     * 初始化视图
     * */
    private fun initView() {
        iv_password_manager_add.setOnClickListener(this)
        iv_password_manager_back.setOnClickListener(this)
        // The cast throws if the extra is absent or of another type, so every caller must put a
        // DeviceDataDto.DeviceData under "device_obj".
        deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData
        devSn = deviceData.DEV_SN
        bleMac = deviceData.LOC_MAC
    }

    override fun onResume() {
        super.onResume()
        // Only a non-empty cached string is parsed and shown. The network request below then
        // replaces it.
        val passwordSpObject = Sharedpreference.getInstance(this@ManagerPasswordManagementActivity).getstring("faraway_list_obj" + devSn)
        if(passwordSpObject.isNotEmpty()){
            val passwordList =
                Gson().fromJson(passwordSpObject, PasswordDto::class.java)
            passwords.clear()
            passwords.addAll(passwordList.data)
            if(passwords.size>0){
                rl_password_manager_empty.visibility = View.GONE
                swipeRefresh_password_manager.visibility = View.VISIBLE
                if (rv_password_manager.adapter != null) {
                    rv_password_manager.adapter!!.notifyDataSetChanged()
                }
            }else{
                rl_password_manager_empty.visibility = View.VISIBLE
                swipeRefresh_password_manager.visibility = View.INVISIBLE
            }
        }

        // Runs on every resume, so coming back from the add or edit screen reloads the list from
        // the server.
        lockerRmtPwdsList()  //本界面要用到加载所有密码的服务，直接去调用它
    }
    /**
     * 给控件添加事件的监听
     * */
    override fun onClick(v: View) {
        if (v == iv_password_manager_add){
            val intent = Intent(this@ManagerPasswordManagementActivity, AddManagerPasswordActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK //添加新的task栈
            intent.putExtra("dev_sn", devSn) //lockerSn
            startActivity(intent)   //跳到添加密码界面
        }else if(v == iv_password_manager_back){
            finish()
        }
    }


    /**
     * 给itemView添加点击事件跳转到编辑界面
     * */
    override fun onItemClick(view: View, position: Int, password: PasswordDto.Password) {

        val intent = Intent(this@ManagerPasswordManagementActivity, EditManagerPasswordActivity::class.java)
        // The row is passed serialized, together with the serial, the BLE MAC and the whole device
        // record that the edit screen receives.
        intent.putExtra("psd_obj", password) //直接以序列化的方式传值,点击那个item
        intent.putExtra("dev_sn", deviceData.DEV_SN)
        intent.putExtra("ble_mac", bleMac)
        intent.putExtra("device_obj", deviceData)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK //添加新的task栈
        startActivity(intent)   //跳到编辑密码界面
    }

    /**
     * 显示弹窗
     * */
    private fun showConfirmDialog(commonMsg:String, position: Int) {
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val ok = view.findViewById<TextView>(R.id.tv_ok)
        val desc = view.findViewById<TextView>(R.id.tv_desc)
        desc.text = commonMsg
        cancel.setOnClickListener {
            dialog.dismiss()
        }

        ok.setOnClickListener {
            dialog.dismiss()
            // Confirming only records the row and shows the loading dialog. The row is removed
            // later, in onSuccess.
            tempPosition = position
            showLoadingDialog()
        }

        dialog.setContentView(view)
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = window.attributes
        // Converts 690 px to dp and back to px before using it as the dialog width. The
        // transparent background lets the inflated layout draw its own shape.
        lp.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690F).toFloat())
        window.attributes = lp

        dialog.show()
    }

    /**
     * 获取密码数据
     * */
    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {
        swipeRefresh_password_manager.isRefreshing = false
        dissMissLoadingDialog()
        this.passwords.clear()
        this.passwords.addAll(passwords)
        if (this.passwords.size > 0) {
            rl_password_manager_empty.visibility = View.GONE
            swipeRefresh_password_manager.visibility = View.VISIBLE
            if (rv_password_manager.adapter != null) {
                rv_password_manager.adapter!!.notifyDataSetChanged()
            }
        } else {
            rl_password_manager_empty.visibility = View.VISIBLE
            swipeRefresh_password_manager.visibility = View.INVISIBLE
        }
    }

    override fun getCardSuccess(cards: List<CardDto.Card>) {
    }

    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {
    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {
    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {
    }

    override fun delRoomSuccess() {
    }

    /**
     * Shows the empty placeholder whatever the list currently holds.
     */
    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
        rl_password_manager_empty.visibility = View.VISIBLE
        swipeRefresh_password_manager.visibility = View.INVISIBLE
    }

    /**
     * 删除密码
     * */
    override fun onSuccess(successMsg: String) {
        dissMissLoadingDialog()
        swipeRefresh_password_manager.isRefreshing = false
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        // Example: with 5 rows and tempPosition 2, the third row is removed and
        // notifyItemRangeChanged(2, 2) refreshes the two rows that moved up.
        if(tempPosition != -1){
            passwords.removeAt(tempPosition) //此处使用全局变量判断
            rv_password_manager.adapter!!.notifyItemRemoved(tempPosition)
            rv_password_manager.adapter!!.notifyItemRangeChanged(tempPosition, passwords.size - tempPosition)
        }

        // Runs after any removal, so deleting the last row switches the screen to the placeholder.
        if (this.passwords.size > 0) {
            rl_password_manager_empty.visibility = View.GONE
            swipeRefresh_password_manager.visibility = View.VISIBLE
            if (rv_password_manager.adapter != null) {
                rv_password_manager.adapter!!.notifyDataSetChanged()
            }
        } else {
            rl_password_manager_empty.visibility = View.VISIBLE
            swipeRefresh_password_manager.visibility = View.INVISIBLE
        }

    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {
    }

    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {
    }

    override fun getHouseListSuccess(houses: List<HouseDto.House>) {
    }

    /**
     * 过期的token
     * */
    override fun expiredToken(msg: String) {
        dissMissLoadingDialog()
        swipeRefresh_password_manager.isRefreshing = false
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
