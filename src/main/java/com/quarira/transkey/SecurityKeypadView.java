package com.quarira.transkey;

import android.content.Context;

/** The keypad of style Security (TransKeyUtils.getKeypadView): the common keypad's keys. */
public class SecurityKeypadView extends KeypadView {

    public SecurityKeypadView(Context context, TransKeyViewData viewData, boolean showKeys, StringBuffer currentInputValue) {
        super(context, viewData, showKeys, currentInputValue);
    }
}
