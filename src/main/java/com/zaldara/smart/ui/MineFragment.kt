/*
 * Shows the account tab inside HomeActivity and routes taps on its rows to other screens, a
 * version check or a logout prompt. The version check posts to the server through FinalHttp and
 * parses the reply with Gson into VersionDto. When the server's version name differs from the
 * installed one, a dialog offers the update, and its confirm button hands the URL to
 * DownloadManager. A BroadcastReceiver registered on the host activity waits for the download to
 * complete and installs the file named in apkName, so downloadFile must set that field before the
 * broadcast arrives. The isDownloading flag is shared by onClick and the receiver, and presenter
 * callbacks from MineContract.IView fill in user details and a second, integer-based version path.
 */
package com.zaldara.smart.ui

import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.clj.fastble.BleManager
import com.google.gson.Gson
import com.zaldara.smart.R
import com.zaldara.smart.constant.SERVER
import com.zaldara.smart.mvp.device.activity.AboutUsActivity
import com.zaldara.smart.mvp.device.activity.BluetoothPassThroughActivity
import com.zaldara.smart.mvp.device.activity.WarningRecordsActivity
import com.zaldara.smart.mvp.device.model.dto.VersionDto
import com.zaldara.smart.mvp.login.activity.ForgetPasswordActivity
import com.zaldara.smart.mvp.login.activity.LoginActivity
import com.zaldara.smart.mvp.mine.contract.MineContract
import com.zaldara.smart.mvp.mine.model.dto.UserDto
import com.zaldara.smart.mvp.mine.presenter.MinePresenter
import com.zaldara.smart.utils.ApkUtils
import com.zaldara.smart.utils.ScreenUtils
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.view.RoundImageView

import java.io.File

import net.tsz.afinal.FinalHttp
import net.tsz.afinal.http.AjaxCallBack
import net.tsz.afinal.http.AjaxParams

import org.json.JSONObject

class MineFragment : Fragment(), View.OnClickListener, MineContract.IView {

