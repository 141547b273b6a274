/*
 * Shows the user's houses as a single-column list with slide-out delete and edit actions, a search
 * box, pull-to-refresh and an add button. Houses arrive in two ways: a direct HTTP post to the
 * house list endpoint (on resume, on pull-to-refresh and after a delete), and the presenter's
 * search, whose answer comes back through getHouseListSuccess. Both paths clear and refill the one
 * houses list that the adapter reads, then call notifyDataSetChanged on the RecyclerView's
 * adapter. Every position used by a click or slide action is therefore an index into that list. A
 * loading dialog on the host activity is shown before each request and dismissed in its callbacks.
 */
package com.zaldara.smart.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.HouseAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.activity.AddHouseActivity
import com.zaldara.smart.mvp.device.activity.DeviceManagerActivity
import com.zaldara.smart.mvp.device.activity.EditHouseActivity
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.BluetoothDataDto
import com.zaldara.smart.mvp.device.model.dto.CardDto
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.model.dto.DeviceSnDataDto
import com.zaldara.smart.mvp.device.model.dto.FingerDto
import com.zaldara.smart.mvp.device.model.dto.HouseDto
import com.zaldara.smart.mvp.device.model.dto.LockDto
import com.zaldara.smart.mvp.device.model.dto.LockRecordDto
import com.zaldara.smart.mvp.device.model.dto.PasswordDto
import com.zaldara.smart.mvp.device.model.dto.RoomAddDto
import com.zaldara.smart.mvp.device.model.dto.RoomDto
import com.zaldara.smart.mvp.device.model.dto.RoomListDto
import com.zaldara.smart.mvp.device.model.dto.VersionDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.view.MySearchView
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * The host activity is cast to HomeActivity in many places for the loading dialog, so this
 * fragment must be hosted by HomeActivity or those casts throw.
 */
