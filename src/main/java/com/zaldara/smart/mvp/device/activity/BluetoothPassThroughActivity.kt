/*
 * An activity that scans for nearby BLE devices with the fastble BleManager and shows them in a
 * ListView, beside a RecyclerView of locks. onCreate builds both lists and then calls
 * checkPermissions, which needs Bluetooth on and fine location granted before onPermissionGranted
 * checks GPS and runs setScanRule followed by startScan. Scan callbacks fill mDeviceAdapter, and
 * tapping a found device opens FactorySetActivity with its MAC. Tapping a lock row opens
 * BluetoothPassThroughDetailsActivity once Bluetooth and GPS checks pass. Request code 300 tags
 * both the permission prompt and the location-settings screen, and each reply comes back through
 * its own callback.
 */
package com.zaldara.smart.mvp.device.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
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
import com.zaldara.smart.view.recyclerview.MyRecyclerViewDividerItemDecoration
import kotlinx.android.synthetic.main.activity_bluetooth_passthrough_layout.*
import java.util.UUID

/**
 * Serves as the click listener for lock rows (LockAdapter) and for the back button
 * (View.OnClickListener), so both kinds of tap are routed into this class.
 */
class BluetoothPassThroughActivity : BaseActivity(), LockAdapter.OnItemClickListener,
    View.OnClickListener {

    /**
     * Built during construction, before onCreate runs, with this activity passed in.
     */
    private val presenter = DevicePresenter(this)
    /**
     * Assigned in onCreate before checkPermissions runs, because the scan that checkPermissions
     * can start at once writes into this adapter from its callbacks.
     */
    private lateinit var mDeviceAdapter: BleDeviceAdapter

    /**
     * getLocksSuccess and the confirm dialog change this list in place (clear/addAll, removeAt)
     * rather than replacing it, because the lock adapter keeps this same instance.
     */
    val locks: ArrayList<LockDto.Lock> = ArrayList()

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_passthrough_layout)
        initView()
        initRecyclerView()
        mDeviceAdapter = BleDeviceAdapter(this)
        val listDevice = findViewById<ListView>(R.id.list_device)
        listDevice.adapter = mDeviceAdapter

        checkPermissions()

        // A tap reads the scanned device at that row and passes its MAC as the "ble_mac" extra;
        // FLAG_ACTIVITY_NEW_TASK is set on the intent.
        findViewById<ListView>(R.id.list_device).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val device: BleDevice = mDeviceAdapter.getItem(position)
                val intent = Intent(this@BluetoothPassThroughActivity, FactorySetActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("ble_mac", device.mac)
                startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Every BLE connection is dropped first; the scan is cancelled only while BleManager
        // reports STATE_SCANNING.
        BleManager.getInstance().disconnectAllDevice()
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING){
            BleManager.getInstance().cancelScan()
        }
    }

    override fun onItemClick(view: View, position: Int, data: LockDto.Lock) {
        if (data.mac.length > 0) {
            if (BleManager.getInstance().isSupportBle) {
                if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                        Toast.makeText(this, "使用蓝牙需要开启GPS定位功能", Toast.LENGTH_SHORT).show()
                        return
                    }

                    val intent = Intent(this, BluetoothPassThroughDetailsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("ble_mac", data.mac)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "请打开蓝牙后再试", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "设备不支持BLE蓝牙功能", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "设备蓝牙信息有误", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The refresh listener only turns the spinner off; a pull does not reload locks or restart the
     * scan.
     */
    private fun initView() {
        iv_bluetooth_back.setOnClickListener(this)
        swipeRefresh_device_manger.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light)
        swipeRefresh_device_manger.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefresh_device_manger.isRefreshing = false
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * A one-column GridLayoutManager with a 1-by-1 divider in R.color.color_e gives a plain
     * vertical list.
     */
    private fun initRecyclerView() {
        val layoutManager = GridLayoutManager(this, 1)
        rv_bluetooth.addItemDecoration(
            MyRecyclerViewDividerItemDecoration(
                this@BluetoothPassThroughActivity,
                1, 1, R.color.color_e
            )
        )
        layoutManager.isAutoMeasureEnabled = true
        rv_bluetooth.layoutManager = layoutManager
        // The lock list shows locks (held by reference); a tap on a row goes to onItemClick.
        rv_bluetooth.adapter = LockAdapter(this, locks).apply { setOnItemClickListener(this@BluetoothPassThroughActivity) }
    }

    override fun onClick(v: View) {
        when (v) {
            iv_bluetooth_back -> {
                finish()
            }
            else -> {
            }
        }
    }

    /**
     * Pressing OK deletes the lock at position from locks and reports only that removal to the
     * adapter. position must be a current index, or removeAt throws IndexOutOfBoundsException.
     * Cancel just closes the dialog.
     */
    private fun showConfirmDialog(commonMsg: String?, position: Int) {
        var dialog = Dialog(this)
        val inflate: View = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        var cancel = inflate.findViewById<TextView>(R.id.tv_cancel)
        var ok = inflate.findViewById<TextView>(R.id.tv_ok)
        var desc = inflate.findViewById<TextView>(R.id.tv_desc)
        desc.text = commonMsg
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        ok.setOnClickListener(object : View.OnClickListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onClick(v: View?) {
                dialog.dismiss()
                locks.removeAt(position)
                rv_bluetooth.adapter!!.notifyItemRemoved(position)
            }
        })
        dialog.setContentView(inflate)
        val dialogWindow: Window? = dialog.window
        // ColorDrawable(0) gives the window a transparent background, so only the inflated layout
        // is drawn.
        dialogWindow!!.setBackgroundDrawable(ColorDrawable(0))
        val lp = dialogWindow.attributes
        lp.width = ScreenUtils.dp2px(this, ScreenUtils.px2dp(this, 690f).toFloat())
        dialogWindow.attributes = lp
        dialog.show()
    }

    /**
     * Stops the refresh spinner and the loading dialog, then swaps the list contents in place. A
     * non-empty result shows the list and hides rl_bluetooth_empty. An empty one makes the list
     * INVISIBLE, which keeps its layout space, and shows the empty view.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun getLocksSuccess(locks: List<LockDto.Lock>) {
        swipeRefresh_device_manger.isRefreshing = false
        dissMissLoadingDialog()
        this.locks.clear()
        this.locks.addAll(locks)
        rv_bluetooth.adapter!!.notifyDataSetChanged()
        if (this.locks.size > 0) {
            swipeRefresh_device_manger.visibility = View.VISIBLE
            rl_bluetooth_empty.visibility = View.GONE
        } else {
            swipeRefresh_device_manger.visibility = View.INVISIBLE
            rl_bluetooth_empty.visibility = View.VISIBLE
        }
    }



    /**
     * Builds the fastble scan filter that startScan depends on; both callers run it right before
     * startScan.
     */
    @SuppressLint("MissingPermission")
    private fun setScanRule() {
        var uuid_services = ""
        var uuids: Array<UUID?>?
        if (TextUtils.isEmpty(uuid_services)) {
            uuids = null
        } else {
            // Entries are split on commas. Any entry with exactly five dash-separated parts goes
            // through UUID.fromString, and any other entry leaves a null in its slot. For example,
            // one five-part UUID plus one entry without dashes gives a two-slot array whose second
            // slot is null.
            val uuid_service_array = uuid_services.split(",".toRegex()).toTypedArray()
            uuids = arrayOfNulls(uuid_service_array.size)
            var index = 0
            for (uuid in uuid_service_array) {
                val uuidArray = uuid.split("-".toRegex()).toTypedArray()
                if (uuidArray.size != 5) {
                    uuids[index] = null
                } else {
                    uuids[index] = UUID.fromString(uuid)
                }
                index++
            }
        }
        var deviceNames = ""
        if (!TextUtils.isEmpty(deviceNames)) {
            val deviceNameArray = deviceNames.split(",".toRegex()).toTypedArray()
        }

        var deviceMac = ""

        var autoConnect = false

        val scanRuleConfig: BleScanRuleConfig = BleScanRuleConfig.Builder()
            .setServiceUuids(uuids)      // 只扫描指定的服务的设备
            .setDeviceMac(deviceMac)                  // 只扫描指定mac的设备
            .setAutoConnect(autoConnect)      // 连接时的autoConnect参数
            .setScanTimeOut(10000)              // 扫描超时时间
            .build()
        // The rule is stored in the BleManager singleton and applies to every scan that starts
        // after this call.
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // onScanStarted empties the device list so that each scan starts fresh. onScanning then
        // adds each device as it is reported and redraws the list, so rows appear during the scan
        // rather than at the end.
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                mDeviceAdapter.clearScanDevice()
                mDeviceAdapter.notifyDataSetChanged()
            }

            override fun onLeScan(bleDevice: BleDevice) {
                super.onLeScan(bleDevice)
            }

            override fun onScanning(bleDevice: BleDevice) {
                mDeviceAdapter.addDevice(bleDevice)
                mDeviceAdapter.notifyDataSetChanged()
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
            }
        })
    }

    @SuppressLint("MissingPermission")
    private fun connect(bleDevice: BleDevice) {
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {

            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
            }
        })
    }

    /**
     * Returns before asking for permission when Bluetooth is off, or when the device has no
     * Bluetooth adapter at all, so no scan starts until the activity is created again.
     */
    private fun checkPermissions() {
        val bluetoothAdapter: BluetoothAdapter? = (BluetoothAdapter.getDefaultAdapter())
        if (bluetoothAdapter?.isEnabled() != true) {
            Toast.makeText(this, "请打开蓝牙", Toast.LENGTH_LONG).show()
            return
        }

        // Fine location is the only permission checked here; Bluetooth being enabled was checked
        // above.
        val permissions =
            arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION)

        val needRequestPermissionList = ArrayList<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                needRequestPermissionList.add(permission)
            } else {
                // When the permission is already held, this starts the GPS check and then the scan
                // right away. When it is missing, it is requested with code 300, and the scan
                // starts only from a later grant (onRequestPermissionsResult).
                onPermissionGranted(permission)
            }
        }
        if (!needRequestPermissionList.isEmpty()) {
            var permissions = needRequestPermissionList.toTypedArray()
            // Code 300 is also used when the location-settings screen is opened, but that result
            // arrives in onActivityResult, not in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 300)
        }
    }

    @SuppressLint("MissingPermission")
    private fun onPermissionGranted(permission: String) {
        when (permission) {
            // On API 23 and later with GPS off, a dialog that cannot be cancelled appears. Cancel
            // finishes the activity, and setting opens the location-source settings with code 300,
            // which onActivityResult handles. Below API 23 the GPS check is skipped and the scan
            // starts at once.
            Manifest.permission.ACCESS_FINE_LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                AlertDialog.Builder(this)
                    .setTitle("note")
                    .setMessage("没有权限")
                    .setNegativeButton("cancel",
                        { dialogInterface, i -> finish() })
                    .setPositiveButton("setting",
                        { dialogInterface, i ->
                            val intent =
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivityForResult(intent, 300)
                        })
                    .setCancelable(false)
                    .show()
            } else {
                // Writes the current scan-state code and the code of STATE_SCANNING to the error
                // log under the tag "yyy", so the comparison below can be followed in logcat.
                Log.e(
                    "yyy",
                    ">>>>>1" + BleManager.getInstance().scanSate.getCode().toString()
                )
                Log.e(
                    "yyy",
                    ">>>>>2" + BleScanState.STATE_SCANNING.getCode().toString()
                )
                // This path runs when the location permission was already granted at start-up or is
                // granted in the prompt; onActivityResult does the same when the user returns from
                // the location settings screen. A scan still running from an earlier pass is
                // stopped before a new one starts.
                if (BleManager.getInstance().scanSate.getCode() == BleScanState.STATE_SCANNING.getCode()) {
                    // The state is read again after the code comparison, and cancelScan is called
                    // only if it still equals STATE_SCANNING.
                    if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
                        BleManager.getInstance().cancelScan()
                    }
                    // Pauses the calling thread for 500 ms after the cancel and before the scan
                    // rule is set again and a new scan starts.
                    Thread.sleep(500)
                    setScanRule()
                    startScan()
                } else {
                    setScanRule()
                    startScan()
                }
            }
        }
    }

    /**
     * A permission granted in the system prompt (request code 300) takes the same path as one
     * already held at start-up: the GPS check, then the scan.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 300) {
            // Each permissions[i] is paired with grantResults[i]. A denied entry is skipped, so a
            // denial starts no scan and shows no message.
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i])
                }
            }
        }
    }

    /**
     * Only the GPS provider counts; location from any other provider still makes this return
     * false.
     */
    private fun checkGPSIsOpen(): Boolean {
        val locationManager: LocationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
                ?: return false
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 300 && checkGPSIsOpen()) {
            Log.e(
                "yyy",
                ">>>>>1" + BleManager.getInstance().scanSate.getCode().toString()
            )
            Log.e(
                "yyy",
                ">>>>>2" + BleScanState.STATE_SCANNING.getCode().toString()
            )
            // Repeats the restart step in onPermissionGranted: a running scan is cancelled and
            // there is a 500 ms pause, then the rule is set and the scan starts.
            if (BleManager.getInstance().scanSate.getCode() == BleScanState.STATE_SCANNING.getCode()) {
                if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
                    BleManager.getInstance().cancelScan()
                }
                Thread.sleep(500)
                setScanRule()
                startScan()
            } else {
                setScanRule()
                startScan()
            }
        }
    }
}
