package com.quarira.transkey;

/** What a keypad view tells its controller of a key. */
public interface IKeypadActionListener {
    void onKey(KeyButtonView key);

    void onDrawPopup(KeyButtonView key);
}
