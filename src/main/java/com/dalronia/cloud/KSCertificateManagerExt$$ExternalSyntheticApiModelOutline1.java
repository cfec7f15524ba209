/*
 * Declares an empty final class that holds no state and defines no methods.
 */
package com.dalronia.cloud;

public final class KSCertificateManagerExt$$ExternalSyntheticApiModelOutline1 {
}
