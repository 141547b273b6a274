/*
 * Static shortcuts that build a styled toast through the Toasty library and show it at once;
 * duration is passed straight through, so callers give a Toast length constant.
 */
package utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import es.dmoral.toasty.Toasty;

public class ToastUtils {
    public static void ShowSuccess(Context context, String message, int duration, boolean withIcon) {
        Toasty.success(context, message, duration, withIcon).show();
    }

    public static void ShowError(Context context, String message, int duration, boolean withIcon) {
        Toasty.error(context, message, duration, withIcon).show();

    }

    /**
     * Unlike ShowCommon, this takes an explicit icon drawable for the plain-styled toast.
     */
    public static void ShowNormal(Context context, String message, int duration, Drawable icon) {
        Toasty.normal(context, message, duration, icon).show();
    }

    public static void ShowCommon(Context context, String message, int duration) {
        Toasty.normal(context, message, duration).show();
    }
}
