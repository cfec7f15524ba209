/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.alnolia.dorvelix.authenticator.common.auth.utility;

public final class KeyManager$$ExternalSyntheticApiModelOutline0 {
}
