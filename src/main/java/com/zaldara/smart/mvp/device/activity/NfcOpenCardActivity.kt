/*
 * Reads an NFC tag's NDEF content, shows the text of its first record as a card number, and lets
 * the user submit that number with a typed user name to DevicePresenter.addDeviceCard for the
 * device serial passed in the "dev_sn" extra. While the screen is resumed, foreground dispatch
 * sends each scanned tag back to this activity through onNewIntent, and onPause turns it off
 * again. The launching intent is also parsed once in onCreate, so a tag that opened the screen is
 * read as well. Both callbacks close the loading dialog and show the message, and success also
 * closes the screen.
 */
package com.zaldara.smart.mvp.device.activity

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.zaldara.smart.R
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.nfc.NdefMessageParser
import com.zaldara.smart.nfc.NfcUtil
import com.zaldara.smart.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_nfc_open_card_layout.*

class NfcOpenCardActivity : BaseActivity(), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_open_card_layout)
        initView()
        resolveIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The adapter and pending intent are rebuilt on every resume. SINGLE_TOP makes a scanned
        // tag come back to this running instance through onNewIntent instead of starting a new
        // copy on the stack.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        mPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            0
        )
        if (nfcAdapter == null) {
            Toast.makeText(this, "本手机不支持NFC功能", Toast.LENGTH_SHORT).show()
        }
        nfcAdapter?.let {
            if (it.isEnabled) {
                // Null filters and tech lists mean any tag seen while this screen is in front is
                // sent here. Android only allows this while resumed, and it is paired with the
                // disable in onPause.
                it.enableForegroundDispatch(this, mPendingIntent, null, null)
            } else {
                Toast.makeText(this, "请打开手机NFC功能", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initView() {
        iv_nfc_open_card_back.setOnClickListener(this)
        tv_nfc_open_card_commit.setOnClickListener(this)
        // Serial of the device the card is added to, sent unchanged when commit is clicked.
        devSn = intent.getStringExtra("dev_sn")
    }


    private var mPendingIntent: PendingIntent? = null
    private var nfcAdapter: NfcAdapter? = null
    private val presenter = DevicePresenter(this)
    private var adminId = -1L
    private var devSn = ""
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent() below returns the new tag intent and not the
        // one that launched the screen.
        setIntent(intent)
        nfcAdapter?.let {
            if (it.isEnabled) {
                resolveIntent(getIntent())
            } else {
                Toast.makeText(this, "请开启NFC功能后再试", Toast.LENGTH_SHORT).show()
            }
        }


    }

    // Only the first record of the first NDEF message is used. An intent without NDEF data gives
    // null or an empty array and leaves the screen unchanged. An empty record list makes parse[0]
    // throw, and the catch below logs it, so nothing is shown.
    private fun resolveIntent(intent: Intent) {
        try {
            NfcUtil.getNdefMsg(intent)?.let {
                if (it.isNotEmpty()) {
                    val parse = NdefMessageParser.parse(it[0])
                    val record = parse[0]
                    showResultView(record.getViewText())
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // Reveals the hidden result area, commit button and name field. The text set here is what
    // onClick later submits as the card value.
    private fun showResultView(idCardString: String) {
        rl_nfc_result.visibility = View.VISIBLE
        tv_nfc_open_card_commit.visibility = View.VISIBLE
        v_nfc_open_card.visibility = View.VISIBLE
        et_nfc_open_card_user_name.visibility = View.VISIBLE
        tv_sfz_card_xh.text = idCardString
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            iv_nfc_open_card_back -> finish()
            tv_nfc_open_card_commit -> {
                showLoadingDialog()
                // The last argument marks the card type as NFC.
                presenter.addDeviceCard(devSn, tv_sfz_card_xh.text.toString(), et_nfc_open_card_user_name.text.toString(),"nfc")
            }
        }

    }

    override fun onSuccess(successMsg: String) {
        super.onSuccess(successMsg)
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onFailMsg(errorMsg: String) {
        super.onFailMsg(errorMsg)
        dissMissLoadingDialog()
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
