/*
 * Lists the user's houses in a RecyclerView and lets the user search them, refresh them, add one,
 * open one, edit one or delete one. Requests go out through DevicePresenter, and results come back
 * through the DeviceContract.IView callbacks on the main fragment class. Those callbacks update
 * the shared houses list that HouseAdapter displays. A delete goes through three steps: a
 * confirmation dialog stores the row index in tempPosition, sends the request, and then onSuccess
 * removes that row.
 */
package com.zaldara.smart.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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

import com.zaldara.smart.R
import com.zaldara.smart.adapter.HouseAdapter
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
import com.zaldara.smart.view.MySearchView
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter

class HouseListFragment : Fragment(), TextView.OnEditorActionListener, HouseAdapter.OnItemClickListener, View.OnClickListener
    , DeviceContract.IView {
    // The presenter is created with this fragment as its view, so every result below comes back to
    // this class.
    val presenter = DevicePresenter(this)
    // This same list instance is handed to HouseAdapter, so results must change it in place with
    // clear and addAll, never by assigning a new list.
    private val houses = arrayListOf<HouseDto.House>()
    private lateinit var houseAdapter: HouseAdapter
    // Holds the index of the row whose delete request is still waiting for an answer; -1 means no
    // delete is pending.
    private var tempPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_layout, container, false)
    }

    // The list is reloaded on every resume, so returning from the add, edit or device screens
    // shows their changes; getHouseListSuccess or onFailMsg dismisses the loading dialog.
    override fun onResume() {
        super.onResume()
        (activity as HomeActivity).showLoadingDialog()
        presenter.getHouseList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.iv_house_add)
            .setOnClickListener(this)
        requireView().findViewById<MySearchView>(R.id.searcherView).setOnEditorActionListener(this)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house).setColorSchemeResources(
            android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is switched off again in getHouseListSuccess once the reload
                // answers.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house).isRefreshing = true
                // 可以在这里进行刷新数据的操作
                presenter.getHouseList()
            }
        })

        // A grid with a span count of 1 lays the houses out in a single column.
        val layoutManager = GridLayoutManager(requireActivity(), 1)
        val screenDivider = MyRecyclerViewDividerItemDecoration(requireActivity(), 1, 1, R.color.color_e)
        requireView().findViewById<RecyclerView>(R.id.rv_house).addItemDecoration(screenDivider)
        layoutManager.setAutoMeasureEnabled(true)
        requireView().findViewById<RecyclerView>(R.id.rv_house).layoutManager = layoutManager
        houseAdapter = HouseAdapter(requireActivity(), houses)
        houseAdapter.setOnItemClickListener(this)

        // The side-slip wrapper, not houseAdapter itself, becomes the RecyclerView's adapter, so
        // later notifications go through rv_house.adapter; the positions it reports index directly
        // into houses.
        val builder = SideSlipAdapter.Builder()
            .setAdapter(houseAdapter)
            .setISlipClickAction(object : SideSlipAdapter.ISlipClickAction {
                override fun onActionDel(position: Int) {
                    showConfirmDialog("确定要删除该房屋?",position)
                }

                // Passes the house's fields one by one and also as a whole object; the house_obj
                // extra only compiles if House is Parcelable or Serializable.
                override fun onActionEdit(position: Int) {
                    val intent = Intent(requireActivity(), EditHouseActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("house_name", houses[position].house_name)
                    intent.putExtra("house_address", houses[position].house_addr)
                    intent.putExtra("house_type", houses[position].house_type)
                    intent.putExtra("house_id", houses[position].id)
                    intent.putExtra("house_obj", houses[position])
                    requireActivity().startActivity(intent)
                }
            })
            .setMode(0).setSlipViewId(R.layout.item_adapter_remove_layout)

        requireView().findViewById<RecyclerView>(R.id.rv_house).adapter = builder.build()
    }

    // Only the keyboard's search action starts a search, and every path returns false. The checks
    // on activity stop a call on a fragment that is detached or whose activity is already
    // destroyed.
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (activity == null)
                return false
            if (requireActivity().isDestroyed)
                return false
            showOrHide(requireActivity())
            // 在这里处理软件盘搜索按钮的点击事件
            (activity as HomeActivity).showLoadingDialog()
            // The query is the text of the view that fired the action.
            presenter.searchHouse(v!!.text.toString())
            return false
        }
        return false
    }

    private fun showOrHide(context: Context) {
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the keyboard's state, so it hides the keyboard when it is shown
        // rather than forcing it hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onItemClick(view: View, position: Int, house: HouseDto.House) {
        val intent = Intent(requireActivity(), DeviceManagerActivity::class.java)
        // Here the id is sent as a String, while the edit action puts it unconverted, so each
        // receiving screen must read the matching type.
        intent.putExtra("house_id", house.id.toString())
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        requireActivity().startActivity(intent)
    }

    override fun onClick(v: View?) {
        // Only iv_house_add registers this listener, and this check matches that view.
        if (v == requireView().findViewById<ImageView>(R.id.iv_house_add)) {
            val intent = Intent(requireActivity(), AddHouseActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            requireActivity().startActivity(intent)
        }
    }

    /**
     * 弹出确认提示框
     *
     * @param commonMsg
     */
    private fun showConfirmDialog(commonMsg: String, position: Int) {
        // The dialog captures position when it opens; that index is used unchanged if the user
        // later confirms.
        val dialog = Dialog(requireActivity())
        val inflate = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val cancel = inflate.findViewById<TextView>(R.id.tv_cancel)
        val ok = inflate.findViewById<TextView>(R.id.tv_ok)
        val desc = inflate.findViewById<TextView>(R.id.tv_desc)
        desc.text = commonMsg
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }

        })

        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // tempPosition is stored before the request goes out so that onSuccess knows which
                // row to remove.
                tempPosition = position
                dialog.dismiss()

                (activity as HomeActivity).showLoadingDialog()
                presenter.delHouseByHouseId(houses[position].id)
            }

        })
        dialog.setContentView(inflate)


        // The window is taken non-null before show; a transparent background lets the inflated
        // layout's own shape show.
        val dialogWindow = dialog.window!!
        dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = dialogWindow.attributes
        // The width is set by passing 690 through ScreenUtils.px2dp and then ScreenUtils.dp2px.
        lp.width = ScreenUtils.dp2px(
            requireActivity(), ScreenUtils.px2dp(
                requireActivity(), 690f
            ).toFloat()
        )
        // Assigning the attributes back to the window applies the changed width.
        dialogWindow.attributes = lp
        dialog.show()

    }

    override fun getHouseListSuccess(houses: MutableList<HouseDto.House>) {
        // The user may have left the tab before the answer came; the fragment has no view then.
        if (view == null) {
            return
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house).isRefreshing = false
        (activity as HomeActivity).dissMissLoadingDialog()
        // The list is cleared before the size check, so an empty answer leaves no old houses
        // behind.
        this.houses.clear()
        if (houses.size > 0) {
            this.houses.addAll(houses)

            // The check guards against a call before onViewCreated has installed the adapter.
            if (requireView().findViewById<RecyclerView>(R.id.rv_house).adapter != null)
                requireView().findViewById<RecyclerView>(R.id.rv_house).adapter!!.notifyDataSetChanged()

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rl_house_empty).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_house_empty).visibility = View.VISIBLE
            // INVISIBLE hides the list while keeping its layout space, so the empty-state view is
            // shown in its place.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_house).visibility = View.INVISIBLE
        }
    }

    override fun getDeviceListSuccess(deviceData: MutableList<DeviceDataDto.DeviceData>) {

    }

    override fun getDeviceInfoByDevSuccess(deviceData: DeviceSnDataDto.DeviceData) {

    }

    override fun getPasswordSuccess(passwords: MutableList<PasswordDto.Password>) {

    }

    override fun getLockRecordsSuccess(records: MutableList<LockRecordDto.LockRecord>) {

    }

    override fun getFingerSuccess(fingers: MutableList<FingerDto.Finger>) {

    }

    override fun getCardSuccess(cards: MutableList<CardDto.Card>) {

    }

    override fun getSendDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        TODO("Not yet implemented")
    }

    override fun getVersionSuccess(version: VersionDto.Version) {

    }

    override fun getLocksSuccess(locks: MutableList<LockDto.Lock>) {
        TODO("Not yet implemented")
    }

    override fun uploadDataSuccess(bluetoothData: BluetoothDataDto.BluetoothData) {
        TODO("Not yet implemented")
    }

    override fun updatePicSuccess() {

    }

    override fun updatePicFail() {

    }

    override fun delRoomSuccess() {

    }

    override fun addRoomSuccess(room: RoomAddDto.Room) {

    }

    override fun findHouseByIdSuccess(room: MutableList<RoomDto.Data.Room>) {
    }

    // Every callback here casts activity to HomeActivity, so this fragment must be hosted by
    // HomeActivity; a result that arrives once it is detached is dropped.
    override fun onFailMsg(errorMsg: String) {
        if (activity == null) {
            return
        }
        (activity as HomeActivity).dissMissLoadingDialog()
        Toast.makeText(requireActivity(), errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(successMsg: String) {
        if (activity == null) {
            return
        }
        (activity as HomeActivity).dissMissLoadingDialog()
        Toast.makeText(requireActivity(), successMsg, Toast.LENGTH_SHORT).show()

        // tempPosition is -1 until a delete is confirmed, and is reset once its row is removed, so
        // no other success message removes a row.
        if (tempPosition != -1) {
            // For example, with 5 houses and index 2 deleted, removeAt leaves 4 houses.
            // notifyItemRemoved(2) animates the removal, and notifyItemRangeChanged(2, 2) rebinds
            // rows 2 and 3 so their slip actions carry current positions.
            houses.removeAt(tempPosition)
            requireView().findViewById<RecyclerView>(R.id.rv_house).adapter!!.notifyItemRemoved(tempPosition)

            requireView().findViewById<RecyclerView>(R.id.rv_house).adapter!!.notifyItemRangeChanged(
                tempPosition,
                houses.size - tempPosition
            )
            tempPosition = -1
        }
    }

    override fun getRoomListByHouseIdSuccess(rooms: MutableList<RoomListDto.Room>) {

    }

    // An expired token only dismisses the loading dialog and shows the message; no navigation
    // happens here.
    override fun expiredToken(msg: String) {
        if (activity == null) {
            return
        }
        (activity as HomeActivity).dissMissLoadingDialog()
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()

    }
}
