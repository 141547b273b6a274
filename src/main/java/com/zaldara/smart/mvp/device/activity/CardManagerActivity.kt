/*
 * Shows the cards stored for one lock in a swipe-to-delete list that is loaded from the server,
 * and removes a card in two stages. Confirming a delete records the row in tempPosition and opens
 * a Bluetooth connection to the lock. When the connection succeeds, bleConnectedSuccess writes a
 * frame describing that card. When the lock answers with the same command, bleSendData posts the
 * delete to the server, and a successful reply reloads the list. The cards list is the single
 * store that the adapter, the HTTP callbacks, the presenter callbacks and the BLE callbacks all
 * read and change.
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
import com.zaldara.smart.adapter.CardAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.hardware.BTcpEntity
import com.zaldara.smart.mvp.device.model.dto.CardDto
import com.zaldara.smart.mvp.device.model.dto.DeviceDataDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.utils.TimeUtil
import com.zaldara.smart.utils.ToastUtils
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import com.zaldara.smart.view.recyclerview.SideSlipAdapter

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_card_manger_layout.*

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

/**
 * Acts as the click listener for the header icons and for list rows, and as the BleBack receiver
 * for the Bluetooth connection that carries a card deletion.
 */
class CardManagerActivity: BaseActivity(),View.OnClickListener,CardAdapter.OnItemClickListener,BaseActivity.BleBack {

    private val presenter = DevicePresenter(this)
    private lateinit var deviceData: DeviceDataDto.DeviceData
    private var devSn = ""
    private var bleMac = ""
    private lateinit var cardAdapter: CardAdapter
    /**
     * The adapter holds this same list instance, so every update uses clear/addAll or removeAt
     * instead of assigning a new list, which lets the notify calls reach the adapter.
     */
    private var cards = ArrayList<CardDto.Card>()

