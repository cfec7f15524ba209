package com.dalronia.cloud;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSNative;
import com.selvetra.ks.KSPkcs8Util;
import com.selvetra.ks.KSX509Util;
import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.Client;
import com.seltavel.cloud.IncorrectPasscodeException;
import com.seltavel.cloud.InvalidCertificateException;
import com.seltavel.cloud.NotCachedCertificateException;
import com.seltavel.cloud.models.CertificateInfo;
import com.seltavel.cloud.models.ExportedCertificate;
import com.seltavel.cloud.models.NationData;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Signs with certificates held in the cloud cache. Each *Cache method looks up one id, fetches it
 * from the cache with the caller's password, and clears that password on every exit this file
 * controls.
 */
public class KSCertificateManagerExt {

    public enum CodeType {
        NUMBER,
        QWERTY
    }

    public enum RenewalType {
        RENEW,
        CONVERSION_RENEW
    }

    public enum Status {
        SWITCH_ISSUE,
        SWITCH_UPDATE
    }

    public interface Delegate {
        void doBill(BillInfo billInfo, Runnable onSuccess, Runnable onFail, boolean hasCode);
        void requireCode(CodeType codeType, Consumer<ProtectedData> onEnterCode, Runnable onCancel);
        void showStatus(Status status, String mail, Runnable onYes, Runnable onNo);
    }

    public final Client client = new Client();

    /**
     * Every *Cache method checks its id against this list before it touches the cache. The retry
     * paths in the *Ext methods clear the list and refill it from the client.
     */
    public List<KSCertificateExt> certs = new ArrayList<>();

    /**
     * The same instance is passed to getCachedCertificate and then used to read that result's key
     * and secret, so both steps must use this one object.
     */
    SecureDataImpl secureData = new SecureDataImpl();

    private void checkInitCmp() {
    }

    public boolean saveCertLocal(ProtectedData pwFileAbs) {
        return false;
    }

