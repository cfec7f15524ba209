package com.dalronia.cloud;

import android.os.Handler;
import android.os.Looper;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSNative;
import com.selvetra.ks.KSPkcs8Util;
import com.selvetra.ks.KSUtil;
import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.Client;
import com.seltavel.cloud.IncorrectPasscodeException;
import com.seltavel.cloud.InvalidCertificateException;
import com.seltavel.cloud.InvalidPinException;
import com.seltavel.cloud.NotCachedCertificateException;
import com.seltavel.cloud.UseAcceptanceCertException;
import com.seltavel.cloud.models.ExportedCertificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

/*
 * This file shows part of the KSCertificateManagerExt class: PIN and password checks,
 * certificate filters by issuer, CN and policy OID, expiry filtering, and cached
 * signing helpers.
 */
public class KSCertificateManagerExt {

    public final Client client = new Client();
    public List<KSCertificateExt> certs = new ArrayList<>();

    SecureDataImpl secureData = new SecureDataImpl();

    /**
     * Returns null when the PIN passes, otherwise a table with CODE and MESSAGE; every PIN rule
     * failure shares CODE CC313 and only the message varies.
     */
    private Hashtable<String, Object> checkValidPin(ProtectedData pin) {
        Hashtable<String, Object> error = new Hashtable<>();

        try {
            client.isValidPin(pin.getData());
            return null;
        } catch (InvalidPinException e) {
            error.put("CODE", "CC313");

            // Only codes 10001 to 10003 get their own message; any other rule code falls through
            // to the generic message.
            switch (e.getCode()){

                case 10001:
                    error.put("MESSAGE", "PIN 길이 제한 (6자리)");
                    break;

                case 10002:
                    error.put("MESSAGE", "같은 숫자 3개이상 존재");
                    break;

                case 10003:
                    error.put("MESSAGE", "연속된 숫자가 3개 이상 존재");
                    break;

                default:
                    error.put("MESSAGE", "제한된 PIN 입력 형식");
                    break;

            }
            return error;
        } catch (com.selvetra.ks.KSException e) {
            error.put("CODE", "CC305");
            error.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            return error;
        }
    }

    /**
     * Returns null when the password passes. An unreadable or null password and a rule failure all
     * report CC305; only a rule failure carries the library's own message.
     */
    private Hashtable<String, Object> checkValidPwd(ProtectedData pin) {
        Hashtable<String, Object> error = new Hashtable<>();
        byte[] data = null;
        try {
            data = pin.getData();
		} catch (KSException e) {
            error.put("CODE", "CC305");
            error.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            return error;
		}
        if(data == null){
            error.put("CODE", "CC305");
            error.put("MESSAGE", "비밀번호 복호화에 실패했습니다.");
            return error;
        }

        try {
            KSUtil.isValidPasswordEx(data);
        } catch (KSException e) {
            error.put("CODE", "CC305");
            error.put("MESSAGE", e.getMessage());
            return error;
        }

        return null;
    }

    public void unlockCertificate(String id, Runnable success, Consumer<Exception> failed) {
        // If several certificates share the id, the last match in list order is the one checked
        // below.
        var cert = this.certs.stream().filter(e -> e.getId() != null && e.getId().equals(id));
        KSCertificateExt[] candidate = new KSCertificateExt[] { null };
        cert.forEach(e -> candidate[0] = e);
        if(candidate[0] == null) {
            // The not-found failure is posted to the main thread and runs later, but the
            // acceptance failure below runs synchronously on the caller's thread, so callers must
            // handle both.
            runOnUiThread(() -> {
                failed.accept(new com.selvetra.ks.KSException(-4002));
            });
            return;
        }

        if(candidate[0].isAcceptance()) {
            failed.accept(new UseAcceptanceCertException());
            return;
        }

        client.unlockCertificate(new String[] { id }, success, failed);
    }

    /**
     * Any decryption failure becomes null; the signing methods turn null into KSException -1001.
     */
    private byte[] decryptPriKey(byte[] keyData, byte[] secret) {
		KSPkcs8Util keyUtil = new KSPkcs8Util();
		try {
	  		return keyUtil.getDecryptedPrivateKey(keyData, secret);
		} catch (KSException e) {
	  		return null;
		}
  	}

