package com.quarira.transkey;

/** Told of each key: 0 a character, 1 backspace, 2 clear all. */
public interface ITransKeyActionListenerEx {
    void input(int type);
}
