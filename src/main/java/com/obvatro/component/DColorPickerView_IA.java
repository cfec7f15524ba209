/*
 * Declares an empty final class that carries no state or behavior.
 */
package com.obvatro.component;

public final class DColorPickerView_IA {
}
