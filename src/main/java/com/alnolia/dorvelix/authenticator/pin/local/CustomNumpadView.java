package com.alnolia.dorvelix.authenticator.pin.local;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The PIN screen's number pad: the keys of res/xml/numpad.xml (digit key codes and delete), sent
 * to the listener the activity sets. Disabled, it still shows but the activity ignores its keys.
 */
public class CustomNumpadView extends KeyboardView {
	private Activity keyboardActivity;

	public CustomNumpadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActionListenerActivity(Activity activity, OnKeyboardActionListener listener) {
		keyboardActivity = activity;
		setOnKeyboardActionListener(listener);
		setKeyLayout();
	}

	public void setKeyboardActivity(Activity activity) {
		keyboardActivity = activity;
	}

	public Activity getKeyboardActivity() {
		return keyboardActivity;
	}

	/** Loads the number pad keys. */
	public void setKeyLayout() {
		Context context = getContext();
		setKeyboard(new Keyboard(context, context.getResources().getIdentifier("numpad", "xml", context.getPackageName())));
	}

	public boolean getEnabled() {
		return isEnabled();
	}
}
