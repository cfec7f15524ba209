package com.dalleria.mtranskey

/** How a key was touched: the keyboard sends the key's click value on CLICK and its press value otherwise. */
enum class KeyAction { CLICK, PRESS, RELEASE }
