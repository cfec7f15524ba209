package com.ellazo.kezc.cert.vo;

/**
 * The folder under which each certificate gets its own subfolder; KICACert sets it from the organization.
 */
public class CertPath {
    public static String certpath;
}