    /**
     * Always posts, even when already on the main thread, so the action never runs before this
     * method returns.
     */
    static void runOnUiThread(Runnable action){
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * A null or empty list returns the input list itself, not a copy, so changes to the result
     * change the caller's list. This differs from the Iterable overload, which returns an empty
     * list.
     */
    public static List<KSCertificateExt> cnCertFilter(List<KSCertificateExt> certs, String cnList) throws KSException {

        List<KSCertificateExt> retval = new ArrayList();
        if(null == cnList || cnList.equals("")) {
            retval = certs;
        } else {
            // The bar is escaped because split takes a regex. Trailing empty tokens are dropped,
            // so "||" yields zero tokens and an empty result, while "A||B" yields "A", "", "B".
            String[] temp = cnList.split("\\|");
            if(null == temp || temp.length == 0 ){
                return retval;
            }
            for(int i=0; i<certs.size(); i++) {
                KSCertificateExt cert = (KSCertificateExt)certs.get(i);
                int k=0;
                // Tokens are not de-duplicated: "CA|ca" adds a matching certificate twice.
                for(k=0; k<temp.length; k++){
                    if(cert.getIssuerCn().equalsIgnoreCase(temp[k])){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    public static Iterable<KSCertificateExt> cnCertFilter(Iterable<KSCertificateExt> certs, String cnList) {
        var retval = new ArrayList<KSCertificateExt>();
        // An empty or null filter matches nothing here. The empty check comes first, and
        // "".equals(null) is false, so a null list never throws.
        if("".equals(cnList) || cnList == null) return retval;
        String[] temp = cnList.split("\\|");
        if(temp == null || temp.length == 0) return retval;
        for(var cert : certs) {
            for(var s : temp) {
                if(cert.getIssuerCn().equalsIgnoreCase(s)) retval.add(cert);
            }
        }
        return retval;
    }

    /**
     * Same matching rules as cnCertFilter, but compared against getIssuer. A null or empty list
     * yields an empty result.
     */
    public static Iterable<KSCertificateExt> issuerCertFilter(Iterable<KSCertificateExt> certs, String issuerList){
        var retval = new ArrayList<KSCertificateExt>();
        if("".equals(issuerList) || issuerList == null) {
            return retval;
        } else {
            String[] temp = issuerList.split("\\|");
            if(temp == null|| temp.length == 0 ){
                return retval;
            }
            for(var cert : certs) {
                for(var s : temp){
                    if(cert.getIssuer().equalsIgnoreCase(s)){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * A null or empty list returns the input Vector itself. The Iterable overload returns an empty
     * list instead.
     */
    public static Vector<KSCertificateExt> issuerCertFilter(Vector<KSCertificateExt> certs, String issuerList) throws KSException {

        Vector<KSCertificateExt> retval = new Vector();
        if(null == issuerList || issuerList.equals("")) {
            retval = certs;
        } else {
            String[] temp = issuerList.split("\\|");
            if(null == temp || temp.length == 0 ){
                return retval;
            }
            for(int i=0; i<certs.size(); i++) {
                KSCertificateExt cert = (KSCertificateExt)certs.get(i);
                int k=0;
                for(k=0; k<temp.length; k++){
                    if(cert.getIssuer().equalsIgnoreCase(temp[k])){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Matches getObjectId case-insensitively against each bar-separated token. A null or empty
     * list yields an empty result, and duplicate tokens add a certificate more than once.
     */
    public static Iterable<KSCertificateExt> policyOidCertFilter(Iterable<KSCertificateExt> certs, String oidList){
        var retval = new ArrayList<KSCertificateExt>();
        if("".equals(oidList) || oidList == null) {
            return retval;
        } else {
            String[] temp = oidList.split("\\|");
            if(temp == null || temp.length == 0 ){
                return retval;
            }
            for(var cert : certs) {
                for(var s : temp) {
                    if(cert.getObjectId().equalsIgnoreCase(s)){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * A null or empty list returns the input Vector itself, not a filtered copy.
     */
    public static Vector<KSCertificateExt> policyOidCertFilter(Vector<KSCertificateExt> certs, String oidList) throws KSException {

        Vector<KSCertificateExt> retval = new Vector();
        if(null == oidList || oidList.equals("")) {
            retval = certs;
        } else {
            String[] temp = oidList.split("\\|");
            if(null == temp || temp.length == 0 ){
                return retval;
            }
            for(int i=0; i<certs.size(); i++) {
                KSCertificateExt cert = (KSCertificateExt)certs.get(i);
                int k=0;
                for(k=0; k<temp.length; k++){
                    if(cert.getObjectId().equalsIgnoreCase(temp[k])){
                        retval.add(cert);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Order is kept. A null Vector gives an empty result, while the Iterable overload throws on
     * null.
     */
    public static Vector<KSCertificateExt> FilterByExpiredTime(Vector<KSCertificateExt> certs){
        Vector<KSCertificateExt> ret = new Vector();
        if (null != certs){
            for (int i=0; i<certs.size(); i++)
            {
                //만료인증서 미포함
                if (!certs.get(i).isExpired())
                  ret.add(certs.get(i));
            }
        }
        return ret;
    }

    public static Iterable<KSCertificateExt> FilterByExpiredTime(Iterable<KSCertificateExt> certs){
        var ret = new ArrayList<KSCertificateExt>();
        for(var cert : certs) {
            if(!cert.isExpired()) ret.add(cert);
        }
        return ret;
    }

    /**
     * The loop below reads the certs field because it runs before the local array of the same name
     * is declared; after that point, certs means the exported certificates.
     */
    public byte[] CMSSignCache(String id, byte[] message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        // The id must belong to a loaded certificate, else -4002. The cache is checked next, and a
        // missing entry gives -4005.
        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        // Checks failing with other exceptions thrown from here on leave the passcode uncleared.
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        // The passcode is cleared before the private key is decrypted and used.
        passcode.clear();
        // Only the first exported certificate is used; the lookup is assumed to return at least
        // one for the single id.
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        // The output buffer is the message length plus 4096 bytes. A 1000-byte message gets a
        // 5096-byte buffer, and the result is trimmed to sigLen.
        byte[] signature = new byte[message.length + 4096];
        int sigLen = KSNative.getInstance().CMSSign(signature, message, certs[0].getCertificate(), priKey);
        // A negative length from the native call is a signing failure and becomes -1101.
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    /**
     * The key is decrypted once for the whole batch. One null message aborts the batch with -4001
     * and discards signatures already made, and an empty Vector still needs the passcode and cache
     * lookup but returns an empty result.
     */
    public Vector<byte[]> CMSMultiSignCache(String id, Vector<byte[]> message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        Vector<byte[]> retval = new Vector<byte[]>();

        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;

        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);

        // Results keep input order, so retval[i] signs message[i].
        for(byte[] messageData : message) {
            if(messageData != null) {
                byte[] signature = new byte[messageData.length + 4096];
                int sigLen = KSNative.getInstance().CMSSign(signature, messageData, certs[0].getCertificate(), priKey);
                if (sigLen < 0) throw new KSException(-1101);
                byte[] outSignature = new byte[sigLen];
                System.arraycopy(signature, 0, outSignature, 0, sigLen);
                retval.add(outSignature);
            } else {
                throw new KSException(-4001);
            }
        }

        return retval;
    }

    /**
     * Same flow and error codes as CMSSignCache, with BriefSign as the native call.
     */
    public byte[] briefSignCache(String id, byte[] message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        byte[] signature = new byte[message.length + 4096];
        int sigLen = KSNative.getInstance().BriefSign(signature, message, certs[0].getCertificate(), priKey, 20);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    /**
     * Same batch rules as CMSMultiSignCache, with BriefSign as the native call.
     */
    public Vector<byte[]> briefMultiSignCache(String id, Vector<byte[]> message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        Vector<byte[]> retval = new Vector<byte[]>();
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;

        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);

        for(byte[] messageData : message) {
            if(messageData != null) {
                byte[] signature = new byte[messageData.length + 4096];
                int sigLen = KSNative.getInstance().BriefSign(signature, messageData, certs[0].getCertificate(), priKey, 20);
                if (sigLen < 0) throw new KSException(-1101);
                byte[] outSignature = new byte[sigLen];
                System.arraycopy(signature, 0, outSignature, 0, sigLen);
                retval.add(outSignature);
            } else {
                throw new KSException(-4001);
            }
        }

        return retval;
    }

    /**
     * Same flow and error codes as CMSSignCache, with KoscomSign as the native call.
     */
    public byte[] koscomCMSSignCache(String id, byte[] message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        byte[] signature = new byte[message.length + 4096];
        int sigLen = KSNative.getInstance().KoscomSign(signature, message, certs[0].getCertificate(), priKey);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    /**
     * Same batch rules as CMSMultiSignCache, with KoscomSign as the native call.
     */
    public Vector<byte[]> koscomCMSMultiSignCache(String id, Vector<byte[]> message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        Vector<byte[]> retval = new Vector<byte[]>();
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;

        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);

        for(byte[] messageData : message) {
            if(messageData != null) {
                byte[] signature = new byte[messageData.length + 4096];
                int sigLen = KSNative.getInstance().KoscomSign(signature, messageData, certs[0].getCertificate(), priKey);
                if (sigLen < 0) throw new KSException(-1101);
                byte[] outSignature = new byte[sigLen];
                System.arraycopy(signature, 0, outSignature, 0, sigLen);
                retval.add(outSignature);
            } else {
                throw new KSException(-4001);
            }
        }

        return retval;
    }

    /**
     * Same flow and error codes as CMSSignCache, with KoscomBriefSign as the native call.
     */
    public byte[] koscomBriefSignCache(String id, byte[] message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        byte[] signature = new byte[message.length + 4096];
        int sigLen = KSNative.getInstance().KoscomBriefSign(signature, message, certs[0].getCertificate(), priKey);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }

    /**
     * Same batch rules as CMSMultiSignCache, with KoscomBriefSign as the native call.
     */
    public Vector<byte[]> koscomBriefMultiSignCache(String id, Vector<byte[]> message, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        Vector<byte[]> retval = new Vector<byte[]>();

        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;

        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);

        for(byte[] messageData : message) {
            if(messageData != null) {
                byte[] signature = new byte[messageData.length + 4096];
                int sigLen = KSNative.getInstance().KoscomBriefSign(signature, messageData, certs[0].getCertificate(), priKey);
                if (sigLen < 0) throw new KSException(-1101);
                byte[] outSignature = new byte[sigLen];
                System.arraycopy(signature, 0, outSignature, 0, sigLen);
                retval.add(outSignature);
            } else {
                throw new KSException(-4001);
            }
        }

        return retval;
    }

    /**
     * Same flow and error codes as CMSSignCache, but both bigData and hashData go to the native
     * call.
     */
    public byte[] CMSSignHashCache(String id, byte[] bigData, byte[] hashData, ProtectedData passcode) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean anyMatch = false;
        for (KSCertificateExt e : certs) {
            if (e.getId() != null && e.getId().equals(id))
                anyMatch = true;
        }

        if(!anyMatch){
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4002);
        }

        ExportedCertificate[] certs;
        byte[] decrypted = passcode.getData();
        try {
            certs = client.getCachedCertificate(new String[] { id }, decrypted, secureData);
        } catch (NotCachedCertificateException e) {
            passcode.clear();
            throw new com.selvetra.ks.KSException(-4005);
        }
        passcode.clear();
        byte[] priKey = decryptPriKey(secureData.getData(certs[0].getKey()), secureData.getData(certs[0].getSecret()));
        if (priKey == null) throw new KSException(-1001);
        // The buffer is sized from bigData, not hashData, so bigData must not be null.
        byte[] signature = new byte[bigData.length + 4096];
        int sigLen = KSNative.getInstance().CMSSignHash(signature, bigData, hashData, certs[0].getCertificate(), priKey);
        if (sigLen < 0) throw new KSException(-1101);
        byte[] outSignature = new byte[sigLen];
        System.arraycopy(signature, 0, outSignature, 0, sigLen);
        return outSignature;
    }
}
