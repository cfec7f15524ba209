package com.alnolia.dorvelix.authenticator.common.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The authenticator screens' base: after setContentView every text view takes the font named by
 * the font_name string (fonts/ in the assets), as BaseDialog does for the dialogs. Without that
 * font the default stays.
 */
public class BaseActivity extends Activity {
	private static Typeface typeface;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(getAssets(), "fonts/" + getString(getResources().getIdentifier("font_name", "string", getPackageName())));
			} catch (Exception e) {
				typeface = null;
			}
		}
		setGlobalFont(getWindow().getDecorView());
	}

	private void setGlobalFont(View root) {
		if (typeface == null || !(root instanceof ViewGroup))
			return;
		ViewGroup vg = (ViewGroup) root;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof TextView)
				((TextView) v).setTypeface(typeface);
			setGlobalFont(v);
		}
	}
}
