/*
 * Works out the calling app's FIDO facet ID from its signing certificate and checks it against a
 * requested AppID. getAppid calls getFacetID first. A null facet becomes UAFException 255;
 * otherwise the AppID's form decides whether the facet is returned or an error code is thrown. The
 * facet lookup relies on act.getCallingPackage(), which Android fills in only when the activity
 * was started for a result.
 */
package com.alnolia.dorvelix.fidoclient.process;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class UAFFacetID {
	/**
	 * Matched as a substring anywhere in the AppID, not only as a URL scheme prefix.
	 */
	public static final String HttpsStr = "https";

	public static String getAppid(Activity act, String afid, String trs) throws PackageManager.NameNotFoundException,
			UAFException {
		String FCid = getFacetID(act);
		CustomLog.logPrintable(UAFFacetID.class, "getAppID := " + afid);
		CustomLog.logPrintable(UAFFacetID.class, "getFacetID := " + FCid);
		CustomLog.logInfo(UAFFacetID.class, "AppID : " + afid);
		CustomLog.logInfo(UAFFacetID.class, "FacetID : " + FCid);
		// Null comes from a UID with no packages or a certificate or hash failure in getFacetID,
		// and is rejected before the AppID is looked at.
		if (FCid == null)
		{
			final UAFException e = new UAFException(255);
			throw e;
		} else 
		if (afid == null || afid.length() == 0) 
		{
			// case that there is no AppID
			CustomLog.logPrintable(UAFFacetID.class, "in case that appid is null");
			CustomLog.logInfo(UAFFacetID.class, "appid is null");
			return FCid;
		}
		if (!afid.contains(HttpsStr) && FCid.equalsIgnoreCase(afid)) {
			// case that appid is android facetid
			CustomLog.logPrintable(UAFFacetID.class, "in case that appid is facetid");
			return FCid;
		} else 
		if (afid.contains(HttpsStr))
		{
			CustomLog.logPrintable(UAFFacetID.class, "in case that appid is url");
			// trs is tested by substring containment, so any trs text that holds the facet string
			// passes.
			if (trs != null && !trs.contains(FCid))
			{
				final UAFException e = new UAFException(7);
				throw e;
			}
			return FCid;
		} else 
		if (afid.contains("http"))
		{
			final UAFException e = new UAFException(2);
			throw e;
		} else
		{
			final UAFException e = new UAFException(7);
			throw e;
		}
	}

	public static String getFacetID(Activity act) throws PackageManager.NameNotFoundException
	{
		CustomLog.logSystem("FIDO", "getPackage() : " + act.getCallingPackage());
		// A NameNotFoundException from this lookup reaches the caller; the same exception from the
		// later signature lookup is caught instead.
		int myUid = act.getPackageManager().getApplicationInfo(act.getCallingPackage(), PackageManager.GET_META_DATA).uid;
		String[] packagesForUid = act.getPackageManager().getPackagesForUid(myUid);
		if (packagesForUid == null)
		{
			CustomLog.logPrintable(UAFFacetID.class, "packageNames is null");
			return null;
		}
		else 
		{
			// android:apk-key-hash:[base64(sha1(rp_app_signer cert))]
			try 
			{
				// Only the first package sharing the UID and its first signature are hashed.
				PackageInfo pInfo = act.getPackageManager().getPackageInfo(packagesForUid[0], PackageManager.GET_SIGNATURES);
				byte[] signature = pInfo.signatures[0].toByteArray();
				InputStream is1 = new ByteArrayInputStream(signature);
				CertificateFactory certFactory = CertificateFactory.getInstance("X509");
				X509Certificate certi = (X509Certificate) certFactory.generateCertificate(is1);
				MessageDigest digest = MessageDigest.getInstance("SHA1");
				byte[] digested = digest.digest(certi.getEncoded());
				// NO_PADDING and NO_WRAP turn the 20-byte SHA-1 into 27 Base64 characters with no
				// trailing '=' or newline.
				return "android:apk-key-hash:"+Base64.encodeToString(digested, Base64.NO_PADDING | Base64.NO_WRAP);
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (CertificateException e) 
			{
				e.printStackTrace();
			} 
			catch (NoSuchAlgorithmException e) 
			{
				e.printStackTrace();
			}
			// Every caught exception ends here, and getAppid turns the null into code 255.
			CustomLog.logPrintable(UAFFacetID.class, "facetID  is null");
			return null;
		}
	}
}
