// Stand-in for the outside secure-keypad SDK (com.ellazo.smartweb.keypad_secure): a plain text entry screen.
package com.ellazo.smartweb.keypad_secure;

import android.text.InputType;

/** The full keyboard: any characters, returned under "PASSWORD_RESULT". */
public class KICASecureKeyPad extends KICASecureNumPad {

    @Override
    protected String resultKey() {
        return "PASSWORD_RESULT";
    }

    @Override
    protected int inputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }
}
