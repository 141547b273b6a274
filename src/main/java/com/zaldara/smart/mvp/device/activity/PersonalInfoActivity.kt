/*
 * Lets the user change their avatar and shows basic profile fields. A tap on the head image opens
 * a bottom sheet. Its first entry takes a photo with EasyPhotos, and any other entry picks one
 * from the album. Either path hands the photo to the system crop action with request code 1 and
 * sets cropUri first. onActivityResult then decodes the file at cropUri, shows it, and uploads it
 * as a multipart part through presenter.updateUserPic. cropUri is the state shared by the picker
 * callbacks and the result handler, so it must be set before the crop result arrives. The
 * Bluetooth row in any of its three views opens BluetoothPassThroughActivity.
 */
package com.zaldara.smart.mvp.device.activity

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.zaldara.smart.R
import com.zaldara.smart.adapter.CommonAdapter
import com.zaldara.smart.mvp.device.presenter.DevicePresenter
import com.zaldara.smart.mvp.mine.model.dto.UserDto
import com.zaldara.smart.ui.BaseActivity
import com.zaldara.smart.utils.GlideEngine
import com.zaldara.smart.utils.SharedPreferencesUtils
import com.zaldara.smart.view.BottomDialog
import java.io.File
import java.io.FileNotFoundException
import kotlinx.android.synthetic.main.activity_personal_info_layout.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class PersonalInfoActivity : BaseActivity(), View.OnClickListener {

    /**
     * Built in initView from three empty strings, so the nickname field and the avatar load take
     * their values from this local object and not from a server.
     */
    private lateinit var user: UserDto.User
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info_layout)
        initView()
    }

    private val presenter = DevicePresenter(this)
    private fun initView() {
        iv_personal_info_back.setOnClickListener(this)
        rl_lytc.setOnClickListener(this)
        iv_lytc.setOnClickListener(this)
        tv_lytc.setOnClickListener(this)
        iv_personal_info_head.setOnClickListener(this)
        tv_personal_info_commit.setOnClickListener(this)
        this.user = UserDto.User("", "", "")
        et_personal_info_nc.setText(user.nick_name)
        // The phone field is replaced only by a non-empty stored "USER_NAME". Otherwise the
        // layout's own text stays.
        val userName = SharedPreferencesUtils.getString("USER_NAME")
        if (userName.isNotEmpty()) {
            tv_personal_info_phone.text = userName
        }
        // The Glide load runs only when user.img is neither null nor empty.
        if (!user.img.isNullOrEmpty()) {
            Glide.with(this)
                .asBitmap()
                .load(user.img)
                .into(iv_personal_info_head)
        }
    }

    override fun onClick(v: View) {
        when (v) {
            iv_personal_info_back -> finish()
            tv_personal_info_commit -> {

            }
            iv_personal_info_head -> {
                showSheetDialog(listOf("拍照", "手机相册"))
            }
            // All three views of the Bluetooth row share one action, so a tap anywhere on the row
            // behaves the same.
            rl_lytc, iv_lytc, tv_lytc -> {
                startActivity(Intent(this, BluetoothPassThroughActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }
        }
    }

    /**
     * Builds a bottom sheet whose list rows come from the given strings. The cancel text only
     * closes the sheet.
     */
    private fun showSheetDialog(list: List<String>) {
        val cusDialog = BottomDialog(this, 0, true)
        val cusView = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null, false)
        cusDialog.setContentView(cusView)
        cusView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            cusDialog.cancel()
        }
        cusView.findViewById<ListView>(R.id.lv_bottom).apply {
            adapter = CommonAdapter(this@PersonalInfoActivity, list)
            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    cusDialog.cancel()
                    // Position 0, the first string passed in ("拍照"), selects the camera. Every
                    // other position selects the album.
                    takePhoto(position == 0)
                }
            }
        }
        cusDialog.show()
    }

    /**
     * Both branches build the same crop request: a 1:1 aspect ratio, a 200 by 200 output, JPEG
     * format and no face detection. The result goes to cropUri and is launched with request code
     * 1, which onActivityResult matches.
     */
    private fun takePhoto(isCamera: Boolean) {
        if (isCamera) {
            EasyPhotos.createCamera(this)
                .setFileProviderAuthority("com.zaldara.smart.fileprovider")
                .start(object : SelectCallback() {
                    override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
                        //裁剪
                        val intent = Intent("com.android.camera.action.CROP")
                        intent.setDataAndType(photos[0].uri, "image/*")
                        intent.putExtra("aspectX", 1)
                        intent.putExtra("aspectY", 1)
                        intent.putExtra("outputX", 200)
                        intent.putExtra("outputY", 200)
                        intent.putExtra("scale", true)
                        // This output is overwritten by the later EXTRA_OUTPUT put. The crop
                        // result goes to cropUri.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photos[0].path)))
                        intent.putExtra(
                            "outputFormat",
                            Bitmap.CompressFormat.JPEG.toString()
                        ) //圖片格式

                        intent.putExtra("noFaceDetection", true)

                        // Points at the same fixed file, smart/user_head.jpg, under the app's
                        // external Pictures directory on every call, so each new crop targets the
                        // path the previous one used.
                        cropUri =
                            Uri.parse(
                                "file:///" + this@PersonalInfoActivity.getExternalFilesDir(
                                    Environment.DIRECTORY_PICTURES
                                ).toString() + "/smart/" + "user_head.jpg"
                            )

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri)
                        intent.putExtra(
                            "outputFormat",
                            Bitmap.CompressFormat.JPEG.toString()
                        ) //圖片格式
                        startActivityForResult(intent, 1)
                    }
                })
        } else {
            EasyPhotos.createAlbum(this, false, GlideEngine.getInstance())
                .start(object : SelectCallback() {
                    override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
                        // Guards the album result. If nothing is selected, no crop is started and
                        // cropUri keeps its previous state.
                        if (photos.size > 0) {
                            //裁剪
                            val intent = Intent("com.android.camera.action.CROP")
                            intent.setDataAndType(photos[0].uri, "image/*")
                            intent.putExtra("aspectX", 1)
                            intent.putExtra("aspectY", 1)
                            intent.putExtra("outputX", 200)
                            intent.putExtra("outputY", 200)
                            intent.putExtra("scale", true)
                            intent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(File(photos[0].path))
                            )
                            intent.putExtra(
                                "outputFormat",
                                Bitmap.CompressFormat.JPEG.toString()
                            ) //圖片格式
                            intent.putExtra("noFaceDetection", true)
                            cropUri =
                                Uri.parse(
                                    "file:///" + this@PersonalInfoActivity.getExternalFilesDir(
                                        Environment.DIRECTORY_PICTURES
                                    ).toString() + "/smart/" + "user_head.jpg"
                                )

                            // This put replaces the EXTRA_OUTPUT set a few lines above, so the
                            // crop writes to cropUri.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri)
                            intent.putExtra(
                                "outputFormat",
                                Bitmap.CompressFormat.JPEG.toString()
                            ) //圖片格式
                            startActivityForResult(intent, 1)
                        }
                    }


                })
        }

    }

    /**
     * Assigned only inside the picker callbacks, right before the crop is launched. It is read in
     * onActivityResult for request code 1.
     */
    private lateinit var cropUri: Uri

    /**
     * Upload callbacks only log. The head image already shows the cropped bitmap before the upload
     * result comes back.
     */
    override fun updatePicSuccess() {
        Log.e("KKK", "updatePicSuccess")
    }

    override fun updatePicFail() {
        Log.e("KKK", "updatePicFail")
    }

    override fun onSuccess(successMsg: String) {
        super.onSuccess(successMsg)
        dissMissLoadingDialog()
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onFailMsg(errorMsg: String) {
        dissMissLoadingDialog()
        super.onFailMsg(errorMsg)
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are processed. A cancelled result only shows a short toast and
        // leaves cropUri and the head image as they were.
        if (RESULT_OK == resultCode) {
            if (requestCode == 101) {
                val selectedPhotoUrl =
                    data!!.getStringArrayListExtra("keyOfEasyPhotosResultSelectedOriginal")//从选择器返回的原图地址
                val isOriginalPhoto =
                    data!!.getBooleanExtra("keyOfEasyPhotosResultSelectedOriginal", false)//从选择器判断用户是选择的是否是原图

            } else if (requestCode == 1) {
                //裁剪后返回的数据
                if (data != null) {
                    //得到图片的全路径

                    val cr: ContentResolver = getContentResolver()
                    // The image is read from cropUri, not from the returned data. The data
                    // check only confirms that the crop answered. A missing or undecodable file
                    // gives no bitmap, and the shown picture stays.
                    val bitmap: Bitmap? = try {
                        BitmapFactory.decodeStream(cr.openInputStream(cropUri))
                    } catch (e: FileNotFoundException) {
                        null
                    }
                    Log.e("kkk", bitmap.toString())
                    if (bitmap != null) iv_personal_info_head.setImageBitmap(bitmap)
                    // The upload runs whether or not a bitmap was decoded. It sends the file at
                    // cropUri's path as form field "userImg", using the file's own name,
                    // user_head.jpg.
                    val path = cropUri.path
                    val file = File(path)//将要保存图片的路径
                    val requestFile = RequestBody.create(
                        MediaType.parse("image/png"),
                        file
                    )
                    val multipartBody = MultipartBody.Part.createFormData(
                        "userImg",
                        file.name,
                        requestFile
                    )
                    presenter.updateUserPic(multipartBody)
                }
            }
        } else if (RESULT_CANCELED == resultCode) {
            Toast.makeText(this, "KKK",
                Toast.LENGTH_SHORT).show()
        }
    }
}
