/*
 * Small replacement of Toasty on android.widget.Toast, with the overloads utils/ToastUtils.java
 * calls. Toasty's coloured backgrounds and icons are not drawn: every toast is a plain text Toast.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

public class Toasty {

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    /**
     * Toasty draws this icon beside the text; this stub ignores it.
     */
    public static Toast normal(Context context, CharSequence message, int duration, Drawable icon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
