/*
 * Collects an electric meter's name, MAC and room, and submits them through DevicePresenter. On
 * creation it reads house_id and, when one is present, asks the presenter for that house's rooms;
 * the success callback fills the area list and preselects the first room. The MAC can be typed or
 * scanned. The scan icon checks camera permission through EasyPermissions and launches the capture
 * screen with request code 10000, and onActivityResult copies a successful scan into the MAC
 * field. Commit validates both text fields, shows a loading dialog and calls addDevice; onSuccess
 * then hides the dialog, shows the message and closes the screen.
 */
package com.zaldara.smart.mvp.device.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.uuzuche.lib_zxing.activity.CaptureActivity
import com.uuzuche.lib_zxing.activity.CodeUtils
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.RoomListDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.view.BottomDialog

import kotlinx.android.synthetic.main.activity_add_electric_meter_layout.*

import pub.devrel.easypermissions.EasyPermissions

class AddElectricMeterActivity : BaseActivity(), View.OnClickListener,
        DeviceContract.IView, EasyPermissions.PermissionCallbacks {
    private val presenter = DevicePresenter(this)
    /**
     * Room names in the same order as rooms, so a list position picks the matching room id.
     */
    private val electricAreas = ArrayList<String>()
    /**
     * Set only when a non-empty room list arrives; reading it before then throws.
     */
    private lateinit var rooms: List<RoomListDto.Room>
    /**
     * Stays -1 until rooms load or the user picks one, and is sent to addDevice as it stands.
     */
    private var roomId = -1
    private var houseId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_electric_meter_layout)
        tv_add_electric_meter_commit.setOnClickListener(this)
        rl_electric_meter_area.setOnClickListener(this)
        iv_electric_meter_area.setOnClickListener(this)
        tv_electric_meter_area.setOnClickListener(this)
        iv_add_electric_meter_back.setOnClickListener(this)
        iv_qr_code_scan.setOnClickListener(this)
        // house_id arrives as a string and is parsed here. A missing extra gives -1 and skips the
        // room request, while a non-numeric one makes toInt throw.
        houseId = intent.getStringExtra("house_id")?.toInt() ?: -1
        if (houseId != -1){
            presenter.getRoomListByHouseId(houseId)
        }
    }

    override fun onClick(v: View) {
        when(v){
            iv_add_electric_meter_back -> {
                finish()
            }
            iv_qr_code_scan ->{
                // Scanning needs camera permission. If it is missing, it is requested with code 1,
                // and onPermissionsGranted starts the scan once it is granted.
                if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)){
                    val intent = Intent(application, CaptureActivity::class.java)
                    startActivityForResult(intent, 10000)
                }else{
                    EasyPermissions.requestPermissions(this, "扫描需要访问相机权限", 1, Manifest.permission.CAMERA)
                }
            }
            tv_add_electric_meter_commit -> {
                // Both fields are required. The MAC is checked first, so when both are empty only
                // its message shows.
                if (et_electric_meter_qr_code.text.toString().length == 0){
                    Toast.makeText(this, "电表MAC必填", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_electric_meter_name.text.toString().length == 0){
                    Toast.makeText(this, "电表名称必填", Toast.LENGTH_SHORT).show()
                    return
                }
                showLoadingDialog()
                // Apart from the name, MAC and roomId, every argument is a fixed value passed on
                // each meter add.
                presenter.addDevice(et_electric_meter_name.text.toString(), et_electric_meter_qr_code.text.toString(), roomId, 0, "", 0, "", 0, 2)
            }
            // A tap on any part of the area row opens the room picker over the loaded names.
            rl_electric_meter_area, iv_electric_meter_area, tv_electric_meter_area -> {
                showSheetDialog(electricAreas, tv_electric_meter_area)
            }
        }
    }

    /**
     * Builds a bottom sheet listing the strings. Picking a row closes the sheet, shows the chosen
     * name and sets roomId from rooms at the same index.
     */
    private fun showSheetDialog(list: MutableList<String>, tvContent: TextView) {
        val dialog = BottomDialog(this, 0, true)
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                dialog.cancel()
            }
        })
        val listview = view.findViewById<ListView>(R.id.lv_bottom)
        listview.adapter = CommonAdapter(this,list)
        listview.onItemClickListener = object : AdapterView.OnItemClickListener{

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int,id: Long) {
                dialog.cancel()
                tvContent.text = list[position]
                // Indexing rooms by list position relies on list matching rooms in length and
                // order, as electricAreas does when filled from them.
                roomId = rooms[position].id
            }
        }
        dialog.show()
    }

    override fun getRoomListByHouseIdSuccess(rooms: List<RoomListDto.Room>) {
        // An empty list leaves rooms uninitialized and roomId at -1.
        if (rooms.size > 0){
            this.rooms = rooms
            // Names are appended without clearing electricAreas first.
            rooms.forEach {
                electricAreas.add(it.room_name)
            }
            // Preselects the first room, so a commit made without opening the picker still sends
            // that room's id.
            tv_electric_meter_area.text = electricAreas[0]
            roomId = rooms[0].id
        }
    }

    override fun onSuccess(successMsg: String) {
        // Closes the loading dialog opened by the commit step before showing the message and
        // finishing.
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Starts the scanner for any granted result; requestCode is not checked.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        val intent = Intent(this, CaptureActivity::class.java)
        startActivityForResult(intent, 10000)
    }

    /**
     * A denial does nothing, so the next tap on the scan icon requests the permission again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the system result to EasyPermissions, which dispatches it to
        // onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the scanner's request code is handled, and a result without data or extras is
        // ignored.
        if (requestCode == 10000 && data != null) {
            val bundle = data.extras
            if (bundle != null){
                val resultType = bundle.getInt(CodeUtils.RESULT_TYPE)
                // Only a successful decode with a non-empty string replaces the MAC field;
                // otherwise the typed value stays.
                if (resultType == CodeUtils.RESULT_SUCCESS) {
                    val resultString = bundle.getString(CodeUtils.RESULT_STRING)
                    if (resultString != null && resultString.length > 0) {
                        et_electric_meter_qr_code.setText(resultString)
                        // Moves the cursor to the end of the scanned text.
                        et_electric_meter_qr_code.setSelection(et_electric_meter_qr_code.text.length)
                    }
                }
            }
        }
    }
}