    public Vector<byte[]> CMSMultiSignHashCache(String id, Vector<byte[]> randoms, byte[] policyOID, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            // There is no break, so the scan always runs to the end; entries with a null id are
            // skipped, and one match is enough.
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        // An unknown id fails here before the cache is asked, with the password cleared first.
        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            // Only one id is requested, so index 0 is the only entry read from the result.
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        // The password is cleared as soon as the cache lookup succeeds, so it is no longer held
        // while the key is decrypted and the hashes are signed.
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        // By this point the password is already cleared, so this exit needs no further cleanup.
        if (prikey == null) {
            throw new KSException(-1001);
        }

        // A null entry aborts the whole batch and no partial list is returned. An empty list
        // returns an empty vector, but the key is still fetched and decrypted.
        for (byte[] rand : randoms) {
            if (rand == null) throw new KSException(-4001);
            // The output buffer is the input length plus 4096 bytes; a 32-byte hash gives 4128
            // bytes. The native call returns the length it used, and a negative value means
            // failure.
            byte[] sld = new byte[rand.length + 4096];
            int len = KSNative.getInstance().CMSSignHash(sld, rand, policyOID, exportedCerts[0].getCertificate(), prikey);
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    public byte[] briefSignHashCache(String id, byte[] random, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }
        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));
        if (prikey == null) {
            throw new KSException(-1001);
        }
        // Here the buffer is sized from a single input with the same 4096-byte margin.
        byte[] sld = new byte[random.length + 4096];
        int len = KSNative.getInstance().BriefSignHash(sld, random, exportedCerts[0].getCertificate(), prikey);
        if (len < 0) throw new KSException(-1101);
        // 주어진 길이만큼 서명 값을 복사
        byte[] ret = new byte[len];
        System.arraycopy(sld, 0, ret, 0, len);
        return ret;

    }

    public Vector<byte[]> briefMultiSignHashCache(String id, Vector<byte[]> randomlist, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }
        Vector<byte[]> list = new Vector<>();
        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));
        if (prikey == null) {
            throw new KSException(-1001);
        }
        // Results stay in input order, one signature per entry, and the first null entry stops the
        // batch.
        for (byte[] random : randomlist) {
            if (random == null) throw new KSException(-4001);

            byte[] sld = new byte[random.length + 4096];
            int len = KSNative.getInstance().BriefSignHash(sld, random, exportedCerts[0].getCertificate(), prikey);
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            list.add(ret);
        }
        return list;
    }


    public byte[] koscomCMSSignHashCache(String id, byte[] randomValue, byte[] policyOID, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }
        byte[] sld = new byte[randomValue.length + 4096];
        int len = KSNative.getInstance().KoscomSignHash(sld, randomValue, policyOID, exportedCerts[0].getCertificate(), prikey);
        if (len < 0) throw new KSException(-1101);
        // 주어진 길이만큼 서명 값을 복사
        byte[] ret = new byte[len];
        System.arraycopy(sld, 0, ret, 0, len);
        return ret;

    }

    public Vector<byte[]> koscomCMSMultiSignHashCache(String id, Vector<byte[]> randoms, byte[] policyOID, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        for (byte[] rand : randoms) {
            if (rand == null) {
                throw new KSException(-4001);
            }
            byte[] sld = new byte[rand.length + 4096];
            int len = KSNative.getInstance().KoscomSignHash(sld, rand, policyOID, exportedCerts[0].getCertificate(), prikey);
            if (len < 0) {
                throw new KSException(-1101);
            }
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    public Vector<byte[]> CMSMultiSignWithSigningTimeCache(String id, Vector<byte[]> objs, ProtectedData password, String signingTime) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        for (byte[] obj : objs) {
            if (obj == null) throw new KSException(-4001);

            byte[] sld = new byte[obj.length + 4096];
            // signingTime is turned into bytes with the platform default charset, and the same
            // bytes are reused for every object.
            int len = KSNative.getInstance().CMSSignWithSigningTime(sld, obj, exportedCerts[0].getCertificate(), prikey, signingTime.getBytes());
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    public Vector<byte[]> MydataSignCache(String id, Vector<byte[]> objs, ProtectedData password, String signingTime) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();
        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }
        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        // The certificate is parsed only to read its issuer organisation. Any parse failure is
        // reported as -213 after the stack trace is printed.
        KSCertificate cert;
        try {
            cert = new KSCertificate(exportedCerts[0].getCertificate(),"");
        } catch (Exception e) {
            e.printStackTrace();
            throw new KSException(-213);
        }
        // The issuer organisation goes first, so the result holds objs.size() + 1 entries and the
        // signatures start at index 1.
        sigs.add(cert.getIssuerOrg().getBytes());
        for (byte[] obj : objs) {
            if (obj == null) throw new KSException(-4001);

            byte[] sld = new byte[obj.length + 4096];
            int len = KSNative.getInstance().CMSSignWithSigningTime(sld, obj, exportedCerts[0].getCertificate(), prikey, signingTime.getBytes());
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    public byte[] CMSSignHashWithSigningTimeCache(String id, byte[] randomValue, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }
        // Unlike the other signing calls, no policy OID or signing time is passed in.
        byte[] sld = new byte[randomValue.length + 4096];
        int len = KSNative.getInstance().CMSSignHashWithSigningTime(sld, randomValue, exportedCerts[0].getCertificate(), prikey);
        if (len < 0) throw new KSException(-1101);
        // 주어진 길이만큼 서명 값을 복사
        byte[] ret = new byte[len];
        System.arraycopy(sld, 0, ret, 0, len);
        return ret;

    }

    public Vector<byte[]> CMSMultiSignHashWithSigningTimeCache(String id, Vector<byte[]> objs, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {
        Vector<byte[]> sigs = new Vector<>();

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }

        byte[] passwordBytes = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordBytes, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        byte[] prikey = decryptPriKey(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));

        if (prikey == null) {
            throw new KSException(-1001);
        }

        for (byte[] obj : objs) {
            if (obj == null) throw new KSException(-4001);

            byte[] sld = new byte[obj.length + 4096];
            int len = KSNative.getInstance().CMSSignHashWithSigningTime(sld, obj, exportedCerts[0].getCertificate(), prikey);
            if (len < 0) throw new KSException(-1101);
            // 주어진 길이만큼 서명 값을 복사
            byte[] ret = new byte[len];
            System.arraycopy(sld, 0, ret, 0, len);
            sigs.add(ret);
        }

        return sigs;
    }

    public byte[] getRandomCache(String id, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            throw new KSException(-4002);
        }
        // Get Private key
        byte[] passwordData = password.getData();
        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordData, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            throw new KSException(-4005);
        }
        password.clear();
        KSPkcs8Util pkcs8Util = new KSPkcs8Util();
        // The key and secret go straight to getRandom; decryptPriKey is not used on this path.
        byte[] random = pkcs8Util.getRandom(secureData.getData(exportedCerts[0].getKey()), secureData.getData(exportedCerts[0].getSecret()));
        if (random == null) {
            throw new KSException(-1001);
        }

        // The returned array is a fresh copy of what getRandom gave back.
        byte[] obj = new byte[random.length];
        System.arraycopy(random, 0, obj, 0, random.length);
        return obj;
    }

    public int selfUserVerifyCache(String id, ProtectedData sign, ProtectedData password) throws KSException, IncorrectPasscodeException, InvalidCertificateException {

        boolean check = false;
        for (KSCertificateExt cert : certs) {
            if (cert.getId() != null && cert.getId().equals(id)) check = true;
        }

        if (!check) {
            password.clear();
            sign.clear();
            throw new KSException(-4002);
        }

        // get private key
        byte[] passwordData = password.getData();
        // Both inputs are read before the cache lookup. Unlike the signing methods, they are
        // cleared only after verification has run.
        byte[] signData = sign.getData();

        ExportedCertificate[] exportedCerts = null;
        try {
            exportedCerts = client.getCachedCertificate(new String[]{id}, passwordData, secureData);
        } catch (NotCachedCertificateException e) {
            password.clear();
            sign.clear();
            throw new KSException(-4005);
        }

        KSPkcs8Util pkcs8Util = new KSPkcs8Util();
        // The int from selfUserByteVerify is returned to the caller unchanged.
        int ret = pkcs8Util.selfUserByteVerify(exportedCerts[0].getCertificate(), secureData.getData(exportedCerts[0].getKey()), signData, secureData.getData(exportedCerts[0].getSecret()));
        password.clear();
        sign.clear();
        return ret;
    }

    // return : 인증서 byte[]
    public byte[] getCertificate(String id) {

        try {
            return client.getCachedCertBinary(new String[]{id});
        } catch (NotCachedCertificateException e) {
            return null;
        }
    }


    // return : 공개키 byte[]
    public byte[] getPublicKey(byte[] cert) {
        if (cert == null) return null;

        try {
            KSX509Util x509Util = new KSX509Util(cert);
            return x509Util.getSubjectPublicKey_ByteArray();
        } catch (KSException e) {
            return null;
        }
    }

    /**
     * The Integer given to onSuccess is 0 when the cached key produced the signature and 1 when
     * the retry after a list reload did.
     */
    public void koscomCMSSignExt(String id, byte[] signRandom, ProtectedData password, boolean isRetried, BiConsumer<byte[], Integer> onSuccess, Consumer<Exception> onFail) {
        try {
            byte[] sign = koscomCMSSignCache(id, signRandom, password);
            // A null signature is reported through onFail as -1101.
            if (sign != null) {
                password.clear();
                onSuccess.accept(sign, 0);
            } else {
                password.clear();
                onFail.accept(new KSException(-1101));
            }
        } catch (KSException | IncorrectPasscodeException e) {
            // Only one retry is made: when isRetried is set, the failure is passed straight to
            // onFail.
            if (isRetried) {
                password.clear();
                runOnUiThread(() -> onFail.accept(e));
            } else {
                // Reload the certificate list and sign again without the cache
                certs.clear();
                // The password is not cleared on this path because the same object is handed to
                // the retry below. A failure while loading the list goes directly to onFail.
                client.getCertificateListInfo((list, status) -> {
                    for (CertificateInfo certificateInfo : list) {
                        // Each entry is rebuilt with the status from the list call and the bio
                        // flag stored for its id.
                        certs.add(new KSCertificateExt(certificateInfo, status, BioSharedPreferences.getInstance().hasBio(certificateInfo.getId())));
                    }
                    this.koscomCMSSign(id, signRandom, password, cmsSign -> runOnUiThread(() -> onSuccess.accept(cmsSign, 1)), onFail);
                }, onFail);
            }
        } catch (InvalidCertificateException e) {
            password.clear();
            runOnUiThread(() -> onFail.accept(e));
        }
    }

    public void koscomCMSMultiSignExt(String id, Vector<byte[]> signRandomList, ProtectedData password, boolean isRetried, BiConsumer<Vector<byte[]>, Integer> onSuccess, Consumer<Exception> onFail) {
        Vector<byte[]> signList = new Vector<>();
        try {
            signList = koscomCMSMultiSignCache(id, signRandomList, password);
            // An empty result, including the result for an empty input list, is reported as
            // failure -1101.
            if (!signList.isEmpty()) {
                password.clear();
                onSuccess.accept(signList, 0);
            } else {
                password.clear();
                onFail.accept(new KSException(-1101));
            }
        } catch (KSException | IncorrectPasscodeException e) {
            if (isRetried) {
                password.clear();
                runOnUiThread(() -> onFail.accept(e));
            } else {
                // Reload the certificate list and sign again without the cache
                certs.clear();
                client.getCertificateListInfo((list, status) -> {
                    for (CertificateInfo certificateInfo : list) {
                        certs.add(new KSCertificateExt(certificateInfo, status, BioSharedPreferences.getInstance().hasBio(certificateInfo.getId())));
                    }
                    // The certificate id passed to the retry callback is dropped; only the
                    // signature list reaches onSuccess, tagged 1.
                    this.koscomCMSMultiSign(id, signRandomList, password, (certId, cmsList) -> runOnUiThread(() -> onSuccess.accept(cmsList, 1)), onFail);
                }, onFail);
            }
        } catch (InvalidCertificateException e) {
            password.clear();
            runOnUiThread(() -> onFail.accept(e));
        }
    }

    /**
     * Finds the first certificate whose subject matches, ignoring case. Returns -1 when nothing
     * matches or the list is empty.
     */
    public int getCertIdxBySubjectDN(String subjectDN) throws KSException {
        for (int i = 0; i < certs.size(); i++) {
            if (certs.get(i).getSubject().equalsIgnoreCase(subjectDN))
                return i;
        }
        return -1;
    }

    public void getNationCodeList(Consumer<NationData[]> onSuccess, Consumer<Exception> onFail) {
        // Both outcomes are forwarded unchanged to the caller's callbacks.
        client.getNationCodeList(nation -> {
            onSuccess.accept(nation);
        }, exception -> {
            onFail.accept(exception);
        });
    }

}
