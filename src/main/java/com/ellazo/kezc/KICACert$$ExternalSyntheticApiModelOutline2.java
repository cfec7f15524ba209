/*
 * Declares a final class with an empty body and no members.
 */
package com.ellazo.kezc;

public final class KICACert$$ExternalSyntheticApiModelOutline2 {}
