package com.dalleria.mtranskey.view;

import com.dalleria.mtranskey.config.ElementConfig;

public final class KeyRepeatRunnable
implements Runnable {
    final KeyboardView2 keyboardView;

    public KeyRepeatRunnable(KeyboardView2 keyboardView) {
        this.keyboardView = keyboardView;
    }

    @Override
    public void run() {
        KeyView keyView = this.keyboardView.getCurrentKey();
        ElementConfig trustKey = keyView != null ? keyView.getTheme() : null;
        String string = trustKey != null ? trustKey.getLabel() : null;
        if (string != null) {
            KeyboardView2.setLongPressHandled(this.keyboardView, true);
            this.keyboardView.getKeyboard().onKeyPressed(this.keyboardView.getCurrentKey());
            KeyboardView2.getHandler(this.keyboardView).postDelayed(this, 100L);
        }
    }
}
