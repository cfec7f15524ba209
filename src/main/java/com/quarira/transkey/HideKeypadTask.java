package com.quarira.transkey;

/** Masks the last key shown in the popover keypad's input row. */
public class HideKeypadTask implements Runnable {
    private final TransKeyPopOver popover;

    public HideKeypadTask(TransKeyPopOver popover) {
        this.popover = popover;
    }

    @Override
    public void run() {
        TransKeyPopOver.maskIndicator(popover);
        TransKeyPopOver.scrollToEnd(popover);
    }
}
