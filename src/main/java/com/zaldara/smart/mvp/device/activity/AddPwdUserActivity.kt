/*
 * Shows and edits the list of user phone numbers linked to one lock password, keeping each number
 * in sync with a remote service. onCreate reads the password object and device serial from the
 * intent, then ListRmtPwdUser fetches the numbers already stored. Its callback always calls
 * addView(0), which builds the first row and then recurses through addView(View) until every
 * fetched number has a row, plus one blank row. The shared index counter and the mStack row list
 * decide which fetched number fills which row and cap the list at ten. Per-row buttons add or
 * delete a single number at once, while the header button submits through AddRmtPwdUserAll.
 */
package com.zaldara.smart.mvp.device.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.CommonResultDo
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.contract.DeviceContract
import com.zaldara.smart.mvp.device.model.dto.HousePWDUser
import com.zaldara.smart.mvp.device.model.dto.PasswordDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.SharedPreferencesUtils
import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams
import org.json.JSONObject
import java.util.regex.Pattern

class AddPwdUserActivity : BaseActivity(), View.OnClickListener, DeviceContract.IView {

    /**
     * Counts every row ever built, both the first and the recursive ones, and is never reduced
     * when a row is removed; addView(View) uses it to choose which fetched number to pre-fill.
     */
    private var index = 0

    /**
     * Numbers returned by ListRmtPwdUser; stays null unless the server answered with code 100, so
     * no row is pre-filled otherwise.
     */
    var phoneData: List<HousePWDUser.House>? = null

