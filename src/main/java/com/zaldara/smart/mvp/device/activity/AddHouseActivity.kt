/*
 * Collects a new house's name, address, rental type and, for shared rentals, a list of room
 * numbers, then posts them with the user's phone, token and last known coordinates to the server's
 * houseAdd endpoint. Location is read once in onCreate, or after the request-code-9 permission
 * grant, and stored in lat/lon for the later submit. Picking a rental type in the bottom sheet
 * sets houseType and shows or clears the dynamic room-number rows held in mStack. On submit,
 * onClick validates the fields, joins the rows into houseNo and hands off to addHouse, whose
 * callback closes the screen when the server returns code 100.
 */
package com.zaldara.smart.mvp.device.activity

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.LocationUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.view.BottomDialog

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONArray
import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class AddHouseActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView {


    /**
     * Room-number rows in the order they were added, kept in step with the children of
     * ll_add_house_view so submit can read every row's et_house_no.
     */
    private var mStack = java.util.ArrayList<View>()
    //整租/合租/民宿/网约/自住
    private val rentalTypes = listOf("整租", "合租", "民宿/网约", "自住")
    /**
     * One-based index into rentalTypes, set to position + 1 by the sheet dialog; 2 is the shared
     * rental that enables room-number rows, and the default 1 matches the first entry.
     */
    private var houseType = 1

    /**
     * Reused across submits; onClick clears it after each request so room numbers from one attempt
     * don't leak into the next.
     */
    private val houseNo = StringBuilder()
    /**
     * Stay empty strings until getLocationLL finds a location, and are sent to the server as they
     * are, even when empty.
     */
    private var lat = ""
    private var lon = ""
    /**
     * Requested with code 9, the only request code onRequestPermissionsResult acts on.
     */
    var permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    var mPermissionList: MutableList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_house_layout)
        findViewById<TextView>(R.id.tv_add_house_commit).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_house_type).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_house_type).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_house_type).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_add_house_back).setOnClickListener(this)
        // Location is read only when both coarse and fine are already held; otherwise the
        // permission result callback does it.
        if (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            getLocationLL()
        } else {
            ActivityCompat.requestPermissions(this, permissions, 9)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener held by the LocationUtils singleton so it does not outlive this
        // activity.
        LocationUtils.getInstance(this@AddHouseActivity).removeLocationUpdatesListener()
    }

    /**
     * Each row's own add button appends a further row at the end of the container, not after the
     * clicked row, and its delete button removes that same row from both the layout and mStack.
     */
    private fun addView(view: View) {
        val rowView = layoutInflater.inflate(R.layout.add_door_no_view_layout, null)
        val addView = rowView.findViewById<ImageView>(R.id.iv_house_no_add)
        val deleteView = rowView.findViewById<ImageView>(R.id.iv_house_no_del)
        addView.setOnClickListener {
            addView(rowView)
        }
        deleteView.setOnClickListener {
            removeView(rowView)
        }
        findViewById<LinearLayout>(R.id.ll_add_house_view).addView(rowView)
        mStack.add(rowView)
    }

    /**
     * Variant used when 合租 is picked: with isAdd 0 the delete button is made invisible, so that
     * first row can't be removed through its own button.
     */
    private fun addView(isAdd: Int) {
        val rowView = layoutInflater.inflate(R.layout.add_door_no_view_layout, null)
        val addView = rowView.findViewById<ImageView>(R.id.iv_house_no_add)
        val deleteView = rowView.findViewById<ImageView>(R.id.iv_house_no_del)
        if (isAdd == 0) {
            deleteView.visibility = View.INVISIBLE
        }
        addView.setOnClickListener {
            addView(rowView)
        }
        deleteView.setOnClickListener {
            removeView(rowView)
        }
        findViewById<LinearLayout>(R.id.ll_add_house_view).addView(rowView)
        mStack.add(rowView)
    }

    private fun removeView(removeView: View) {
        // Removes the row from the layout and from mStack together, keeping the two in the same
        // order for the join in onClick.
        if (mStack.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.ll_add_house_view).removeView(removeView)
            mStack.remove(removeView)
        }
    }

    override fun onClick(v: View) {
        // Clicks are told apart by comparing the clicked view with each view looked up again by
        // id.
        if (v == findViewById<ImageView>(R.id.iv_add_house_back)) {
            finish()
        } else if (v == findViewById<TextView>(R.id.tv_add_house_commit)) {
            val houseNameLength = findViewById<EditText>(R.id.et_house_name).text.toString().length
            if (houseNameLength == 0) {
                Toast.makeText(this, "请输入房屋名称", Toast.LENGTH_SHORT).show()
                return
            }
            if (findViewById<EditText>(R.id.et_house_address).text.toString().isEmpty()) {
                Toast.makeText(this, "请输入房屋地址", Toast.LENGTH_SHORT).show()
                return
            }
            // Shared rentals join the rows' room numbers with commas in row order, e.g. rows 101,
            // 102 and 103 give "101,102,103"; an empty field still adds an entry, so 101, blank,
            // 103 gives "101,,103". Every other type sends the fixed area name 公区.
            if (houseType == 2 && mStack.size > 0) {
                for (i in 0 until mStack.size) {
                    if (i == mStack.size - 1) {
                        houseNo.append(mStack[i].findViewById<TextView>(R.id.et_house_no).text.toString())
                    } else {
                        houseNo.append(mStack[i].findViewById<TextView>(R.id.et_house_no).text.toString())
                            .append(",")
                    }
                }
            } else {
                houseNo.clear()
                houseNo.append("公区")
            }
            // The loading dialog opened here is dismissed in both the success and failure
            // callbacks of addHouse.
            showLoadingDialog()
            //处理参数
            var useType = "整租"
            // Maps houseType to the label the server receives; for type 3 this is 民宿网约, without
            // the slash shown in the picker.
            when (houseType) {
                1 -> {
                    useType = "整租"
                }
                2 -> {
                    useType = "合租"
                }
                3 -> {
                    useType = "民宿网约"
                }
                4 -> {
                    useType = "自住"
                }
            }
            // ALARM_TEL is sent as a one-element array whose TEL is the saved USER_NAME value.
            val allArr = JSONArray()
            val obj = JSONObject()
            obj.put("TEL", SharedPreferencesUtils.getString("USER_NAME"))
            allArr.put(obj)
            val houseName = findViewById<EditText>(R.id.et_house_name).text.toString()
            val houseAddr = findViewById<EditText>(R.id.et_house_address).text.toString()
            val areaName = houseNo.toString()
            addHouse(houseName, houseAddr, useType, areaName, allArr)
            houseNo.clear()
        } else if (v == findViewById<RelativeLayout>(R.id.rl_house_type) || v == findViewById<ImageView>(
                R.id.iv_house_type
            ) || v == findViewById<TextView>(R.id.tv_house_type)
        ) {
            showSheetDialog(rentalTypes, findViewById(R.id.tv_house_type))
        }
    }

    /**
     * Sends the whole record as one JSON string in a single form field named param, adding the
     * stored coordinates, user id and token.
     */
    private fun addHouse(
        HOUSE_NAME: String,
        HOUSE_ADDR: String,
        USE_TYPE: String,
        AREA_NAME: String,
        ALARM_TEL: JSONArray
    ) {
        val finalHttp = FinalHttp()
        val ajaxParams = AjaxParams()
        val param = JSONObject()
        param.put("HOUSE_NAME", HOUSE_NAME)
        param.put("HOUSE_ADDR", HOUSE_ADDR)
        param.put("USE_TYPE", USE_TYPE)
        param.put("AREA_NAME", AREA_NAME)
        param.put("ALARM_TEL", ALARM_TEL)
        param.put("LAT", lat)
        param.put("LNG", lon)
        // The token is read from preferences under a key equal to the saved USER_NAME value, not
        // under a fixed key.
        param.put("USER_ID", SharedPreferencesUtils.getString("USER_ID"))
        param.put(
            "TOKEN",
            SharedPreferencesUtils.getString(
                SharedPreferencesUtils.getString("USER_NAME")
            )
        )
        ajaxParams.put("param", param.toString())
        finalHttp.post("$SERVER/gYXSTON_SMART/house/houseAdd.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(o: Any?) {
                super.onSuccess(o)
                Log.e("yyyy-s---", o.toString())
                dissMissLoadingDialog()
                // The raw response text is parsed into CommonResultDo; code 100 counts as success
                // and closes the screen, any other code shows the server's msg and leaves the form
                // filled in.
                val crd = Gson().fromJson(o.toString(), CommonResultDo::class.java)
                if (crd.code == 100) {
                    Toast.makeText(this@AddHouseActivity, "房屋添加成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(this@AddHouseActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                Log.e("yyyy-f---", strMsg)
                dissMissLoadingDialog()
                // Network failures only show a generic message; the form stays open so the user
                // can submit again.
                Toast.makeText(this@AddHouseActivity, "添加失败,请稍候再试!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Shows the given labels in a bottom sheet and writes the chosen label into tvContent;
     * selecting a row cancels the sheet before applying the choice.
     */
    private fun showSheetDialog(list: List<String>, tvContent: TextView) {

        val bottomDialog = BottomDialog(this, 0, true)
        val mView = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)

        bottomDialog.setContentView(mView)

        mView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { bottomDialog.cancel() }
        val lvBottom = mView.findViewById<ListView>(R.id.lv_bottom)
        lvBottom.adapter = CommonAdapter(this, list)
        lvBottom.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                bottomDialog.cancel()
                houseType = position + 1
                tvContent.text = list[position]
                // Only position 1 (合租) uses room numbers: it shows the container and adds a first
                // row, while every other choice hides the container and drops all rows from both
                // the layout and mStack.
                if (position != 1) {
                    findViewById<LinearLayout>(R.id.ll_add_house_view).visibility =
                        View.INVISIBLE
                    findViewById<LinearLayout>(R.id.ll_add_house_view).removeAllViews()
                    mStack.clear()
                } else {
                    findViewById<LinearLayout>(R.id.ll_add_house_view).visibility =
                        View.VISIBLE
                    addView(0)
                }
            }
        bottomDialog.show()
    }

    /**
     * DeviceContract.IView callbacks: failure and success close the loading dialog and show the
     * message, success also finishes the activity, and an expired token only shows the message.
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
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 获取定位
     */
    private fun getLocation() {
        val permissionList =
            ArrayList<String>()
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (permissionList.size == 0) {
            //已经有定位权限，开始定位
            getLocationLL()
        } else {
            //申请权限
            requestPermissions(permissionList.toTypedArray(), 2)
            Log.d("*************", "没有定位权限")
        }
    }

    /***
     * 经纬度操作
     */
    private fun getLocationLL() {
        Log.d("*************", "获取定位权限1 - 开始")
        val location = getLastKnownLocation()
        if (location != null) {
            //不为空,保存地理位置经纬度
            val locationStr = """
                    维度：${location.latitude}
                    经度：${location.longitude}
                    """.trimIndent()
            lat = location.latitude.toString()
            lon = location.longitude.toString()
            Log.d("*************", "经纬度：${locationStr}location:${location.toString()}")
        } else {
            Toast.makeText(this@AddHouseActivity, "位置信息获取失败", Toast.LENGTH_SHORT).show()
            Log.d("*************", "获取定位权限7 - 位置获取失败")
        }

    }

    //获取精度最高的最后已知位置
    private fun getLastKnownLocation(): Location? {
        val locationManager =
            applicationContext.getSystemService(LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        var bestLocation: Location? = null
        for (provider in providers) {
            val l = locationManager.getLastKnownLocation(provider) ?: continue
            if (bestLocation == null) {
                bestLocation = l
                continue
            }
            if (l.accuracy < bestLocation.accuracy) {
                bestLocation = l
            }
        }
        return bestLocation
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == 9) { // grantResults数组与权限数组对应，因此该数组有多少个元素便代表着几个权限
            // Only the first result is checked, and 0 equals PackageManager.PERMISSION_GRANTED;
            // since coarse is listed first in permissions, a coarse grant alone is enough to read
            // the location.
            if (grantResults.isNotEmpty() && grantResults[0] == 0) {
                // 授权成功之后，获取定位
                getLocationLL()
            } else {
                Log.e("123", "onRequestPermissionsResult: 申请权限已拒绝")
            }
        }
        // Passes the result on to the base class after the request-code-9 handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
