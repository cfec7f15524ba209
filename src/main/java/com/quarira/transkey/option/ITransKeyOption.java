package com.quarira.transkey.option;

/** Marks a keypad view that takes the keypad options (KeypadViewPopover). */
public interface ITransKeyOption {
}
