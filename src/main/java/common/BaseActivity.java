/*
 * Wraps every screen's content in a shared header layout that holds a title, a left button, a
 * right button and a loading view, so subclasses only supply their body. Both single-argument
 * setContentView overloads lead into the two-argument one. That overload inflates the header,
 * caches its views in fields, nests the given view in the content container and then wires the
 * buttons through initTitle. Listeners for the two buttons are kept in fields, so they can be set
 * before or after that call. The header, title, button and progress methods read the cached views,
 * so they rely on setContentView having run first.
 */
package common;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.example.mylibrary.R;

import ui.LoadView;

public abstract class BaseActivity extends FragmentActivity {
	private RelativeLayout header_lt,content;
	private ViewGroup rootView = null;
	private Button   back_bt;
	private TextView title_tv;
	private TextView right;
	View.OnClickListener  myOnClickListener_zuo  = null;
	View.OnClickListener  myOnClickListener_you  = null;
	LoadView              mLoadView=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置状态栏透明及亮色模式
		StatusBarUtil.transparencyBar(this);
    	StatusBarUtil.StatusBarLightMode(this);
	}



	/**
	 * Sets or clears only the translucent-status bit and keeps the other window flags: when on is
	 * true the bit is ORed in, otherwise the flags are ANDed with its complement, and the changed
	 * attributes are written back to the window.
	 */
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void setContentView(int layout) {
		// Inflates with a null parent, so the layout's root params are dropped and the next
		// overload applies MATCH_PARENT in both directions.
		this.setContentView(getLayoutInflater().inflate(layout,
                null));
	}

	@Override
	public void setContentView(View view) {
		// A null view leaves the screen unchanged; the exception raised here is caught at once, so
		// the caller sees nothing.
		if (view != null) {
			this.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		}else
		{
			try{
			throw new NullPointerException("view is null exception");
			}
			catch(Exception e)
			{

			}

		}
	}
	@Override
	public void setContentView(View view,ViewGroup.LayoutParams params) {
		if(view != null)
		 {
			// The header is rebuilt on each call, so the fields always point at the views of the
			// latest content. The passed params are not used, and the content always fills its
			// container.
			rootView =(ViewGroup)getLayoutInflater().inflate(R.layout.hader_xml, null);
			header_lt=rootView.findViewById(R.id.header_lt);
			title_tv=rootView.findViewById(R.id.title_tv);
			right=rootView.findViewById(R.id.right);
			back_bt=rootView.findViewById(R.id.back);
			mLoadView=rootView.findViewById(R.id.downLoadStatusBox);
			content=rootView.findViewById(R.id.public_content_layout);
			RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			content.addView(view,contentParams);
			// The header layout, not the subclass view, becomes the window's root.
			super.setContentView(rootView);
			// Runs after the views are found, so listeners set through setOnclick_zuo or
			// setOnclick_you before setContentView are applied here; those set later are
			// applied by the setters.
			initTitle();
		}else
		{
			try{
				throw new NullPointerException("view is null exception");
				}
				catch(Exception e)
				{

				}
		}

	}


	public void setHeaderVisibility(int visibility){
		// header_lt is assigned in setContentView, so this and the other view setters need that
		// call first.
		header_lt.setVisibility(visibility);
	}

	public void setContentBackground(int resId){
		// Unlike most setters here, this one is guarded and does nothing before setContentView.
		if(null != content)
		{
			content.setBackgroundResource(resId);
		}
	}

	public void setOnclick_zuo( View.OnClickListener myOnClickListener_zuo){
		this.myOnClickListener_zuo=myOnClickListener_zuo;
		// Before setContentView the listener is only stored, and initTitle applies it later once
		// the button exists.
		if (null != back_bt) {
			initTitle();
		}
	}

	public void setProgressTxt(String str){
		mLoadView.setTextMessage(str);
	}

	public void setOnclick_you( View.OnClickListener myOnClickListener_you){
		this.myOnClickListener_you=myOnClickListener_you;
		if (null != right) {
			initTitle();
		}
	}

	/**
	 * Without a left listener the back button falls back to finishing the activity; without a
	 * right listener the right view keeps whatever listener it already had.
	 */
	public void initTitle() {

		if (null != myOnClickListener_zuo) {
			back_bt.setOnClickListener(myOnClickListener_zuo);
		}
		else{
			back_bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		if (null != myOnClickListener_you) {

			right.setOnClickListener(myOnClickListener_you);
		}

	}



	public void setTitle_text(String title){
		title_tv.setText(title);
	}

	public void showProgressDialog() {
		// The isLoading check keeps repeated calls from restarting a load that is already shown.
		if(!mLoadView.isLoading())
		{

			mLoadView.startLoad();
		}

	}

	public void showProgressDialog(String message) {
		// The message is set only when a load starts, so calling this during a running load leaves
		// the old text; setProgressTxt changes it instead.
		if(!mLoadView.isLoading())
		{
			mLoadView.startLoad();
			mLoadView.setTextMessage(message);
		}

	}

	public void cancelProgressDialog() {
		// Stops only a running load, so extra cancel calls do nothing.
		if(mLoadView.isLoading())
		{
		mLoadView.stopLoad();
		}

	}





    @Override
    protected void onPause() {
    	
    	super.onPause();
		// getCurrentFocus returns null when no view has focus; the resulting exception, like any
		// other here, is swallowed so pausing continues.
		try {
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if(inputMgr != null)
				inputMgr.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0); // 强制隐藏软键盘
		}catch (Exception e){
			
		}
	}
    
    public void visibility_zuo(int visibility){
    	back_bt.setVisibility(visibility);
    }
    public void visibility_you(int visibility){
    	
    	right.setVisibility(visibility);
    }
    public void settext_you(String text){
    	
    	right.setText(text);
    }
    
    /**
     * Sets the right view's background, so an image set here sits behind any text from
     * settext_you.
     */
    public void setImage_you(int resId){
    	
    	right.setBackgroundResource(resId);
    }
    public void settext_color_you(int color){
    	
    	right.setTextColor(color);
    }
	/**
	 * 提示消息
	 */
	public void showToast(String msg){
		Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
	}
	/**
	 * 改写物理按键 - 返回的逻辑
	 *
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here; every other key goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * 隐藏软键盘
	 * @param view
	 */
	protected void hideInputKeyboard(View view){
		// The keyboard is hidden only for the window that the given view is attached to.
		InputMethodManager imm =(InputMethodManager)getSystemService
				(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(),0);

	}
	

}
