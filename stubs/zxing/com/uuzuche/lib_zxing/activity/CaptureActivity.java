/*
 * Plain stand-in for lib_zxing's QR scanner screen. The camera is a device this build does not
 * drive, so the screen finishes at once without a result (RESULT_CANCELED). A scan result reaches
 * the caller the way the real screen sends it: an Intent whose extras carry CodeUtils.RESULT_TYPE
 * and CodeUtils.RESULT_STRING.
 */
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
