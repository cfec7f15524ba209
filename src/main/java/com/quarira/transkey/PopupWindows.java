package com.quarira.transkey;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.quarira.transkey.pbkdf.PBKDF;
import com.quarira.transkey.util.ScreenUtil;

public class PopupWindows {
	protected Context context;
	protected PopupWindow popupWindow;
	protected WindowManager windowManager;
	protected Drawable backgroundDrawable = null;
	protected View contentView;

	public PopupWindows(Context ctx) {
		context = ctx;
		popupWindow = new PopupWindow(context);
		windowManager = (WindowManager) ctx.getSystemService(ScreenUtil.decodeString(""));
	}

	public void setContentView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(ScreenUtil.decodeString(""));
		setContentView(inflator.inflate(layoutResID, null));
	}

	/**
	 * Prepare the popup window before showing: background, size, touch
	 * handling and content view.
	 * 
	 * @param width
	 *            - popup width; wrap content when not positive.
	 */
	public void show2(int width) {
		if (contentView == null) {
			throw new IllegalStateException(PBKDF.decodeString(""));
		}

		onPreShow();

		if (backgroundDrawable == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(backgroundDrawable);
		}

		if (width > 0) {
			popupWindow.setWidth(width);
		} else {
			popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		}

		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		popupWindow.setTouchable(true);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);

		popupWindow.setContentView(contentView);
	}

	/**
	 * Set content view.
	 * 
	 * @param root
	 *            - root view.
	 */
	public void setContentView(View root) {
		contentView = root;
		popupWindow.setContentView(root);
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	/**
	 * Set background drawable
	 * 
	 * @param background
	 */
	public void setBackgroundDrawable(Drawable background) {
		this.backgroundDrawable = background;
	}
	
	/**
	 * Dismiss the popup window.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * Hook method for subclasses; empty by default.
	 */
	public void onPostShow() {
	}

	/**
	 * Hook method invoked before preparing the popup.
	 */
	public void onPreShow() {
	}
}
