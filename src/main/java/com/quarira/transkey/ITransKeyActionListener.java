package com.quarira.transkey;

import android.content.Intent;

/** Told when the keypad closes: done with its result extras, or cancel. */
public interface ITransKeyActionListener {
    void cancel(Intent data);

    void done(Intent data);
}