    /**
     * Set in initView by casting the host activity; later handlers dereference it with !!, so they
     * rely on onViewCreated having run first.
     */
    private var homeActivity: HomeActivity? = null
    /**
     * Built with this fragment as its MineContract.IView, so getVersionSuccess and getUserSuccess
     * are the entry points for its results.
     */
    private val presenter = MinePresenter(this)
    private var user: UserDto.User? = null
    /**
     * Set true in downloadFile just before enqueueing and cleared by DownloadReceiver on a
     * completion broadcast; while it is true, onClick refuses to start another version check.
     */
    private var isDownloading: Boolean = false
    private var downloadManager: DownloadManager? = null
    /**
     * Created and registered in initView, then unregistered in onDestroy against the same
     * activity.
     */
    private lateinit var downloadReceiver: DownloadReceiver
    /**
     * File name of the APK most recently passed to downloadFile; while it is empty the receiver
     * installs nothing.
     */
    private var apkName: String = ""
    var isFirstCheck: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_mine_layout, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs here rather than in onCreateView because every lookup in it goes through
        // requireView, which needs the view returned by onCreateView.
        initView()
        // Builds the app-specific Downloads path and deletes it if present, each time the view is
        // created.
        val path1 =
            activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()
        val file = File(path1)
        if (file.exists()) {
            file.delete()
        }
    }

    private fun initView() {
        homeActivity = activity as HomeActivity
        downloadReceiver = DownloadReceiver()
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The receiver is registered on the activity rather than the fragment, so it stays active
        // until onDestroy unregisters it through homeActivity.
        homeActivity!!.registerReceiver(downloadReceiver, intentFilter)
        downloadManager = activity!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // The current version name is shown here; tapping this same label also starts a version
        // check from onClick.
        requireView().findViewById<TextView>(R.id.tv_current_version).text =
            ApkUtils.getVersionName(activity)
        // Each row has up to three tap targets (container, icon, label), and all of them send
        // clicks to onClick, which tells them apart by identity.
        requireView().findViewById<RelativeLayout>(R.id.rl_grxx)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_grxx)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_grxx)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_xgps)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_xgps)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_bbgx)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_bbgx)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_current_version)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_login_out)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_warning_msg)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_warning_msg)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_warning_msg)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_lytc)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_lytc)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_lytc)
            .setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_about_us)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_about_us)
            .setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_about_us)
            .setOnClickListener(this)

        // Shows the stored USER_NAME until getUserSuccess replaces it with the server's username.
        requireView().findViewById<TextView>(R.id.tv_user_name).text =
            SharedPreferencesUtils.getString("USER_NAME")

    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters on homeActivity, the same object that registered the receiver in initView.
        downloadReceiver?.let {
            homeActivity!!.unregisterReceiver(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // ISPRO is read again on every resume, so the rl_lytc row follows the stored flag: 0 hides
        // it and any other value, for example 2, shows it.
        var isPro = SharedPreferencesUtils.getInt("ISPRO")
        Log.e("yy>>>>>>.",isPro.toString())
        if (isPro == 0) {
            requireView().findViewById<RelativeLayout>(R.id.rl_lytc).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_lytc).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_lytc).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rl_lytc).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        // Each branch compares v with a fresh findViewById result; a view that matches no branch
        // falls through the when and nothing happens.
        when {
            v == requireView().findViewById<RelativeLayout>(R.id.rl_bbgx) ||
                    v == requireView().findViewById<ImageView>(R.id.iv_bbgx) ||
                    v == requireView().findViewById<TextView>(R.id.tv_current_version) -> {
                // While a download is running, a toast is shown instead of a second check.
                if (!isDownloading) {
                    // The loading dialog shown here is dismissed by the success or failure
                    // callback in getAppLastVersion.
                    homeActivity!!.showLoadingDialog()
                    getAppLastVersion()
                } else {
                    Toast.makeText(activity, "版本更新中", Toast.LENGTH_SHORT).show()
                }
            }
            v == requireView().findViewById<RelativeLayout>(R.id.rl_grxx) ||
                    v == requireView().findViewById<ImageView>(R.id.iv_grxx) ||
                    v == requireView().findViewById<TextView>(R.id.tv_grxx) -> {
                // These three targets only show a toast.
                Toast.makeText(activity, "开发中...", Toast.LENGTH_SHORT).show()
            }
            v == requireView().findViewById<ImageView>(R.id.iv_xgps) ||
                    v == requireView().findViewById<RelativeLayout>(R.id.rl_xgps) -> {
                val intent = Intent(activity, ForgetPasswordActivity::class.java)
                // Opens ForgetPasswordActivity with is_update_password set to true and the stored
                // user name passed as the phone extra.
                intent.putExtra("is_update_password",true)
                intent.putExtra("phone",SharedPreferencesUtils.getString("USER_NAME"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity!!.startActivity(intent)
            }
            v == requireView().findViewById<TextView>(R.id.tv_login_out) -> {
                // Logout goes through a confirmation dialog; the actual sign-out happens in that
                // dialog's confirm handler.
                showConfirmDialog("确定要退出吗？")
            }
            v == requireView().findViewById<RelativeLayout>(R.id.rl_warning_msg) ||
                    v == requireView().findViewById<ImageView>(R.id.iv_warning_msg) ||
                    v == requireView().findViewById<TextView>(R.id.tv_warning_msg) -> {
                val intent = Intent(activity, WarningRecordsActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity!!.startActivity(intent)
            }

            v == requireView().findViewById<RelativeLayout>(R.id.rl_lytc) ||
                    v == requireView().findViewById<TextView>(R.id.tv_lytc) ||
                    v == requireView().findViewById<ImageView>(R.id.iv_lytc) -> {
                // Bluetooth is asked to turn on before the pass-through screen opens; the launch
                // does not wait for the adapter to come up.
                BleManager.getInstance().enableBluetooth()
                val intent = Intent(activity, BluetoothPassThroughActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity!!.startActivity(intent)
            }
            v == requireView().findViewById<RelativeLayout>(R.id.rl_about_us) ||
                    v == requireView().findViewById<ImageView>(R.id.iv_about_us) ||
                    v == requireView().findViewById<TextView>(R.id.tv_about_us) -> {
                val intent = Intent(activity, AboutUsActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity!!.startActivity(intent)
            }
        }
    }

    /**
     * Sends one form field named param holding a JSON object with TYPE and TOKEN, then handles the
     * reply on the FinalHttp callback.
     */
    private fun getAppLastVersion() {
        val fh = FinalHttp()
        val params = AjaxParams()

        val param = JSONObject()
        param.put("TYPE", "ANDROID")
        // Two-step lookup: the stored user name is itself used as the preference key for TOKEN,
        // and the logout handler clears that same key.
        param.put("TOKEN", SharedPreferencesUtils.getString(SharedPreferencesUtils.getString("USER_NAME")))

        params.put("param", param.toString())
        fh.post("$SERVER/smart/publicS/GetAppLastVer.do?" ,
            params, object : AjaxCallBack<Any>() {
                override fun onSuccess(t: Any?) {
                    super.onSuccess(t)
                    Log.e("yyyy-s---", t.toString())
                    // The user may have left the tab before the answer came.
                    if (activity == null) {
                        // Stops before any use of activity when the fragment has been detached.
                        return
                    }
                    (activity as HomeActivity).dissMissLoadingDialog()
                    // The raw reply is converted with toString() and parsed by Gson into
                    // VersionDto.
                    var dto = Gson().fromJson(t.toString(), VersionDto::class.java)
                    // Only code 100 counts as success; any other code shows the server's msg in a
                    // toast.
                    if (dto.code == 100) {
                        (homeActivity!!).dissMissLoadingDialog()
                        // Version names are compared as plain strings, so any difference opens the
                        // dialog. For example, installed 2.1 against server 2.0 is still offered
                        // as an update.
                        if (ApkUtils.getVersionName(activity!!) != (dto.data.VER)) {
                            // With VER 3.2 this yields homestay3.2.apk, which later becomes part
                            // of the download path.
                            var fileName = "homestay" + dto.data.VER + ".apk"
                            showConfirmDialog(
                                dto.data.VER,
                                dto.data.URL,
                                fileName,
                                "获取到最新版本" + dto.data.VER + "\n" + dto.data.CONTENT
                            )
                        } else {
                            Toast.makeText(this@MineFragment.activity, "当前为最新版本", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(activity as HomeActivity, dto.msg, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(t: Throwable, errorNo: Int, strMsg: String) {
                    super.onFailure(t, errorNo, strMsg)
                    // On failure only the loading dialog is hidden; when activity is null the cast
                    // gives null and the call is skipped.
                    Log.e("yyyy-f---", strMsg.toString())
                    (activity as HomeActivity?)?.dissMissLoadingDialog()
                }
            }
        )
    }

    private fun downloadFile(url: String, fileName: String) {
        // Recorded first so DownloadReceiver knows which file to install when the broadcast
        // arrives.
        apkName = fileName
        var path1 =
            activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() +
                    File.separator + "aextendhomestay" + File.separator
        val file = File(path1)
        if (!file.exists()) {
            file.mkdirs()
        }
        // No separator is placed between aextendhomestay and fileName, so the APK sits beside the
        // created folder. For example, homestay3.2.apk is saved as
        // Download/aextendhomestayhomestay3.2.apk.
        var path =
            activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator +
                    "aextendhomestay" + fileName
        val file1 = File(path)
        // When the file is already on disk it is installed at once, with no download and without
        // setting isDownloading.
        if (file1.exists()) {
            installApk(fileName)
            return
        }

        Log.e("yyy"," 开始下载 ")
        isDownloading = true
        // The request is enqueued only for a non-empty URL.
        if (url.isNotEmpty()) {
            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            request.setTitle(fileName)
            // VISIBILITY_HIDDEN means the system shows no download notification.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            // The destination must match the path built above and in installApk, because the
            // receiver installs by name rather than by download id.
            request.setDestinationUri(Uri.fromFile(File(
                activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator +
                        "aextendhomestay" + fileName)))
            // The id returned by enqueue is not kept, so DownloadReceiver acts on every
            // ACTION_DOWNLOAD_COMPLETE broadcast it receives.
            downloadManager!!.enqueue(request)
        }
    }

    /**
     * Rebuilds the same path that downloadFile wrote to and passes it with the
     * com.zaldara.smart.fileprovider authority to ApkUtils.installApk.
     */
    private fun installApk(fileName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity!!.packageManager.canRequestPackageInstalls()) {
                ApkUtils.installApk(
                    activity,
                    File(
                        activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator +
                                "aextendhomestay" + fileName
                    ).absolutePath,
                    "com.zaldara.smart.fileprovider"
                )
            } else {
                ApkUtils.installApk(
                    activity,
                    File(
                        activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator +
                                "aextendhomestay" + fileName
                    ).absolutePath,
                    "com.zaldara.smart.fileprovider"
                )
            }
        } else {
            ApkUtils.installApk(
                activity,
                File(
                    activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator +
                            "aextendhomestay" + fileName
                ).absolutePath
                , "com.zaldara.smart.fileprovider"
            )
        }
    }

    /**
     * Builds the update dialog. Cancel only dismisses it when the first dot-separated part of
     * newver equals the installed major version.
     */
    private fun showConfirmDialog(newver: String, fileUrl: String, fileName: String, commonMsg: String) {
        var newV = newver.split(".")
        var currentV = ApkUtils.getVersionName(activity!!)
        // Keeps only the part before the first dot; a name without a dot is compared whole.
        if (currentV.contains(".")) {
            currentV = currentV.split(".")[0]
        }
        var dialog = Dialog(activity!!)
        var contentView = layoutInflater.inflate(R.layout.dialog_confim_layout, null)
        // The dialog may only be dismissed when the major version is unchanged
        contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                Log.e("yyy","----1:" + newV[0])
                Log.e("yyy","----2:" + currentV)
                // Example: newver 3.0 against installed 2.5 compares 3 with 2, so a toast appears
                // and the dialog stays open. Against 3.1 both give 3 and the dialog closes.
                if (newV[0] != currentV) {
                    Toast.makeText(this@MineFragment.activity,"请升级后使用",Toast.LENGTH_LONG).show()
                } else {
                    dialog.dismiss()
                }

            }
        })
        contentView.findViewById<TextView>(R.id.tv_ok).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The download starts only for a non-empty URL, and the dialog closes either way.
                if (fileUrl.isNotEmpty()) {
                    downloadFile(fileUrl, fileName)
                }
                dialog.dismiss()
            }
        })
        // The confirm label is overwritten here and in no other place; the logout dialog keeps the
        // layout's default text.
        contentView.findViewById<TextView>(R.id.tv_ok).text = "后台更新"
        contentView.findViewById<TextView>(R.id.tv_desc).text = commonMsg
        dialog.setContentView(contentView)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params : WindowManager.LayoutParams = dialog.window!!.attributes
        params.width = ScreenUtils.dp2px(activity, ScreenUtils.px2dp(activity, 690f).toFloat())
        dialog.window!!.attributes = params
        // Touches outside the dialog do not close it, so closing depends on the cancel rule above.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

    }

    /**
     * Logout dialog using the same layout; cancel simply closes it.
     */
    private fun showConfirmDialog(commonMsg: String) {
        var dialog = Dialog(activity!!)
        var contentView = layoutInflater.inflate(R.layout.dialog_confim_layout, null)

        contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        contentView.findViewById<TextView>(R.id.tv_ok).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {

                // The dialog closes first, then the stored password and the per-user TOKEN key are
                // cleared before LoginActivity starts.
                dialog.dismiss()
                try {
                    if (homeActivity != null) {
                        SharedPreferencesUtils.putString("USER_PASSWORD", "")
                        SharedPreferencesUtils.putString(SharedPreferencesUtils.getString("USER_NAME"), "")
                        // LoginActivity starts with FLAG_ACTIVITY_CLEAR_TOP, and the home activity
                        // then finishes. Any exception in this block is caught and ignored.
                        homeActivity!!.startActivity(
                            Intent(
                                homeActivity!!,
                                LoginActivity::class.java
                            ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        )
                        homeActivity!!.finish()
                    }
                } catch (e: Exception) {
                }

            }
        })
        contentView.findViewById<TextView>(R.id.tv_desc).text = commonMsg
        dialog.setContentView(contentView)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params : WindowManager.LayoutParams = dialog.window!!.attributes
        params.width = ScreenUtils.dp2px(activity, ScreenUtils.px2dp(activity, 690f).toFloat())
        dialog.window!!.attributes = params
        dialog.show()
    }

    /**
     * Presenter path: the installed version name is parsed as an integer and an update is offered
     * only when ver_code is larger. For example, 5 against 6 opens the dialog for homestay6.apk.
     */
    override fun getVersionSuccess(version: VersionDto.Version) {
        homeActivity!!.dissMissLoadingDialog()
        val currentName = ApkUtils.getVersionName(activity!!)
        if (Integer.parseInt(currentName) < version.ver_code) {
            Log.e("KKK", version.update_message + " || " + version.url)
            val fileName = "homestay" + version.ver_code + ".apk"
            // ver_code is passed as a string with no dot, so showConfirmDialog compares the whole
            // number with the installed major version.
            showConfirmDialog(
                version.ver_code.toString(),
                version.url,
                fileName,
                version.update_message
            )
        } else {
            Toast.makeText(activity, "当前为最新版本", Toast.LENGTH_SHORT).show()
        }

    }

    override fun getUserSuccess(user: UserDto.User) {
        homeActivity!!.dissMissLoadingDialog()
        this.user= user
        // Replaces the name shown by initView with the server's nick name and username.
        requireView().findViewById<TextView>(R.id.tv_user_nick_name).text = user.nick_name
        requireView().findViewById<TextView>(R.id.tv_user_name).text = user.username
        // The avatar loads only for a non-empty URL; otherwise the layout's default image stays.
        if (!user.img.isNullOrEmpty()) {
            Glide.with(this).asBitmap().load(user.img).into(requireView().findViewById<RoundImageView>(R.id.iv_user_head))
        }
    }

    override fun expiredToken(msg: String) {

    }

    override fun onSuccess(successMsg: String) {

    }

    override fun onFailMsg(errorMsg: String) {

    }

    override fun updatePicSuccess() {

    }

    override fun updatePicFail() {

    }

    // Installs the downloaded APK once the DownloadManager reports completion
    inner class DownloadReceiver : BroadcastReceiver() {
        /**
         * Inner class, so it can reach the fragment's isDownloading, apkName and installApk.
         */
        override fun onReceive(context: Context, intent: Intent) {
            // A null action ends handling at once.
            val action: String? = intent.action ?: return
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                Log.e("yyy", "下载成功")
                // Clears the flag on any completion broadcast, then installs only when
                // downloadFile has recorded a name.
                isDownloading = false
                if (apkName.isNotEmpty()) {
                    installApk(apkName)
                }
            }
        }
    }


}
