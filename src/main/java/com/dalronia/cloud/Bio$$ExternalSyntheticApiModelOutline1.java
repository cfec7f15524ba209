/*
 * Declares an empty final class; nothing in it runs or holds state.
 */
package com.dalronia.cloud;

public final class Bio$$ExternalSyntheticApiModelOutline1 {}
