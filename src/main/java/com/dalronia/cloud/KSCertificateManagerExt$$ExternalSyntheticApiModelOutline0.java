/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.dalronia.cloud;

public final class KSCertificateManagerExt$$ExternalSyntheticApiModelOutline0 {
}
