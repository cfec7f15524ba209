/*
 * Repeats the keyboard's current key while it is held. Each run marks the long press handled,
 * presses the current key and reposts itself on keyHandler after 100 ms. Repetition stops on the
 * first run where there is no current key, or its theme or label is null.
 */
package com.dalleria.mtranskey.view;

import com.dalleria.mtranskey.config.ElementConfig;

public final class KeyRepeatRunnable
implements Runnable {
    final KeyboardView keyboardView;

    public KeyRepeatRunnable(KeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    @Override
    public void run() {
        KeyView keyView = this.keyboardView.getCurrentKey();
        ElementConfig trustKey = keyView != null ? keyView.getTheme() : null;
        String string = trustKey != null ? trustKey.getLabel() : null;
        if (string != null) {
            this.keyboardView.setLongPressHandled(true);
            this.keyboardView.getKeyboard().onKeyPressed(this.keyboardView.getCurrentKey());
            this.keyboardView.keyHandler.postDelayed(this, 100L);
        }
    }
}