    /**
     * Set in onCreate before the list request, and read by every request body for LOCKER_INDEX, so
     * it must come from the intent extra "psd_obj".
     */
    private lateinit var password: PasswordDto.Password
    private var devSn: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_pwd_user_layout)
        val ivBack = findViewById<ImageView>(R.id.iv_edit_house_back)
        ivBack.setOnClickListener(this)
        val tvAddUser = findViewById<TextView>(R.id.add_house_user)
        tvAddUser.setOnClickListener(this)
        // The cast throws if the extra is missing or of another type, and nothing later can run
        // without this value.
        password = intent.getSerializableExtra("psd_obj") as PasswordDto.Password
        devSn = intent.getStringExtra("dev_sn")
        // Called last so that password and devSn are already set when the request body is built.
        ListRmtPwdUser()
    }


    /**
     * Builds the first row; position is 0 on every call shown, which makes this row's delete icon
     * visible but lets it only clear a number, never remove the row itself.
     */
    private fun addView(position: Int) {
        index++
        val inflater = layoutInflater
        val rowView = inflater.inflate(R.layout.add_user_no_view_layout, null)
        val mClickAddImageView: ImageView = rowView.findViewById(R.id.iv_house_no_add)
        val mDelImageView: ImageView = rowView.findViewById(R.id.iv_house_no_del)
        val mHouseNoTextView: TextView = rowView.findViewById(R.id.tv_house_no)
        val mHouseEditText: EditText = rowView.findViewById(R.id.et_house_no)
        val mPositiveText: TextView = rowView.findViewById(R.id.tv_save)
        mHouseNoTextView.text = "用户电话"
        mHouseEditText.hint = "请输入用户电话"
        // Caps input at 11 characters, the exact length isMobileNO accepts.
        mHouseEditText.filters = arrayOf<InputFilter>(object : InputFilter.LengthFilter(11) {})
        if (position == 0)
            mDelImageView.visibility = View.VISIBLE

        if (null != phoneData) {
            if (phoneData!!.size > 0)
                // The first row always takes element 0; later elements are handled by
                // addView(View) according to index.
                mHouseEditText.setText(phoneData!![0].PHONE)
        }
        mPositiveText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // mStack holds every row on screen, so the ten-row limit is checked here, before
                // any request is sent.
                if (mStack.size >= 10) {
                    Toast.makeText(this@AddPwdUserActivity, "最多只能添加10个用户电话", Toast.LENGTH_LONG)
                            .show()
                } else {
                    val phone = mHouseEditText.text.toString().trim()
                    if (isMobileNO(phone)) {
                        // On success the callback appends a fresh blank row rather than changing
                        // this one.
                        AddRmtPwdUser(phone, rowView)
                    } else {
                        Toast.makeText(this@AddPwdUserActivity, "请输入正确的手机号", Toast.LENGTH_LONG)
                                .show()
                    }
                }
            }
        })

        mClickAddImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mStack.size >= 10) {
                    Toast.makeText(this@AddPwdUserActivity, "最多只能添加10个用户电话", Toast.LENGTH_LONG)
                            .show()
                } else {
                    val phone = mHouseEditText.text.toString().trim()
                    if (isMobileNO(phone)) {
                        AddRmtPwdUser(phone, rowView)
                    } else {
                        Toast.makeText(this@AddPwdUserActivity, "请输入正确的手机号", Toast.LENGTH_LONG)
                                .show()
                    }
                }
            }
        })

        mDelImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A valid number in the field means it may be stored remotely, so a delete request
                // is sent; an invalid or empty field just drops the row locally.
                val phone = mHouseEditText.text.toString().trim()
                if (isMobileNO(phone)) {
                    // The field is cleared before the reply arrives, so it stays empty even if the
                    // server refuses the delete.
                    mHouseEditText.setText("")
                    DeleteRmtPwdUser(phone, rowView)
                } else {
                    if (position != 0) {
                        removeView(rowView)
                    }
                }
            }
        })

        mHouseEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        val mAddHouseView = findViewById<LinearLayout>(R.id.ll_edit_house_view)
        mAddHouseView.addView(rowView)
        // Rows must be added to mStack here so the limit checks, removeView and the submit loop
        // can see them.
        mStack.add(rowView)

        // Continues the chain of pre-filled rows. With three fetched numbers: this call makes
        // index 1 and fills element 0, then addView(View) runs at index 2, 3 and 4, filling
        // elements 1 and 2 and leaving the fourth row blank, and it stops because 3 >= 5 is false.
        if (null != phoneData) {
            if (phoneData!!.size >= index) {
                addView(rowView)
            }
        }
    }

    /**
     * Accepts exactly 11 digits beginning with 1, since the listed prefixes cover every second
     * digit; for example "13800000000" passes and "2380000000" fails. Empty input returns false.
     */
    fun isMobileNO(mobiles: String): Boolean {
        val telRegex = "^(10|11|12|13|14|15|16|17|18|19)\\d{9}$"
        return Pattern.compile(telRegex).matcher(mobiles).matches()
    }

    /**
     * Appends one more row, either as a step of the pre-fill chain or after a number is saved; the
     * view argument only marks the row that led to it.
     */
    private fun addView(view: View) {
        index++
        val inflater = layoutInflater
        val rowView = inflater.inflate(R.layout.add_user_no_view_layout, null)
        val mHouseNoTextView: TextView = rowView.findViewById(R.id.tv_house_no)
        val mClickAddImageView: ImageView = rowView.findViewById(R.id.iv_house_no_add)
        val mDelImageView: ImageView = rowView.findViewById(R.id.iv_house_no_del)
        val mHouseEditText: EditText = rowView.findViewById(R.id.et_house_no)
        val mPositiveText: TextView = rowView.findViewById(R.id.tv_save)
        mHouseNoTextView.text = "用户电话"
        mHouseEditText.hint = "请输入用户电话"
        mHouseEditText.filters = arrayOf<InputFilter>(object : InputFilter.LengthFilter(11) {})
        mPositiveText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mStack.size >= 10) {
                    Toast.makeText(this@AddPwdUserActivity, "最多只能添加10个用户电话", Toast.LENGTH_LONG)
                            .show()
                } else {
                    val phone = mHouseEditText.text.toString().trim()
                    if (isMobileNO(phone)) {
                        AddRmtPwdUser(phone, rowView)
                    } else {
                        Toast.makeText(this@AddPwdUserActivity, "请输入正确的手机号", Toast.LENGTH_LONG)
                                .show()
                    }
                }
            }
        })
        mClickAddImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Logs the row count before the same ten-row check as the first row.
                Log.e("yyy", ">>>>" + mStack.size)
                if (mStack.size >= 10) {
                    Toast.makeText(this@AddPwdUserActivity, "最多只能添加10个用户电话", Toast.LENGTH_LONG)
                            .show()
                } else {
                    val phone = mHouseEditText.text.toString().trim()
                    if (isMobileNO(phone)) {
                        AddRmtPwdUser(phone, rowView)
                    } else {
                        Toast.makeText(this@AddPwdUserActivity, "请输入正确的手机号", Toast.LENGTH_LONG)
                                .show()
                    }
                }
            }
        })
        // Only the branch whose index matches can fire, so row n (index n, from 2 to 10) takes
        // element n-1 if that many numbers exist; the first row is filled in addView(Int).
        if (null != phoneData) {
            if ((phoneData!!.size > 1) && (index == 2))
                mHouseEditText.setText(phoneData!![1].PHONE)
            if ((phoneData!!.size > 2) && (index == 3))
                mHouseEditText.setText(phoneData!![2].PHONE)
            if ((phoneData!!.size > 3) && (index == 4))
                mHouseEditText.setText(phoneData!![3].PHONE)
            if ((phoneData!!.size > 4) && (index == 5))
                mHouseEditText.setText(phoneData!![4].PHONE)
            if ((phoneData!!.size > 5) && (index == 6))
                mHouseEditText.setText(phoneData!![5].PHONE)
            if ((phoneData!!.size > 6) && (index == 7))
                mHouseEditText.setText(phoneData!![6].PHONE)
            if ((phoneData!!.size > 7) && (index == 8))
                mHouseEditText.setText(phoneData!![7].PHONE)
            if ((phoneData!!.size > 8) && (index == 9))
                mHouseEditText.setText(phoneData!![8].PHONE)
            if ((phoneData!!.size > 9) && (index == 10))
                mHouseEditText.setText(phoneData!![9].PHONE)
        }
        // Unlike the first row, an invalid or empty number here removes the row at once without
        // any request.
        mDelImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val phone = mHouseEditText.text.toString().trim()
                if (isMobileNO(phone)) {
                    mHouseEditText.setText("")
                    DeleteRmtPwdUser(phone, rowView)
                } else {
                    removeView(rowView)
                }
            }
        })
        val mAddHouseView = findViewById<LinearLayout>(R.id.ll_add_house_view)
        mAddHouseView.addView(rowView)
        // The new row is tracked before the recursive call below, so the next row sees the updated
        // count.
        mStack.add(rowView)

        // Stops once index is larger than the number of fetched entries, which leaves exactly one
        // blank row at the end.
        if (null != phoneData) {
            if (phoneData!!.size >= index) {
                addView(rowView)
            }

        }
    }

    /**
     * The size check keeps removal from running when no rows are tracked; removing a view that is
     * absent from the list leaves mStack unchanged.
     */
    private fun removeView(removeView: View) {
        if (mStack.size > 0) {
            val mAddHouseView = findViewById<LinearLayout>(R.id.ll_add_house_view)
            mAddHouseView.removeView(removeView)
            mStack.remove(removeView)
        }
    }

    /**
     * Every row on screen, in the order they were added; the header submit reads each row's
     * et_house_no from here.
     */
    private var mStack: ArrayList<View> = ArrayList<View>()
    override fun onClick(v: View) {
        when (v) {
            // Views are matched by identity against the header widgets found by id.
            findViewById<ImageView>(R.id.iv_edit_house_back) -> finish()
            findViewById<TextView>(R.id.add_house_user) -> {
                val phoneList = ArrayList<String>()
                phoneList.clear()
                // Collects only the numbers that pass isMobileNO, so empty or partial rows are
                // skipped silently.
                for (x in 0..mStack.size - 1) {
                    val mHouseEditText = mStack.get(x).findViewById<TextView>(R.id.et_house_no)
                    val userPhone = mHouseEditText.text.toString()
                    if (isMobileNO(userPhone)) {
                        phoneList.add(userPhone)
                    }
                }
                if (phoneList.size > 0) {
                    // This local counter shadows the index field; it counts the collected numbers
                    // only to spot the last one.
                    var index = 0
                    for (i in phoneList) {
                        index += 1
                        if (index == phoneList.size) {
                            // The request is sent with isLast set to true, so a successful reply
                            // closes the screen.
                            showLoadingDialog()
                            AddRmtPwdUserAll(i, true)
                        }
                    }
                } else {
                    Toast.makeText(this@AddPwdUserActivity, "请输入正确的手机号", Toast.LENGTH_LONG).show()
                }
            }


        }
    }

    private fun ListRmtPwdUser() {
        val fn = FinalHttp()
        val ajaxParams = AjaxParams()
        val obj = JSONObject()
        obj.put("LOCKER_INDEX", password.LOCKER_INDEX)
        obj.put("LOCKER_SN", devSn)
        // The token is read in two steps: first the stored user name, then the value saved under
        // that name.
        obj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", obj.toString())
        // The body is one form field "param" holding the JSON text; the same shape is used by the
        // add and delete calls.
        fn.post("$SERVER/gYXSTON_SMART/blelocker/ListRmtPwdUser.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-ListRmtPwdUser---", t.toString())
                val ld = Gson().fromJson(t.toString(), HousePWDUser::class.java)
                // Code 100 means success; only then are the fetched numbers kept for pre-filling.
                if (ld.code == 100) {
                    phoneData = ld.data
                    val mAddHouseViewContainer = findViewById<LinearLayout>(R.id.ll_add_house_view)
                    mAddHouseViewContainer.visibility = View.VISIBLE
                    // The first row is built on every outcome, so the screen is never left without
                    // an input row.
                    addView(0)
                } else {
                    val mAddHouseViewContainer = findViewById<LinearLayout>(R.id.ll_add_house_view)
                    mAddHouseViewContainer.visibility = View.VISIBLE
                    addView(0)
                }

            }

            // A network failure still shows one empty row, since phoneData stays null.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                val mAddHouseViewContainer = findViewById<LinearLayout>(R.id.ll_add_house_view)
                mAddHouseViewContainer.visibility = View.VISIBLE
                addView(0)
            }
        })
    }

    /**
     * Sends a single number through the same endpoint as the per-row add; isLast decides whether
     * success shows a toast and finishes the activity.
     */
    private fun AddRmtPwdUserAll(phone: String, isLast: Boolean) {
        showLoadingDialog()
        val fn = FinalHttp()
        val ajaxParams = AjaxParams()
        val obj = JSONObject()
        obj.put("LOCKER_INDEX", password.LOCKER_INDEX)
        obj.put("LOCKER_SN", devSn)
        obj.put("PHONE", phone)
        obj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", obj.toString())
        fn.post("$SERVER/gYXSTON_SMART/blelocker/AddRmtPwdUser.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-AddRmtPwdUser---", t.toString())
                // The dialog is dismissed before parsing, so a malformed reply cannot leave it on
                // screen.
                dissMissLoadingDialog()
                val crd = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                if (crd.code == 100) {
                    if (isLast) {
                        Toast.makeText(this@AddPwdUserActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    // Server errors show the returned msg and keep the activity open.
                    Toast.makeText(this@AddPwdUserActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // A network failure only hides the dialog; the user gets no message.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
            }
        })
    }

    /**
     * Saves one row's number at once and, on success, appends a new blank row for the next entry.
     */
    private fun AddRmtPwdUser(phone: String, rowView: View) {
        showLoadingDialog()
        val fn = FinalHttp()
        val ajaxParams = AjaxParams()
        val obj = JSONObject()
        obj.put("LOCKER_INDEX", password.LOCKER_INDEX)
        obj.put("LOCKER_SN", devSn)
        obj.put("PHONE", phone)
        obj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", obj.toString())
        fn.post("$SERVER/gYXSTON_SMART/blelocker/AddRmtPwdUser.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-AddRmtPwdUser---", t.toString())
                dissMissLoadingDialog()
                val crd = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                // Logs the row count and index used by the fallback check below.
                Log.e("yyyy-AddRmtPwdUser---", "mStack---" + mStack.size + "--index--" + index)
                if (crd.code == 100) {
                    //添加view
                    addView(rowView)
                } else {
                    // index minus mStack.size counts the rows removed so far, so this branch runs
                    // when exactly one row has been removed; for example, index 4 with three rows
                    // left adds a row even though the server refused the number.
                    if (index - 1 == mStack.size) {
                        addView(rowView)
                    } else {
                        Toast.makeText(this@AddPwdUserActivity, crd.msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
            }
        })
    }

    /**
     * Removes one number from the server; the row is taken off the screen only after the server
     * confirms with code 100.
     */
    private fun DeleteRmtPwdUser(phone: String, rowView: View) {
        showLoadingDialog()
        val fn = FinalHttp()
        val ajaxParams = AjaxParams()
        val obj = JSONObject()
        obj.put("LOCKER_INDEX", password.LOCKER_INDEX)
        obj.put("LOCKER_SN", devSn)
        obj.put("PHONE", phone)
        obj.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))
        ajaxParams.put("param", obj.toString())
        fn.post("$SERVER/gYXSTON_SMART/blelocker/DeleteRmtPwdUser.do?", ajaxParams, object : AjaxCallBack<Any>() {
            override fun onSuccess(t: Any?) {
                super.onSuccess(t)
                Log.e("yyyy-DeleteRmtPwdUser-", t.toString())
                dissMissLoadingDialog()
                val crd = Gson().fromJson(t.toString(), CommonResultDo::class.java)
                if (crd.code == 100) {
                    //删除view
                    removeView(rowView)
                } else {
                    // On refusal the row stays, but its field was already cleared by the click
                    // handler.
                    Toast.makeText(this@AddPwdUserActivity, crd.msg, Toast.LENGTH_SHORT).show()
                }
            }

            // On a network failure the row also stays, with its field already cleared.
            override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                super.onFailure(t, errorNo, strMsg)
                dissMissLoadingDialog()
            }
        })
    }
}
