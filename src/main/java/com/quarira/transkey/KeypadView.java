/*
 * Specialises KeypadBase for one keypad: it chooses which set of layout, button, label and shadow
 * resource ids to look up by name, builds the keyboard from the base class's defaultLayout, and
 * clears keypadEncoding on each input change before the base class handles it.
 */
package com.quarira.transkey;

import android.content.Context;

import com.quarira.transkey.pbkdf.KeyDerivationBase;
import com.quarira.transkey.pbkdf.PBKDF;
import com.quarira.transkey.util.Logger2;

public class KeypadView extends KeypadBase {

	private static final String emptyString = "";

	@Override
	public void loadResourceIds() {
		// Each id is looked up by name, type and packageName; Resources.getIdentifier returns 0
		// when no such resource exists.
		if (useAlternateLayout()) {
			idLayout = resources.getIdentifier(KeyDerivationBase.decodeString(""),
					PBKDF.decodeString(""), packageName);
			idButton = resources.getIdentifier(KeyDerivationBase.decodeString(""),
					PBKDF.decodeString(""), packageName);
			idLabel  = resources.getIdentifier(KeyDerivationBase.decodeString(""),
					PBKDF.decodeString(""), packageName);
			idShadow = resources.getIdentifier(KeyDerivationBase.decodeString(""),
					PBKDF.decodeString(""), packageName);

		} else {
			idLayout = resources.getIdentifier(KeyDerivationBase.decodeString(""),
					PBKDF.decodeString(""), packageName);
			idButton = resources.getIdentifier(KeyDerivationBase.decodeString(""),
					PBKDF.decodeString(""), packageName);
			idLabel  = resources.getIdentifier(KeyDerivationBase.decodeString(""),
					PBKDF.decodeString(""), packageName);
			idShadow = resources.getIdentifier(KeyDerivationBase.decodeString(""),
					PBKDF.decodeString(""), packageName);

		}
	}

	@Override
	public void createKeyboardLayout() {
		Logger2.logInfo(tag, PBKDF.decodeString(""));
		super.createKeyboardLayout(defaultLayout);
	}

	public KeypadView(Context context, TransKeyViewData transkeyViewData,
			boolean showKeys, StringBuffer currentInputValue) {
		// The base constructor runs first, so the log line follows its setup.
		super(context, transkeyViewData, showKeys, currentInputValue);
		Logger2.logInfo(tag, KeyDerivationBase.decodeString(""));
	}

	@Override
	public void onInputChanged(int codeAtCurrentIndex, StringBuffer password,
			int region, boolean storePositionData, boolean resetInputField,
			int keyDownAtIndex) {
		// Clearing the encoding first means the base handler runs with an empty keypadEncoding
		// rather than one left from the previous input.
		keypadEncoding = emptyString;
		super.onInputChanged(codeAtCurrentIndex, password, region,
				storePositionData, resetInputField, keyDownAtIndex);
	}
}
