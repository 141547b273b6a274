/*
 * Lists nearby Bluetooth LE devices whose advertised name starts with "EXSTON" and sends the user
 * to the matching add-device screen once one is tapped. onCreate sets up the views and calls
 * checkPermissions, which needs Bluetooth to be on and then checks fine location. Once that
 * permission is granted and GPS is on, either at once or after the location settings screen
 * returns, setScanRule and then startScan run on the shared BleManager. Scan callbacks fill
 * mDeviceAdapter, which backs the ListView. onDestroy disconnects all devices and stops any scan
 * that is still running.
 */
package com.zaldara.smart.mvp.device.activity

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.zaldara.smart.R
import com.zaldara.smart.adapter.BleDeviceAdapter
import com.zaldara.smart.adapter.LockAdapter
import com.zaldara.smart.mvp.device.model.dto.LockDto
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.Sharedpreference
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration

import java.util.ArrayList
import java.util.UUID

class AddDevBySearchActivity : BaseActivity(), LockAdapter.OnItemClickListener,View.OnClickListener{



    private val presenter = DevicePresenter(this)
    private lateinit var mDeviceAdapter: BleDeviceAdapter
    val locks = ArrayList<LockDto.Lock>()
    companion object{
        // Set in onCreate to the most recently created instance of this activity.
        var instance : AddDevBySearchActivity? = null
    }
    /**
     * Replaced in onCreate by the "house_id" extra and passed unchanged to whichever add screen is
     * opened.
     */
    private var houseId: String = "-1"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_dev_search_layout)
        instance = this
        // This assignment runs before the views are built, so houseId already holds the extra when
        // any list click can happen.
        houseId= intent.getStringExtra("house_id")
        initView()
        initRecyclerView()
        mDeviceAdapter = BleDeviceAdapter(this)
        var listView : ListView = findViewById(R.id.list_device)
        listView.adapter = mDeviceAdapter
        // The adapter must be attached before checkPermissions, because checkPermissions can start
        // a scan that fills mDeviceAdapter straight away.
        checkPermissions()
        findViewById<ListView>(R.id.list_device).setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val bleDevice: BleDevice = mDeviceAdapter.getItem(position)
                var devName = bleDevice.name
                // replace removes every "EXSTON", so an advertised name "EXSTON00A1" becomes
                // "00A1" and "EXSTON12B" becomes "12B". The remainder is stored as the serial.
                devName = devName.replace("EXSTON","")
                //保存设备mac地址
                Sharedpreference.getInstance(this@AddDevBySearchActivity).setstring("devmac", bleDevice.mac)
                //保存设备sn
                Sharedpreference.getInstance(this@AddDevBySearchActivity).setstring("devsn", devName)
                //进入对应页面
                if(devName.startsWith("00") ){
                    // Names left starting with "00" open the gateway screen, so "00A1" goes here
                    // and "12B" goes to the lock screen in the else branch. Both screens get the
                    // same house_id extra, and the mac and serial are already in preferences
                    // before either screen starts.
                    val intent = Intent(this@AddDevBySearchActivity, AddIntelligentLockGateWayActivity::class.java)
                    intent.flags= Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("house_id", houseId)
                    startActivity(intent)
                }
                else{
                    val intent = Intent(this@AddDevBySearchActivity, AddIntelligentLockActivity::class.java)
                    intent.flags= Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("house_id", houseId)
                    startActivity(intent)
                }
            }
        })
    }

    override fun onDestroy() {
        // Runs after the base teardown. cancelScan is called only while the shared BleManager
        // still reports STATE_SCANNING.
        super.onDestroy()
        //结束当前蓝牙连接
        BleManager.getInstance().disconnectAllDevice()
        //停止蓝牙搜索
        if(BleManager.getInstance().scanSate==BleScanState.STATE_SCANNING){
            BleManager.getInstance().cancelScan()
        }
    }



    /**
     * Goes through its checks in order and stops at the first one that fails. An empty mac shows
     * the last toast. No BLE support shows the one before it. A missing or disabled adapter shows
     * the "turn on Bluetooth" toast. On Android M and later, GPS being off shows the GPS toast.
     * Only when every check passes does it open the pass-through details screen with the lock's
     * mac.
     */
    override fun onItemClick(view: View, position: Int, data: LockDto.Lock) {

        if (data.mac.length > 0) {
            val bleManager : BleManager = BleManager.getInstance()
            if (bleManager.isSupportBle()) {
                val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
                if (defaultAdapter != null) {
                    if (defaultAdapter.isEnabled()) {
                        // On API 23 and later this check reads the GPS provider only, so a device
                        // with only network location enabled still gets the toast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                            Toast.makeText(this, "使用蓝牙需要开启GPS定位功能", Toast.LENGTH_SHORT)
                                    .show()
                            return
                        }
                        val intent = Intent(this, BluetoothPassThroughDetailsActivity::class.java)
                        intent.flags= Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("ble_mac", data.mac)
                        startActivity(intent)
                        return
                    }
                }
                Toast.makeText(this, "请打开蓝牙后再试", Toast.LENGTH_SHORT).show()
                return
            }
            Toast.makeText(this, "设备不支持BLE蓝牙功能", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "设备蓝牙信息有误", Toast.LENGTH_SHORT).show()
    }

    private fun initView(){
        findViewById<ImageView>(R.id.iv_bluetooth_back).setOnClickListener (this)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_device_manger).setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_device_manger).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // Pulling to refresh only hides the spinner again. It neither rescans nor reloads
                // locks.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_device_manger).isRefreshing = false
            }
        })

    }

    override fun onResume() {
        super.onResume()
    }



    /**
     * 初始化列表
     */
    private fun initRecyclerView() {
        // A one-span GridLayoutManager lays items out as a single vertical column. The divider
        // decoration is added before the layout manager is set.
        val layoutManager = GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.rv_bluetooth).addItemDecoration(
                MyRecyclerViewDividerItemDecoration(
                        this, 1,
                        1, R.color.color_e
                ))
        layoutManager.isAutoMeasureEnabled = true
        findViewById<RecyclerView>(R.id.rv_bluetooth).layoutManager = layoutManager
    }


    override fun onClick(v: View) {
        // Compares against the view found by id, so only the back arrow closes the screen. Any
        // other view passed to onClick is ignored.
        if(v==findViewById<ImageView>(R.id.iv_bluetooth_back)){
            finish()
        }
    }

    /**
     * 删除确认弹窗
     */
    private fun showConfirmDialog(commonMsg: String, position: Int) {
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        val tvCancel: TextView = view.findViewById(R.id.tv_cancel)
        val tvOk: TextView = view.findViewById(R.id.tv_ok)
        val tvDesc: TextView = view.findViewById(R.id.tv_desc)
        tvDesc.setText(commonMsg)
        tvCancel.setOnClickListener(View.OnClickListener {
            //取消
            dialog.dismiss()
        })
        // Removes the item from locks before calling notifyItemRemoved with the same position, so
        // the RecyclerView adapter sees the shortened list. The !! throws if rv_bluetooth has no
        // adapter set.
        tvOk.setOnClickListener(View.OnClickListener{
            dialog.dismiss()
            //删除
            locks.removeAt(position)
           findViewById<RecyclerView>(R.id.rv_bluetooth).adapter!!.notifyItemRemoved(position)
        })
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = dialog.window!!.attributes
        // Converts 690 from px to dp and back to px for the dialog window width. The result can
        // differ from 690 only by the rounding in the two ScreenUtils conversions.
        lp.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        dialog.window!!.attributes = lp
        dialog.show()
    }


    override fun getLocksSuccess(locks: List<LockDto.Lock>) {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_device_manger).isRefreshing = false
        dissMissLoadingDialog()
        // Clears and refills the shared locks list in place, so any adapter holding this same list
        // instance sees the new contents.
        this.locks.clear()
        this.locks.addAll(locks)
        // A non-empty result shows the refresh layout and hides the empty view, then refreshes
        // mDeviceAdapter. An empty result makes the refresh layout INVISIBLE, so it keeps its
        // space, and shows rl_bluetooth_empty.
        if (this.locks.size > 0) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_device_manger).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_bluetooth_empty).visibility = View.GONE
            mDeviceAdapter.notifyDataSetChanged()
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_device_manger).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.rl_bluetooth_empty).visibility = View.VISIBLE
        }
    }


    private fun setScanRule() {
        val serviceUuidStr: String = ""
        var serviceUuids: Array<UUID?>? = null
        // Each comma-separated entry with exactly five dash-separated groups becomes a UUID at the
        // same index. Any other entry leaves a null slot. For example, two entries where only the
        // first has five groups give an array of size 2 with index 1 null.
        if (!TextUtils.isEmpty(serviceUuidStr)) {
            val serviceUuidStrs = serviceUuidStr.split(",".toRegex()).toTypedArray()
            serviceUuids = arrayOfNulls(serviceUuidStrs.size)
            for (i in serviceUuidStrs.indices) {
                val uuidStr = serviceUuidStrs[i]
                val sets = uuidStr.split("-".toRegex()).toTypedArray()
                if (sets != null && sets.size == 5) {
                    serviceUuids[i] = UUID.fromString(uuidStr)
                }
                else {
                    serviceUuids[i] = null
                }
            }
        }
        var names: Array<String>? = null
        val nameStr: String = ""
        if (!TextUtils.isEmpty(nameStr)) {
            names = nameStr.split(",".toRegex()).toTypedArray()
        }
        val mac: String = ""
        // Builds the filter with auto-connect off and a scan timeout of 10000. The names array is
        // not passed to the builder, so name filtering happens only in startScan's onScanning.
        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)
                .setDeviceMac(mac)
                .setAutoConnect(false)
                .setScanTimeOut(10000)
                .build()
        // The rule has to be installed on the shared BleManager before scan is called, which is
        // why every caller runs setScanRule right before startScan.
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }

    /**
     * 蓝牙搜索
     */
    private fun startScan() {
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                // Each new scan empties the adapter first, so the list shows only devices found by
                // the current scan.
                mDeviceAdapter.clearScanDevice()
                mDeviceAdapter.notifyDataSetChanged()
            }

            override fun onLeScan(bleDevice: BleDevice) {
                super.onLeScan(bleDevice)
            }

            override fun onScanning(bleDevice: BleDevice) {
                // Devices with a null or empty name, or an empty mac, are dropped before the
                // prefix test. This keeps the "EXSTON" replace in the click handler from running
                // on a null name.
                if(bleDevice.name==null||bleDevice.name.length<=0){
                    return
                }
                if(bleDevice.mac.length<=0){
                    return
                }
                // Only names starting with "EXSTON" are added. Each match refreshes the whole list
                // at once.
                if(bleDevice.name.startsWith("EXSTON")){
                    mDeviceAdapter.addDevice(bleDevice)
                    mDeviceAdapter.notifyDataSetChanged()
                }
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
            }
        })
        return
    }

    private fun connect(bleDevice: BleDevice) {
        BleManager.getInstance().connect(bleDevice, object :BleGattCallback() {
            override fun onStartConnect() {}
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {}
            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {}
            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {}
        })
    }

    /**
     * 获取安卓权限
     */

    private fun checkPermissions() {
        // checkPermissions stops at the adapter check when there is no Bluetooth adapter or
        // Bluetooth is off. In that case no permission is requested and no scan starts.
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Toast.makeText(this, "请打开蓝牙", Toast.LENGTH_LONG).show()
            return
        }
        // Fine location is the only permission checked here, so the loop in checkPermissions runs
        // once.
        val permissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionDeniedList = ArrayList<String>()
        // Each permission that is already granted is handled at once and may start a scan.
        // Permissions not yet granted are requested together with code 300, and each one the
        // user grants is handled the same way in onRequestPermissionsResult.
        for (permission in permissions) {
            val permissionCheck = ContextCompat.checkSelfPermission(this, permission)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission)
            } else {
                permissionDeniedList.add(permission)
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            val deniedPermissions = permissionDeniedList.toTypedArray()
            ActivityCompat.requestPermissions(this, deniedPermissions, 300)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 300) {
            // grantResults is read at the same index as permissions. A denied permission is
            // skipped without any message, so no scan starts and nothing else happens until the
            // activity is opened again.
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i])
                }
            }
        }
    }

    private fun onPermissionGranted(permission: String) {
        when (permission) {
            // When fine location is granted but GPS is off on API 23 and later, a dialog that
            // cannot be dismissed offers two buttons. Cancel finishes the activity, and setting
            // opens the location source settings.
            Manifest.permission.ACCESS_FINE_LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                AlertDialog.Builder(this)
                        .setTitle("note")
                        .setMessage("没有权限")
                        .setNegativeButton("cancel", DialogInterface.OnClickListener{ dialog, which ->
                            finish()
                        })
                        .setPositiveButton("setting", DialogInterface.OnClickListener { di, i ->
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // Request code 300 is shared with the permission request. The two
                            // never mix, because results from this screen arrive in
                            // onActivityResult and permission results arrive in
                            // onRequestPermissionsResult.
                            startActivityForResult(intent, 300)
                        })
                        .setCancelable(false)
                        .show()
            } else {
                Log.e("yyy", ">>>>>1" + BleManager.getInstance().scanSate.getCode().toString())
                Log.e("yyy", ">>>>>2" + BleScanState.STATE_SCANNING.code.toString())
                // Both conditions check the same STATE_SCANNING state, so a scan still running is
                // cancelled before the rule is reset and scanning starts again.
                if(BleManager.getInstance().scanSate.getCode()==BleScanState.STATE_SCANNING.code){
                    if(BleManager.getInstance().scanSate==BleScanState.STATE_SCANNING){
                        BleManager.getInstance().cancelScan()
                    }
                    // Sleeps for 500 ms on the calling thread after cancelling, which is the main
                    // thread when this is reached from onCreate or a permission result. The UI
                    // stays blocked for that time before the new scan starts.
                    Thread.sleep(500)
                    setScanRule()
                    startScan()
                }else{
                    setScanRule()
                    startScan()
                }
            }
        }
    }

    private fun checkGPSIsOpen(): Boolean {
        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                ?: return false
        // Only the GPS provider counts. With network-only location this returns false and the scan
        // is held back by the callers.
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs only for the location settings request. If the user comes back with GPS still off,
        // nothing happens and the dialog is not shown again. If GPS is now on, the same cancel,
        // wait, set rule and scan steps as in onPermissionGranted run.
        if (requestCode == 300 && checkGPSIsOpen()) {
            //扫描
            Log.e("yyy", ">>>>>1" + BleManager.getInstance().scanSate.getCode().toString())
            Log.e("yyy", ">>>>>2" + BleScanState.STATE_SCANNING.code.toString())
            if(BleManager.getInstance().scanSate.getCode()==BleScanState.STATE_SCANNING.code){
                if(BleManager.getInstance().scanSate==BleScanState.STATE_SCANNING){
                    BleManager.getInstance().cancelScan()
                }
                Thread.sleep(500)
                setScanRule()
                startScan()
            }else{
                setScanRule()
                startScan()
            }
        }
    }

}
