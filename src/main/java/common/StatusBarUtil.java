package common;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar helpers: a transparent status bar over the page, and dark status bar icons for the
 * app's light title bars.
 */
public class StatusBarUtil {

	/**
	 * The page is laid out under a transparent status bar.
	 */
	public static void transparencyBar(Activity activity) {
		// The colour set below only shows when the translucent flag is cleared and the window
		// draws the system bar backgrounds.
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		View decor = window.getDecorView();
		// OR keeps flags set earlier, such as the dark icons from StatusBarLightMode, so the two
		// calls may come in either order.
		decor.setSystemUiVisibility(decor.getSystemUiVisibility()
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.setStatusBarColor(Color.TRANSPARENT);
	}

	/**
	 * Dark status bar icons, readable on a light bar.
	 */
	public static void StatusBarLightMode(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// OR keeps the layout flags that transparencyBar set.
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
