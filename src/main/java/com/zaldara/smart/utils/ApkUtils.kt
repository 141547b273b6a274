package com.zaldara.smart.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.zaldara.smart.application.IntelligentLockApplication

import java.io.File

/**
 * App version and update install. A null context (a fragment not attached) falls back to the
 * application.
 */
object ApkUtils {
    /**
     * A null context falls back to the application, so this works before a fragment is attached.
     */
    fun getVersionName(context: Context?): String {
        val ctx = context ?: IntelligentLockApplication.instance
        // A missing versionName reads as "".
        return ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    }

    /**
     * Hands the downloaded APK to the system installer; from Android 7 the file is shared through
     * the FileProvider of the given authority.
     */
    fun installApk(context: Context?, apkPath: String, authority: String) {
        val ctx = context ?: IntelligentLockApplication.instance
        val file = File(apkPath)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(ctx, authority, file)
        } else {
            Uri.fromFile(file)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI. NEW_TASK is needed because ctx
        // may be the application rather than an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
