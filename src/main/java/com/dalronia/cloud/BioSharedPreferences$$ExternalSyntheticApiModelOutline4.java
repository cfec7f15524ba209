/*
 * Declares an empty final class, with no fields or methods.
 */
package com.dalronia.cloud;

public final class BioSharedPreferences$$ExternalSyntheticApiModelOutline4 {
}
