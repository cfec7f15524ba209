/*
 * Finishes a certificate issue from a server response that holds a password-protected PKCS#12
 * bundle. The three password parts are joined, hashed with SHA-256 and then SHA1, and
 * Base64-encoded to form the bundle password. The bundle is loaded and its first certificate and
 * private key are taken out. The key is re-encrypted under a PIN value derived with pwPart3, and
 * both are stored as "signCert" and "signPriN" in a directory named from the subject DN under
 * CertPath.certpath. Each failed step sends one error JSON to the wrapped callback and returns;
 * success sends an IssueRes and resets accessRestrict to zero.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.cert.util.CommonUtil;
import com.ellazo.kezc.cert.vo.CertPath;
import com.ellazo.kezc.connection.ConnectProperties;
import com.ellazo.kezc.connection.KICAConnectionCallback;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.jsonobject.IssueRes;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
import com.ellazo.kezc.util.KicaUtil;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs12.SGPKCS12;
import com.sg.welleza.api.pkcs12.SGPKCS12Exception;

import java.io.File;
import java.io.IOException;

class IssueResponseCallback2 implements KICAConnectionCallback {
    final KICACert cert;
    /**
     * The three parts are joined in this order to build the bundle password. pwPart3 also serves
     * as the salt for the PIN value.
     */
    final String pwPart1;
    final String pwPart2;
    final String pwPart3;
    final KICACertCallback callback;
    /**
     * This is a one-element array shared with the caller. Element 0 is overwritten with the
     * derived PIN value during onResponse.
     */
    final String[] pinHolder;
    final KICACertUtil certUtil;

    public IssueResponseCallback2(KICACert cert, String pwPart1, String pwPart2, String pwPart3, KICACertCallback callback,
                                  String[] pinHolder, KICACertUtil certUtil)
    {
        this.cert = cert;
        this.pwPart1 = pwPart1;
        this.pwPart2 = pwPart2;
        this.pwPart3 = pwPart3;
        this.callback = callback;
        this.pinHolder = pinHolder;
        this.certUtil = certUtil;
    }

    @Override
    public void onResponse(String response) {
        KicaLog.d("URL_IssueRequest : " + ConnectProperties.getURL_IssueRequest());
        KicaLog.d("issue response -> " + response);
        SGPKCS12 p12;
        SGPrivateKey key;
        SGCertificate certificate;
        byte[] pin = (pwPart1 + pwPart2 + pwPart3).getBytes();
        byte[] certBytes = null;
        byte[] keyBytes = null;
        byte[] P8Bytes = null;
        // The byte array is empty only when all three parts are empty strings. That case is
        // reported as CODE_ISSUE_CERTPWD_NULL.
        if (pin == null || pin.length == 0) {
            KicaLog.e("p12 Password is null...: " + pwPart1 + "/" + pwPart2 + "/" + pwPart3);
            ErrorRes getRes = new ErrorRes(KICAResult.CODE_ISSUE_CERTPWD_NULL,KICAResult.MESSAGE_ISSUE_CERTPWD_NULL);
            callback.onResult(getRes.toJSON());
        } else {
            byte[] md;
            try {
                // The bundle password is derived in two rounds: first SHA-256 over the joined part
                // bytes, then SHA1 over that 32-byte digest, which gives 20 bytes.
                SGMessageDigest messageDigest = new SGMessageDigest("SHA-256");
                messageDigest.update(pin);
                byte[] digest = messageDigest.digest();
                messageDigest.doFinal();
                messageDigest = new SGMessageDigest("SHA1");
                messageDigest.update(digest);
                md = messageDigest.digest();
            } catch (SGCryptoException e) {
                e.printStackTrace();
                KicaLog.e("Failed to generate digest for password");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_UNKOWN_ERROR,
                        KICAResult.MESSAGE_ISSUE_UNKOWN_ERROR+": Failed to generate digest for password");
                callback.onResult(getRes.toJSON());
                return;
            }
            // The 20-byte digest encodes to a 28-character Base64 string. That string is the
            // password for both loading the bundle and taking out its key.
            String b64Key = SGBase64.encode(md);
            KicaLog.d("B64Key generated");
            String getCertString = null;
            try {
                p12 = new SGPKCS12();

                // getParseCertificate takes the Base64 bundle text out of the response. Any
                // exception here, including one from the SGPKCS12 constructor, is reported as a
                // certificate failure.
                getCertString = cert.getParseCertificate(response);
                KicaLog.d("p12String - " + getCertString);
            } catch (Exception e) {
                KicaLog.d("==================== issueCertWithPin ========================");
                KicaLog.e("cert JSON Parsing fail... : " + getCertString);
                KICAResult getRes = new KICAResult(KICAResult.CODE_ISSUE_CERTIFICATE_FAIL,
                        KICAResult.MESSAGE_ISSUE_CERTIFICATE_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            }

            try {
                // Any exception while decoding or loading the bundle with the derived password is
                // reported as CODE_ISSUE_P12_FAIL.
                p12.load(SGBase64.decode(getCertString), b64Key);
            } catch (Exception e) {
                e.printStackTrace();
                KICAResult getRes = new KICAResult(KICAResult.CODE_ISSUE_P12_FAIL, KICAResult.MESSAGE_ISSUE_P12_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            }
            try {
                // Only index 0 is read, so the first certificate and the first private key in the
                // bundle are the ones that get stored.
                certBytes = p12.getCertificateBytes(0);
                keyBytes = p12.getPrivateKeyBytes(0, b64Key);
            } catch (SGPKCS12Exception e) {
                e.printStackTrace();
                KicaLog.e("Failed to get certificate bytes");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_P12CERT_FAIL
                        , KICAResult.MESSAGE_ISSUE_P12CERT_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            } catch (SGCertificateException e) {
                e.printStackTrace();
                KicaLog.e("Failed to get certificate bytes");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_P12CERT_FAIL
                        , KICAResult.MESSAGE_ISSUE_P12CERT_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            } catch (SGCryptoException e) {
                e.printStackTrace();
                KicaLog.e("Failed to get private key bytes");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_P12KEY_FAIL
                        , KICAResult.MESSAGE_ISSUE_P12KEY_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            }

            try {
                key = SGKeyFactory.getInstance().generatePrivate(keyBytes, b64Key);
                // The PIN in pinHolder is replaced by its value derived with pwPart3. That value
                // encrypts the key and is returned as authPassword on success.
                pinHolder[0] = KicaUtil.getPINSecuValue(pinHolder[0], pwPart3);
                // Unlike the CMP issue path, encryptKey is called here without a random value.
                P8Bytes = certUtil.encryptKey(key, pinHolder[0]);
                KicaLog.d("Encrypted P8 : " + SGBase64.encode(P8Bytes));
            } catch (SGCryptoException e) {
                e.printStackTrace();
                KicaLog.e("Failed to gen P8");
                ErrorRes getRes = new ErrorRes(KICAResult.CODE_ISSUE_P8GEN_FAIL
                        ,KICAResult.MESSAGE_ISSUE_P8GEN_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            }

            try {
                // The certificate object is built from the same bytes that are later written to
                // disk. It supplies the subject DN, the serial number and the end date.
                certificate = SGCertificateFactory.getInstance().generateCertificate(certBytes);
            } catch (SGCryptoException e) {
                e.printStackTrace();
                KicaLog.e("Failed to gen certificate");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_CERTGEN_FAIL
                        , KICAResult.MESSAGE_ISSUE_CERTGEN_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            }
            String dn_name = certificate.getSubjectDN();
            String cert_org = CommonUtil.getOrgName(dn_name);
            // The subject DN becomes a directory name just as it comes, so the containment check
            // must pass before any removal or write.
            String certPath = CertPath.certpath + dn_name + "/";
            KicaLog.d("dn_name - " + dn_name + " cert_org - " + cert_org+" certPath - "+certPath);
            if (!isWithinCertDir(certPath)) {
                KicaLog.e("Invalid certificate path");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_STORE_FAIL
                        , KICAResult.MESSAGE_ISSUE_STORE_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            }
            boolean isSameCn;
            try {
                // Only the name part of the DN is passed in. A true result also deletes the target
                // directory itself.
                isSameCn = cert.removeSameCnCert(CommonUtil.getName(dn_name));
            } catch(Exception e) {
                e.printStackTrace();
                KicaLog.e("Failed to remove Cert Directory");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_SAMECN_ERROR
                        , KICAResult.MESSAGE_ISSUE_CERTGEN_FAIL+e.getMessage());
                callback.onResult(getRes.toJSON());
                return;
            }

            if (isSameCn) {
                try {
                    cert.removeCert(certPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    KicaLog.e("Failed to remove Cert Directory");
                    ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_SAMECN_REMOVE_ERROR
                            , KICAResult.MESSAGE_ISSUE_CERTGEN_FAIL+e.getMessage());
                    callback.onResult(getRes.toJSON());
                    return;
                }
            }

            // Unlike the CMP issue path, an existing directory is reused here without being
            // cleared first.
            File file = new File(certPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            try {
                // The certificate is written before the key, so a failed key write can leave the
                // certificate without its key file.
                SGFile.writeBytes(certBytes, certPath+"signCert");
                SGFile.writeBytes(P8Bytes, certPath+"signPriN");
            } catch (IOException e) {
                e.printStackTrace();
                KicaLog.e("Failed to store certificate");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_STORE_FAIL
                        , KICAResult.MESSAGE_ISSUE_STORE_FAIL);
                callback.onResult(getRes.toJSON());
                return;
            }

            KicaLog.d("=== Saved Certificate ===");

            IssueRes getRes = new IssueRes();
            getRes.setResultCode(KICAResult.CODE_SUCCESS);
            getRes.setResultMsg(KICAResult.MESSAGE_SUCCESS);
            getRes.setCertSerialNo(certificate.getSerialNumber());
            getRes.setCertEndDttm(certificate.getEndDate());
            getRes.setAuthPassword(pinHolder[0]);
            getRes.setAuthType(String.valueOf(KicaDefine.TYPE_PIN));
            getRes.setCertPath(certPath);
            // accessRestrict is reset to zero and committed before the success callback.
            KICACert.editor.putInt(KicaDefine.accessRestrict, 0);
            KICACert.editor.commit();

            callback.onResult(getRes.toJSON());
        }//end if 발급
    }

    /**
     * Server errors pass through unchanged, with the server's own code and message in the
     * ErrorRes.
     */
    @Override
    public void onError(int code, String message) {
        ErrorRes res = new ErrorRes(code,message);
        callback.onResult(res.toJSON());
    }

    /**
     * This is the same containment check as in CmpIssueCallback. The canonical target must start
     * with the canonical base plus a separator and be longer than that prefix. For example,
     * /data/certs/cn=a passes, while /data/certs and /data/certs2/x fail, and an IOException
     * rejects the path.
     */
    private static boolean isWithinCertDir(String certPath) {
        try {
            String base = new File(CertPath.certpath).getCanonicalPath();
            String target = new File(certPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }
}