class DeviceFragment : Fragment(), TextView.OnEditorActionListener, HouseAdapter.OnItemClickListener,
    View.OnClickListener, DeviceContract.IView {

    /**
     * Built with this fragment as its view when the fragment is constructed, before any view
     * exists, which is why the callbacks below check view or activity before touching the UI.
     */
    private val presenter = DevicePresenter(this)
    private lateinit var houseAdapter: HouseAdapter
    /**
     * HouseAdapter keeps a reference to this list, so it is only ever cleared and refilled in
     * place, never reassigned.
     */
    private val houses = ArrayList<HouseDto.House>()
    private var tempPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_layout, container, false)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        (activity as HomeActivity).showLoadingDialog()
        getHouseList();
        if (requireView().findViewById<RecyclerView>(R.id.rv_house)!!.adapter != null) {
            requireView().findViewById<RecyclerView>(R.id.rv_house)!!.adapter!!.notifyDataSetChanged()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house)!!.visibility =
            View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.rl_house_empty)!!.visibility = View.GONE
    }

    /**
     * Sends the request as a JSON object in the single form field "param". The token is read from
     * preferences using the stored USER_NAME value as the key. On code 100 it re-fetches the list,
     * and that fetch dismisses the loading dialog; on any other code it dismisses the dialog
     * itself and shows the server's msg.
     */
    private fun houseDelete(houseId: String) {
        val fh = FinalHttp()
        val ajaxParams = AjaxParams()
        val param = JSONObject()
        param.put("HOUSE_ID", houseId)
        param.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        param.put(
            "TOKEN",
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME"))
        )
        ajaxParams.put("param", param.toString())
        fh.post(
            "$SERVER/gYXSTON_SMART/house/houseDelete.do?",
            ajaxParams,
            object : AjaxCallBack<Any?>() {
                override fun onSuccess(o: Any?) {
                    super.onSuccess(o)
                    Log.e("yyyy-s---", o.toString())
                    // The user may have left the tab before the answer came.
                    if (activity == null) {
                        return
                    }
                    val gson = Gson()
                    val crd = gson.fromJson(o.toString(), CommonResultDo::class.java)
                    // Code 100 is the success code here and in getHouseList.
                    if (crd.code == 100) {
                        Toast.makeText(activity as HomeActivity, "删除成功", Toast.LENGTH_SHORT).show()
                        getHouseList()
                    } else {
                        (activity as HomeActivity).dissMissLoadingDialog()
                        Toast.makeText(
                            activity as HomeActivity,
                            crd.msg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    Log.e("yyyy-f---", strMsg.toString())
                    (activity as HomeActivity?)?.dissMissLoadingDialog()
                }
            })
    }

    /**
     * Fetches every house for the stored user with INDEX "0" and the same token lookup as
     * houseDelete. The answer is parsed into HouseDto and replaces the contents of houses.
     */
    private fun getHouseList() {
        val fh = FinalHttp()
        val ajaxParams = AjaxParams()
        val param = JSONObject()
        param.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        param.put("INDEX", "0")
        param.put(
            "TOKEN",
            SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME"))
        )
        ajaxParams.put("param", param.toString())
        fh.post("$SERVER/gYXSTON_SMART/house/houseList.do?", ajaxParams, object : AjaxCallBack<Any?>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                // The dialog is dismissed before any check so it closes even when the body is
                // empty or the view is gone.
                if (activity != null) {
                    (activity as HomeActivity?)!!.dissMissLoadingDialog()
                }
                // The user may have left the tab before the answer came; the fragment has no view then.
                if (o.toString().isEmpty() || view == null) {
                    return
                }
                val gson = Gson()
                val dto = gson.fromJson(o.toString(), HouseDto::class.java)
                if (dto.code == 100) {
                    if (activity != null) {
                        // The raw JSON of a successful answer is cached under "house_obj" for
                        // other screens to read.
                        Sharedpreference.getInstance(activity as Context?)
                            .setstring("house_obj", o.toString())
                    }

                    val data = dto.data
                    // Clearing first means an empty answer empties the list: with 3 houses shown
                    // and 0 returned, houses ends empty and the empty layout becomes visible.
                    houses.clear()
                    if (data.size > 0) {
                        houses.addAll(data)
                        if (requireView().findViewById<RecyclerView>(R.id.rv_house) != null && requireView().findViewById<RecyclerView>(
                                R.id.rv_house
                            )!!.adapter != null
                        ) {
                            requireView().findViewById<RecyclerView>(R.id.rv_house)!!
                                .adapter!!.notifyDataSetChanged()
                        }
                        requireView().findViewById<RelativeLayout>(R.id.rl_house_empty)!!.visibility = View.GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.rv_house)!!.adapter!!.notifyDataSetChanged()
                        requireView().findViewById<RelativeLayout>(R.id.rl_house_empty)!!.visibility =
                            View.VISIBLE
                    }
                } else {
                    // Any code other than 100 keeps the old list and only shows the server's msg.
                    Toast.makeText(activity!! as HomeActivity, dto.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg.toString())
                if (activity != null) {
                    (activity as HomeActivity?)!!.dissMissLoadingDialog()
                }
            }
        })
    }

    /**
     * Wires the add button, the search box and the refresh gesture, then builds the list. The
     * RecyclerView's adapter is the SideSlipAdapter that wraps houseAdapter, so
     * notifyDataSetChanged calls elsewhere go to the wrapper.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.iv_house_add)!!.setOnClickListener(this)
        requireView().findViewById<MySearchView>(R.id.searcherView)!!.setOnEditorActionListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house)!!.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house)!!
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                // getHouseList only starts the request and returns, so the list changes later in
                // its callback.
                override fun onRefresh() {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house)!!.isRefreshing =
                        true
                    getHouseList()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house)!!.isRefreshing =
                        false
                }
            })
        // A span count of 1 lays the houses out as a single column.
        val manager = GridLayoutManager(activity, 1)
        val itemDecoration = MyRecyclerViewDividerItemDecoration(
            activity,
            1,
            1,
            R.color.color_e
        )
        requireView().findViewById<RecyclerView>(R.id.rv_house)!!.addItemDecoration(itemDecoration)
        manager.isAutoMeasureEnabled = true
        requireView().findViewById<RecyclerView>(R.id.rv_house)!!.layoutManager = manager
        // houseAdapter gets the same houses list, so refills of houses show up after
        // notifyDataSetChanged.
        houseAdapter = HouseAdapter(activity!!, houses)
        houseAdapter.setOnItemClickListener(this)
        val sideSlipAdapter: SideSlipAdapter =
            SideSlipAdapter.Builder().setAdapter(houseAdapter).setISlipClickAction(object :
                    SideSlipAdapter.ISlipClickAction {
                    // Deletion waits for the confirmation dialog; nothing is sent until its OK
                    // button is tapped.
                    override fun onActionDel(position: Int) {
                        showConfirmDialog("确定要删除该房屋?", position)
                    }

                    override fun onActionEdit(position: Int) {
                        val intent = Intent(activity, EditHouseActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // The house at that position in houses goes to the edit screen under the
                        // "house_obj" extra.
                        intent.putExtra("house_obj", houses[position])
                        activity!!.startActivity(intent)
                    }
                }).setMode(0)
                .setSlipViewId(R.layout.item_adapter_remove_layout).build()
        requireView().findViewById<RecyclerView>(R.id.rv_house)!!.adapter = sideSlipAdapter
    }

    /**
     * Acts only on the keyboard's search action while the activity is alive. The result comes back
     * through getHouseListSuccess, or through onFailMsg or expiredToken. Returning false leaves
     * the event to the default handling too.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH && activity != null && !activity!!.isDestroyed) {
            //隐藏软键盘
            showOrHide(activity!!)
            (activity as HomeActivity).showLoadingDialog()
            presenter.searchHouse(v!!.text.toString())
        }
        return false
    }

    /**
     * toggleSoftInput flips the keyboard's state, so it hides the keyboard when it is shown, which
     * is the case while the user is typing a search.
     */
    private fun showOrHide(context: Context) {
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // 得到InputMethodManager的实例
        imm.toggleSoftInput(
            0,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    /**
     * The chosen house's id is saved to preferences and also passed as the "house_id" extra to the
     * device manager screen.
     */
    override fun onItemClick(view: View, position: Int, house: HouseDto.House) {
        Sharedpreference.getInstance(activity as Context?).setstring("house_id", house.HOUSE_ID)
        val intent = Intent(activity, DeviceManagerActivity::class.java)
        intent.putExtra("house_id", house.HOUSE_ID)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity!!.startActivity(intent)
    }

    override fun onClick(v: View?) {
        // Only the add button is registered with this listener, so other views fall through
        // untouched.
        if (v == requireView().findViewById<View>(R.id.iv_house_add)) {
            val intent = Intent(activity, AddHouseActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity!!.startActivity(intent)
        }
    }

    /**
     * The position is captured when the dialog opens. OK shows the loading dialog and deletes
     * houses[position], so that index must still be valid when the button is tapped.
     */
    private fun showConfirmDialog(commonMsg: String, position: Int) {
        val dialog = Dialog(
            activity!!
        )
        val inflate = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val cancel = inflate.findViewById<TextView>(R.id.tv_cancel)
        val ok = inflate.findViewById<TextView>(R.id.tv_ok)
        val desc: TextView = inflate.findViewById(R.id.tv_desc)
        desc.text = commonMsg
        cancel.setOnClickListener { dialog.dismiss() }
        ok.setOnClickListener {
            tempPosition = position
            dialog.dismiss()
            (activity as HomeActivity).showLoadingDialog()
            houseDelete(houses[position].HOUSE_ID)
        }
        dialog.setContentView(inflate)
        val window = dialog.window
        // The transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val attributes = window.attributes
        // The width is set by passing 690 through ScreenUtils.px2dp and then ScreenUtils.dp2px.
        attributes.width = ScreenUtils.dp2px(
            activity,
            ScreenUtils.px2dp(activity, 690f).toFloat()
        )
        window.attributes = attributes
        dialog.show()
    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {}
    override fun delRoomSuccess() {}
    /**
     * Search results replace the whole list. A non-empty result shows the list and hides the empty
     * layout. An empty result shows the empty layout and makes the list INVISIBLE, which keeps its
     * space in the layout. It also stops the refresh indicator and dismisses the loading dialog.
     */
    override fun getHouseListSuccess(houses: List<HouseDto.House>) {
        // The user may have left the tab before the answer came; the fragment has no view then.
        if (view == null) {
            return
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house)!!.isRefreshing =
            false
        (activity as HomeActivity).dissMissLoadingDialog()
        this.houses.clear()
        if (houses.size > 0) {
            this.houses.addAll(houses)
            if (requireView().findViewById<RecyclerView>(R.id.rv_house)!!.adapter != null) {
                requireView().findViewById<RecyclerView>(R.id.rv_house)!!.adapter!!.notifyDataSetChanged()
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house)!!.visibility =
                View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rl_house_empty)!!.visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_house_empty)!!.visibility =
                View.VISIBLE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house)!!.visibility =
                View.INVISIBLE
        }
    }

    override fun findHouseByIdSuccess(room: List<RoomDto.Data.Room>) {}
    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {}
    override fun updatePicSuccess() {}
    override fun updatePicFail() {}
    override fun getDeviceListSuccess(deviceData: List<DeviceDataDto.DeviceData>) {}
    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {}
    override fun getPasswordSuccess(passwords: List<PasswordDto.Password>) {}
    override fun getCardSuccess(cards: List<CardDto.Card>) {}
    override fun getFingerSuccess(fingers: List<FingerDto.Finger>) {}
    override fun getVersionSuccess(version: VersionDto.Version) {}
    override fun getLocksSuccess(locks: List<LockDto.Lock>) {
        TODO("Not yet implemented")
    }

    override fun getLockRecordsSuccess(records: List<LockRecordDto.LockRecord>) {}
    override fun getSendDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        TODO("Not yet implemented")
    }

    override fun uploadDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        TODO("Not yet implemented")
    }

    /**
     * Only dismisses the dialog and shows the message; this fragment does not navigate away on an
     * expired token.
     */
    override fun expiredToken(msg: String) {
        if (activity == null) {
            return
        }
        (activity as HomeActivity).dissMissLoadingDialog()
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }
    /**
     * Same handling as expiredToken: it returns early when detached, otherwise dismisses the
     * dialog and shows the presenter's error text.
     */
    override fun onFailMsg(errorMsg: String) {
        if (activity == null) {
            return
        }
        (activity as HomeActivity).dissMissLoadingDialog()
        Toast.makeText(requireActivity(), errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Plain success messages from the presenter are ignored on this screen.
     */
    override fun onSuccess(successMsg: String) {
    }
}
