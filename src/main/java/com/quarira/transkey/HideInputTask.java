package com.quarira.transkey;

/** Masks the last key shown in the full-view keypad's input row. */
public class HideInputTask implements Runnable {
    private final TransKeyView view;

    public HideInputTask(TransKeyView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.ReplaceLastCharToAsterisk();
    }
}
