package com.quarira.transkey;

import android.content.Context;

/** The keypad of style Qwerty (TransKeyUtils.getKeypadView): the common keypad's keys. */
public class QwertyKeypadView extends KeypadView {

    public QwertyKeypadView(Context context, TransKeyViewData viewData, boolean showKeys, StringBuffer currentInputValue) {
        super(context, viewData, showKeys, currentInputValue);
    }
}
