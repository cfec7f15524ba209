/*
 * Build metadata constants; as compile-time constants they are copied into classes that read them,
 * so those classes must be recompiled when a value changes.
 */
package com.dalleria.mtranskey;

/**
 * Build metadata constants.
 */
public final class BuildInfo {
    public static final String VENDOR_NAME = "EXAMPLECORP";
    public static final String VERSION_NAME = "5.0.6.1";
    public static final String PACKAGE_NAME = "com.dalleria.mtranskey";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG_ENABLED = false;
}