    /**
     * Stays -1 until a deletion is confirmed. After that, bleConnectedSuccess, bleSendData and
     * onSuccess all index cards with it, so the list must not change between confirming and the
     * lock's reply.
     */
    private var tempPosition = -1                       //临时保存要删除的卡片的位置

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_manger_layout)
        initView()

        swipeRefresh_card_manager.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light)
        // The post in lockerCardsList returns before the reply arrives, so the indicator is
        // switched off straight away rather than when the new list is shown.
        swipeRefresh_card_manager.setOnRefreshListener {
            swipeRefresh_card_manager.isRefreshing = true // 刷新需要执行的操作
            lockerCardsList()

            swipeRefresh_card_manager.isRefreshing = false
        }
        val gridLayoutManager = GridLayoutManager(this,1)

        rv_card_manager.addItemDecoration(MyRecyclerViewDividerItemDecoration(this,LinearLayoutManager.VERTICAL,1,R.color.color_e))
        gridLayoutManager.setAutoMeasureEnabled(true)
        rv_card_manager.setLayoutManager(gridLayoutManager)
        cardAdapter = CardAdapter(this,cards)
        cardAdapter.setOnItemClickListener(this)
        // Wraps cardAdapter so each row can slide open a delete action; only the delete callback
        // does anything.
        val builder = SideSlipAdapter.Builder()
        val mAdapter = builder.setAdapter(cardAdapter).setISlipClickAction(object : SideSlipAdapter.ISlipClickAction {
            override fun onActionEdit(position: Int) {

            }
            override fun onActionDel(position: Int) {
                showConfirmDialog("确定要删除当前卡片?",position)

            }
        }).setMode(0).setSlipViewId(R.layout.item_adapter_remove_no_edit_layout).build()
        rv_card_manager.adapter = mAdapter
        // Clears the cached card JSON, which lockerCardsList stores again from the raw reply after
        // each successful load.
        SharedPreferencesUtils.putString("cardObj","")
    }

    private fun initView(){
        iv_card_manager_add.setOnClickListener(this)
        iv_card_manager_back.setOnClickListener(this)
        // Requires the "device_obj", "dev_sn" and "ble_mac" extras; an empty MAC closes the screen
        // at once, because deletion cannot connect without it.
        deviceData = intent.getSerializableExtra("device_obj") as DeviceDataDto.DeviceData
        devSn = intent.getStringExtra("dev_sn")
        bleMac = intent.getStringExtra("ble_mac")
        Log.e("yyyy-s---","DEVSN>>>>>"+devSn)
        if(bleMac.isEmpty()){
            Toast.makeText(this, "设备信息有误", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list also reloads after returning from the add and edit
        // screens.
        showLoadingDialog()
        lockerCardsList()
    }

    /**
     * 卡片列表
     */
    private fun lockerCardsList(){
        val fh = FinalHttp()
        val params = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_SN",deviceData.DEV_SN)
        // The token lookup takes two steps: the value stored under "USER_NAME" is used as the key
        // for a second lookup.
        jsonObject.put("TOKEN",SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))

        params.put("param",jsonObject.toString())
        fh.post("$SERVER/lockapp/blelocker/lockerCardsList.do?", params, object : AjaxCallBack<Any>(){
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---",t.toString())
                dissMissLoadingDialog()
                val dto = Gson().fromJson(t.toString(),CardDto::class.java)
                // Only code 100 counts as success. Any other code shows the server's msg, and a
                // success reply must carry a non-null data list, or the !! throws.
                if(dto.code == 100){
                    SharedPreferencesUtils.putString("cardObj",t.toString())
                    val list = dto.data
                    cards.clear()
                    cards.addAll(list!!)
                    if(cards.size > 0){

                        rl_card_manager_empty.visibility = View.GONE
                        swipeRefresh_card_manager.visibility = View.VISIBLE
                        if(rv_card_manager.adapter != null){
                            rv_card_manager.adapter!!.notifyDataSetChanged()
                        }

                    }else{
                        rl_card_manager_empty.visibility = View.VISIBLE
                        swipeRefresh_card_manager.visibility = View.INVISIBLE
                    }
                }else{
                    Toast.makeText(this@CardManagerActivity,dto.msg,Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()

            }
        })
    }

    override fun onClick(v: View) {
        // The add screen takes its serial and MAC from deviceData, whereas the edit screen
        // receives the values read from the intent extras.
        if(v == iv_card_manager_add){
            val intent = Intent(this,BluetoothOpenCardActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("dev_sn",deviceData.DEV_SN)
            intent.putExtra("ble_mac",deviceData.LOC_MAC)
            startActivity(intent)
        }else if(v == iv_card_manager_back){
            finish()
        }
    }

    override fun onItemClick(view: View, position: Int, data: CardDto.Card) {
        val intent = Intent(this,EditCardActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("card_obj",data as Serializable)
        intent.putExtra("devsn",devSn)
        intent.putExtra("ble_mac",bleMac)
        startActivity(intent)
    }


        /**
         * Confirming does not delete anything yet. It saves the position, registers this activity
         * for BLE callbacks and connects; the deletion continues in bleConnectedSuccess. The hex
         * index computed here is only written to the log.
         */
        private fun showConfirmDialog(commonMsg: String, position:Int){
            val dialog = Dialog(this)
            val view: View = layoutInflater.inflate(R.layout.dialog_confim_layout,null)
            val tv_cancel = view.findViewById<View>(R.id.tv_cancel) as TextView
            val tv_ok = view.findViewById<View>(R.id.tv_ok) as TextView
            val tv_desc = view.findViewById<TextView>(R.id.tv_desc)
            tv_desc.setText(commonMsg)
            tv_cancel.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })

            tv_ok.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    dialog.dismiss()
                    tempPosition = position
                    showLoadingDialog()
                    val index = cards[position].LOCKER_INDEX
                    val hexString: String = index.toString(16)
                    Log.e("yyy","index"+hexString)
                    setDelCardBack(this@CardManagerActivity)
                    // No connection is attempted when the MAC is empty, and in that case the
                    // loading dialog stays open.
                    if(bleMac.length > 0){
                        startConnectBle(bleMac)
                    }
                }
            })



            dialog.setContentView(view)
            dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val layoutParams = dialog.getWindow()!!.attributes
            layoutParams.width = ScreenUtils.dp2px(this,ScreenUtils.px2dp(this,
                690f).toFloat())
            dialog.getWindow()!!.setAttributes(layoutParams)
            dialog.show()

        }

    /**
     * Presenter result path. It refreshes the list and toggles the empty view in the same way as
     * the HTTP success branch of lockerCardsList.
     */
    override fun getCardSuccess(cards: List<CardDto.Card>) {
        super.getCardSuccess(cards)

        dissMissLoadingDialog()
        swipeRefresh_card_manager.isRefreshing = false
        this.cards.clear()
        this.cards.addAll(cards)
        if(this.cards.size > 0){

            rl_card_manager_empty.visibility = View.GONE
            swipeRefresh_card_manager.visibility = View.VISIBLE
            if(rv_card_manager.adapter != null){
                rv_card_manager.adapter!!.notifyDataSetChanged()
            }

        }else{
            rl_card_manager_empty.visibility = View.VISIBLE
            swipeRefresh_card_manager.visibility = View.INVISIBLE
        }
    }

    /**
     * Removes the row at tempPosition and rebinds the rows after it. Example: with 5 cards and
     * tempPosition 1, the item is removed, 4 remain, and positions 1 to 3 are marked changed.
     * tempPosition is not reset afterwards.
     */
    override fun onSuccess(successMsg: String) {
        super.onSuccess(successMsg)
        swipeRefresh_card_manager.isRefreshing = false
        dissMissLoadingDialog()
        Toast.makeText(this,successMsg,Toast.LENGTH_SHORT).show()
        if(tempPosition != -1){
            cards.removeAt(tempPosition)
            rv_card_manager.adapter!!.notifyItemRemoved(tempPosition)
            rv_card_manager.adapter!!.notifyItemRangeChanged(tempPosition,cards.size-tempPosition)
        }
        if(cards.size > 0){

            rl_card_manager_empty.visibility = View.GONE
            swipeRefresh_card_manager.visibility = View.VISIBLE

        }else{
            rl_card_manager_empty.visibility = View.VISIBLE
            swipeRefresh_card_manager.visibility = View.INVISIBLE
        }

    }

    override fun onFailMsg(errorMsg: String) {
        super.onFailMsg(errorMsg)
        swipeRefresh_card_manager.isRefreshing = false
        dissMissLoadingDialog()
        Toast.makeText(this,errorMsg,Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends the card's LOCKER_INDEX and the devSn extra to the server. Code 100 shows a toast and
     * reloads the list, so the removed card disappears on the next load rather than through a
     * local removal.
     */
    private fun lockerCardsDelete(lockerIndex:Int){
        val fh = FinalHttp()
        val params = AjaxParams()
        val jsonObject = JSONObject()
        jsonObject.put("LOCKER_INDEX",lockerIndex)
        jsonObject.put("LOCKER_SN",devSn)

        jsonObject.put("TOKEN",SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        params.put("param",jsonObject.toString())
        fh.post("$SERVER/lockapp/blelocker/lockerCardsDelete.do?", params, object : AjaxCallBack<Any>(){
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-s---",t.toString())
                dissMissLoadingDialog()
                val crd = Gson().fromJson(t.toString(),CommonResultDo::class.java)
                if(crd.code == 100){
                    Toast.makeText(this@CardManagerActivity,"删除成功",Toast.LENGTH_SHORT).show()
                    lockerCardsList()

                }else{
                    Toast.makeText(this@CardManagerActivity,crd.msg,Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---",strMsg)
                dissMissLoadingDialog()
            }
        })
    }

    /**
     * 蓝牙返回
     */

    override fun bleStartConnect() {

    }

    /**
     * Builds the data as two hex digits of index, two hex digits of byte length, then CONTENT.
     * Example: LOCKER_INDEX 5 gives "05", and a 40-character CONTENT gives 20 bytes, which is
     * "14". Padding is added only to single-digit results, so values of 256 or more produce three
     * digits.
     */
    override fun bleConnectedSuccess() {

        var index = cards[tempPosition].LOCKER_INDEX.toString(16)
        if(index.length == 1){
            index = "0"+index
        }

        var contentLength = (cards[tempPosition].CONTENT.length/2).toString(16)
        if(contentLength.length == 1){
            contentLength = "0"+contentLength
        }

        val contentData = index+contentLength+cards[tempPosition].CONTENT

        Log.e("yyy","data>>>>>>:"+index)
        Log.e("yyy","data>>>>>>:"+contentLength)
        Log.e("yyy","data>>>>>>:"+contentData)

        val entity = BTcpEntity()
        entity.cmd = "0023"
        entity.mod = "0001"
        entity.sn = devSn
        // The hex form of the time sign is appended after the card data.
        entity.data = contentData+(TimeUtil.getTimeSign().toString(16)) // 时间戳转成16进制的十六进制形式

        val frame = entity.toString()

        // Writes the frame over the open connection; the server is not called until the lock
        // replies in bleSendData.
        writeDataToBleDevice(frame) // 直接删除卡片

        Log.e("yyy","蓝牙连接成功，开始删除卡片 : "+entity)


    }

    /**
     * This callback and the remaining BleBack callbacks below take no action on this screen.
     */
    override fun bleDisConnected() {

    }

    override fun bleWriteFail() {
    }

    /**
     * Hides the loading dialog, but tempPosition keeps its value, so a later reply would still act
     * on that row.
     */
    override fun bleConnectFail() {
        dissMissLoadingDialog()

        Log.e("yyy","连接蓝牙失败，开始重新连接...")
        ToastUtils.show(this,"门锁连接失败,请稍后再试",Toast.LENGTH_LONG)
    }

    /**
     * Reads characters 26 to 29 of the trimmed reply as the command code, so the reply must be at
     * least 30 characters long or substring throws. Only "0023", the same command written in
     * bleConnectedSuccess, leads to the server delete.
     */
    override fun bleSendData(sendData: String) {
        val frame = sendData.trim()
        val code = frame.substring(26,30)
        Log.e("yyy","---收到数据cmd ： "+sendData)
        Log.e("yyy","---收到数据cmd ： "+code)

        when(code){ //0023
            "0023"->{

                lockerCardsDelete(cards[tempPosition].LOCKER_INDEX)
            }
        }
    }

    override fun bleSendDataFail() {

    }

     override fun phoneToTcp() {

    }

    override fun phoneToBle() {

    }

    override fun bleWriteSuccess() {

    }

    override fun bleToPhone() {

    }

    override fun tcpToPhone() {

    }

}
