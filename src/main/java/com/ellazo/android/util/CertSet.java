package com.ellazo.android.util;

/**
 * One certificate found by CertinfoList: the same record as the certificate SDK's CertSet.
 */
public class CertSet extends com.ellazo.kezc.cert.util.CertSet {
}
