package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The loading indicator of the header layout: a spinner with a message under it, hidden until
 * startLoad() and hidden again by stopLoad().
 */
public class LoadView extends LinearLayout {
	private final TextView message;

	public LoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addView(new ProgressBar(context));
		message = new TextView(context);
		addView(message);
		// The view starts hidden, so isLoading() is false until startLoad(). Visibility is the
		// only loading state.
		setVisibility(GONE);
	}

	public void setTextMessage(String text) {
		message.setText(text);
	}

	public boolean isLoading() {
		// INVISIBLE also counts as not loading.
		return getVisibility() == VISIBLE;
	}

	public void startLoad() {
		setVisibility(VISIBLE);
	}

	public void stopLoad() {
		setVisibility(GONE);
	}
}
