/*
 * Shows a device's credential types (card, password, fingerprint, face) and opens the management
 * screen for the one tapped. initView wires each row's container, label, icon and arrow to onClick
 * and reads the psd_id, dev_sn and ble_mac extras, closing the screen when the MAC is empty.
 * onClick matches the tapped view by reference against each group of four and starts the chosen
 * activity with only the extras that screen gets; face taps start nothing.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.zaldara.smart.R
import com.zaldara.smart.ui.BaseActivity

class UserManagerActivity : BaseActivity(), View.OnClickListener {


    /**
     * Stays -1 when the intent has no psd_id, and is passed on to the password screen as is.
     */
    private var psdId = -1
    private var devSn = ""
    private var bleMac = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_manager_layout)
        initView()
    }



    /**
     * Called from onCreate after setContentView, since every findViewById here needs the inflated
     * layout.
     */
    private fun initView() {
        findViewById<ImageView>(R.id.iv_user_manager_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_user_manger_card).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_user_manger_card).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_user_manger_card).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_user_manger_card_next).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_user_manger_password).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_user_manger_password).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_user_manger_password).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_user_manger_password_next).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_user_manger_finger).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_user_manger_finger).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_user_manger_finger).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_user_manger_finger_next).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_user_manger_face).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_user_manger_face).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_user_manger_face).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_user_manger_face_next).setOnClickListener(this)

        psdId = intent.getIntExtra("psd_id", -1)
        devSn = intent.getStringExtra("dev_sn")
        bleMac = intent.getStringExtra("ble_mac")
        // finish only schedules the close, so onCreate still runs to its end before the screen
        // goes away.
        if (bleMac.isEmpty()){
            Toast.makeText(this,"设备信息有误",Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onClick(v: View) {
        if (v == findViewById<ImageView>(R.id.iv_user_manager_back)) {
            finish()
        } else if (v == findViewById<RelativeLayout>(R.id.rl_user_manger_card) || v == findViewById<TextView>(
                R.id.tv_user_manger_card
            ) ||
            v == findViewById<ImageView>(R.id.iv_user_manger_card) || v == findViewById<ImageView>(
                R.id.iv_user_manger_card_next
            )
        ) {
            // The card screen receives the serial number, the MAC and the device_obj extra
            // forwarded unchanged from this screen's own intent.
            var intent = Intent(this, CardManagerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("dev_sn", devSn)
            intent.putExtra("ble_mac", bleMac)
            // this.intent is needed because the local variable named intent shadows the activity's
            // own intent in this branch.
            intent.putExtra("device_obj", this.intent.getSerializableExtra("device_obj"))
            startActivity(intent)
        } else if (v == findViewById<RelativeLayout>(R.id.rl_user_manger_password) || v == findViewById<TextView>(
                R.id.tv_user_manger_password
            ) ||
            v == findViewById<ImageView>(R.id.iv_user_manger_password) || v == findViewById<ImageView>(
                R.id.iv_user_manger_password_next
            )
        ) {
            // The password screen gets psd_id and dev_sn but not the MAC, unlike the card and
            // fingerprint screens.
            var intent = Intent(this, UserPasswordManagementActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("psd_id", psdId)
            intent.putExtra("dev_sn", devSn)
            startActivity(intent)
        } else if (v == findViewById<TextView>(R.id.tv_user_manger_face) || v == findViewById<RelativeLayout>(
                R.id.rl_user_manger_face
            ) ||
            v == findViewById<ImageView>(R.id.iv_user_manger_face) || v == findViewById<ImageView>(
                R.id.iv_user_manger_face_next
            )
        ) {
            // Face entries do nothing.
        } else if (v == findViewById<TextView>(R.id.tv_user_manger_finger) || v == findViewById<ImageView>(
                R.id.iv_user_manger_finger
            ) ||
            v == findViewById<RelativeLayout>(R.id.rl_user_manger_finger) || v == findViewById<ImageView>(
                R.id.iv_user_manger_finger_next
            )
        ) {
            // The fingerprint screen gets dev_sn and ble_mac only, with no device_obj, unlike the
            // card screen.
            var intent = Intent(this, FingerManagerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("dev_sn", devSn)
            intent.putExtra("ble_mac", bleMac)
            startActivity(intent)
        }
    }


}
