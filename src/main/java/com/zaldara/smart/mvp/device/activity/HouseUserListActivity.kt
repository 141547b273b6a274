/*
 * Lists the user names attached to one house and lets the owner remove them or open a screen to
 * add one. The house comes from the launching intent, and every request sends its HOUSE_ID with
 * the owner id and token from shared preferences. onResume shows the loading dialog and calls
 * houseUserList, which posts to the server and refills the shared users list that the adapter
 * displays. A swipe-delete opens a confirm dialog; confirming posts houseDeleteUser with
 * users[position], and on success the list is fetched again. The loading dialog is dismissed in
 * whichever callback ends each request chain.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.HouseUserAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.HouseDto
import com.zaldara.smart.mvp.device.model.dto.HouseUserDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter
import kotlinx.android.synthetic.main.activity_house_list_layout.*
import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams
import org.json.JSONObject

class HouseUserListActivity : BaseActivity(), View.OnClickListener,DeviceContract.IView {


    /**
     * Holds only USER_NAME strings; the same instance is passed to HouseUserAdapter, so it is
     * cleared and refilled in place and never replaced.
     */
    private val users: ArrayList<String> = ArrayList()

    private lateinit var userAdapter: HouseUserAdapter
    private var tempPosition: Int = -1
    private lateinit var house:HouseDto.House

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_house_list_layout)
        val iv_edit_house_back = findViewById<ImageView>(R.id.iv_edit_house_back)
        iv_edit_house_back.setOnClickListener(this)
        // The launching intent must carry a HouseDto.House under "house_obj"; if it is missing,
        // the non-null cast throws and onCreate fails.
        house = intent.getSerializableExtra("house_obj") as HouseDto.House

        add_house_user.setOnClickListener(this)
        iv_edit_house_back.setOnClickListener(this)

        swipeRefresh_house.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light)

        //给swiperefreshLayout设置一个监听
        swipeRefresh_house.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            //重写onRefresh方法，在这里写需要刷新的东西
            override fun onRefresh() {
                // houseUserList only posts the request and returns, so the spinner is cleared
                // before any response arrives; the list updates later in the callback.
                swipeRefresh_house.isRefreshing = true
                houseUserList()
                swipeRefresh_house.isRefreshing = false
            }

        })

        val mContext = this
        // A span count of 1 makes the grid a single-column list.
        val linearLayoutManager = GridLayoutManager(mContext, 1)
        rv_house.addItemDecoration(MyRecyclerViewDividerItemDecoration(mContext, 1, 1, R.color.color_e))
        linearLayoutManager.isAutoMeasureEnabled = true
        rv_house.layoutManager = linearLayoutManager
        userAdapter = HouseUserAdapter(mContext, users)
        // The RecyclerView gets the SideSlipAdapter wrapper, not userAdapter itself; positions
        // reported by the slip actions index into users.
        rv_house.adapter = SideSlipAdapter.Builder()
                .setAdapter(userAdapter)
                .setISlipClickAction(object : SideSlipAdapter.ISlipClickAction {
                    override fun onActionDel(position: Int) {
                        showConfirmDialog("确定要删除该房屋用户?", position)
                    }

                    // Left empty, so the edit action does nothing here.
                    override fun onActionEdit(position: Int) {

                    }
                })
                .setMode(0)
                .setSlipViewId(R.layout.item_adapter_remove_no_edit_layout)
                .build()


    }

    override fun onResume() {
        super.onResume()
        // Each return to this screen, including coming back from AddHouseUserActivity, reloads the
        // list from the server.
        showLoadingDialog()
        houseUserList()
    }

    private fun showConfirmDialog(commonMsg: String, position: Int) {
        val mContext = this
        val delDialog = Dialog(mContext)
        val view = layoutInflater.inflate(R.layout.dialog_confim_layout, null)

        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_ok = view.findViewById<TextView>(R.id.tv_ok)
        val tv_desc = view.findViewById<TextView>(R.id.tv_desc)

        tv_desc.text = commonMsg

        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                delDialog.dismiss()
            }
        })
        tv_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Records the chosen row before the dialog closes; the delete request itself uses
                // the name read at that moment from users.
                tempPosition = position
                delDialog.dismiss()
                showLoadingDialog()
                houseDeleteUser(users[position])
            }

        })
        delDialog.setContentView(view)

        val window = delDialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val wl = window.attributes
        // The width is 690 converted from px to dp and back to px through ScreenUtils.
        wl.width = ScreenUtils.dp2px(mContext, ScreenUtils.px2dp(mContext, 690.toFloat()).toFloat())
        window.attributes = wl
        delDialog.show()
    }

    override fun onClick(v: View) {
        if (v == iv_edit_house_back) {
            finish()
        } else if (v == add_house_user) {
            val intent = Intent(this, AddHouseUserActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The same house object is forwarded, so the added user goes to this house.
            intent.putExtra("house_obj",house)
            startActivity(intent)
        }
    }

    private fun houseUserList() {
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        val jo = JSONObject()
        jo.put("HOUSE_ID", house.HOUSE_ID)
        jo.put("OWN_ID", SharedPreferencesUtils.getString("USER_ID"))
        // The token is read from preferences under a key equal to the stored user name, not under
        // a fixed key.
        jo.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jo.toString())
        finalHttp.post("$SERVER/gYXSTON_SMART/house/houseUserList.do", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                // Dismissed before parsing, so every response ends the loading state, including
                // one from a delete's follow-up reload.
                dissMissLoadingDialog()
                // An empty body is ignored and the current list stays on screen.
                if (o.toString().isEmpty()) {
                    return
                }
                val userDto = Gson().fromJson<HouseUserDto>(o.toString(), HouseUserDto::class.java)
                // Only code 100 counts as success; any other code shows the server's msg and
                // leaves the list unchanged.
                if (userDto!!.code == 100) {
                    users.clear()
                    // For example, two returned users fill users with two names and show the list;
                    // zero users or a null data field hide the list and show the empty view
                    // instead.
                    if (userDto.data != null && userDto.data!!.size > 0) {
                        for (user in userDto.data) {
                            users.add(user.USER_NAME)
                        }
                        // The synthetic view lookups are checked for null before the adapter is
                        // told the data changed.
                        if (rv_house != null) {
                            if (rv_house!!.adapter != null) {
                                rv_house!!.adapter!!.notifyDataSetChanged()
                            }
                        }
                        swipeRefresh_house.visibility = View.VISIBLE
                        rl_house_empty.visibility = View.GONE
                    } else {
                        swipeRefresh_house.visibility = View.GONE
                        rl_house_empty.visibility = View.VISIBLE
                    }
                } else {
                    Toast.makeText(this@HouseUserListActivity, userDto.msg, Toast.LENGTH_SHORT).show()
                }

            }

            // A network failure only closes the loading dialog; there is no message and the old
            // list remains.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }

        })
    }

    //删除房屋用户
    private fun houseDeleteUser(USER_NAME: String?) {
        val finalHttp = FinalHttp()
        val params = AjaxParams()
        val jo = JSONObject()
        jo.put("HOUSE_ID", house.HOUSE_ID)
        jo.put("OWN_ID", SharedPreferencesUtils.getString("USER_ID"))
        jo.put("USER_NAME", USER_NAME)
        jo.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param", jo.toString())
        // the token is left out of the log
        Log.e("yyyy-houseDeleteUser---", JSONObject(jo.toString()).apply { remove("TOKEN") }.toString())

        finalHttp.post("$SERVER/gYXSTON_SMART/house/houseDeleteUser.do", params, object : AjaxCallBack<Any>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                // With no body the chain stops here, so the dialog is closed now rather than by a
                // reload.
                if (o.toString().isEmpty()) {
                    dissMissLoadingDialog()
                    return
                }
                val commR = Gson().fromJson<CommonResultDo>(o.toString(), CommonResultDo::class.java)
                if (commR.code == 100) {
                    Toast.makeText(this@HouseUserListActivity, "删除成功", Toast.LENGTH_SHORT).show()
                    // The loading dialog stays open because houseUserList dismisses it when its
                    // own response arrives, so the refreshed list replaces the deleted row.
                    houseUserList()
                } else {
                    dissMissLoadingDialog()
                    Toast.makeText(this@HouseUserListActivity, commR.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On failure nothing is reloaded, so the row stays in the list.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                dissMissLoadingDialog()
            }

        })
    }
}
