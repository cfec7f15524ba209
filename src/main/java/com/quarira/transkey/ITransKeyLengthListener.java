package com.quarira.transkey;

/** Told the input length after each change. */
public interface ITransKeyLengthListener {
    void onLengthChanged(int length);
}
