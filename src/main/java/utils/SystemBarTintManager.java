package utils;

import android.app.Activity;

/**
 * The library module's name for the SystemBarTint helper, which draws a colour behind a
 * translucent status bar.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {
	/**
	 * This only passes the activity on; all behaviour is the library's.
	 */
	public SystemBarTintManager(Activity activity) {
		super(activity);
	}
}
