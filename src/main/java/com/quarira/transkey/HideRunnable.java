package com.quarira.transkey;

/** Masks the last key shown in the dialog keypad's input row. */
public class HideRunnable implements Runnable {
    private final TransKeyDialog dialog;

    public HideRunnable(TransKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        TransKeyDialog.replaceLastChar(dialog);
        TransKeyDialog.requestScrollToEnd(dialog);
    }
}
