/*
 * Completes a CMP certificate issue. onSuccess encrypts the new signing private key under a PIN
 * value derived with the salt. It then chooses a directory named from the certificate's subject DN
 * under CertPath.certpath, clears any older certificate with the same name, and writes the
 * certificate and encrypted key as "signCert" and "signPriN". Each failed step sends an ErrorRes
 * JSON to the wrapped callback and returns. Success stores zero under accessRestrict and sends an
 * IssueRes. onFailure wraps the CMP error text.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.cert.util.CommonUtil;
import com.ellazo.kezc.cert.vo.CertPath;
import com.ellazo.kezc.cmp.util.CmpTaskCallback;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.jsonobject.IssueRes;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
import com.ellazo.kezc.util.KicaUtil;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;

class CmpIssueCallback implements CmpTaskCallback {
    final KICACert cert;
    /**
     * This is a one-element array shared with the caller. onSuccess replaces element 0 with the
     * derived PIN value, so the caller sees the derived value afterwards.
     */
    final String[] pinHolder;
    final String salt;
    final KICACertUtil certUtil;
    final KICACertCallback callback;

    public CmpIssueCallback(KICACert cert, String[] pinHolder, String salt, KICACertUtil certUtil, KICACertCallback callback)
    {
        this.cert = cert;
        this.pinHolder = pinHolder;
        this.salt = salt;
        this.certUtil = certUtil;
        this.callback = callback;
    }
    @Override
    public void onSuccess(UserInfo userInfo, SGCertificate sgCertificate) {
        byte[] random = userInfo.getRandom();
        String signKeyType = userInfo.getSignKeyPair().getPrivate().getKeyType().toUpperCase();
        PrivateKey signPri = null;
        // Only a key of type "RAW" is unwrapped. For any other type signPri stays null and is
        // passed to encryptKey as it is.
        if(signKeyType.equals("RAW")) {
            signPri = ((RAWPrivateKey)userInfo.getSignKeyPair().getPrivate()).getPrivateKey();
        }

        if(random != null) {
            KicaLog.d("User Random : " + SGBase64.encode(random));
        } else {
            KicaLog.d("User Random Value is null");
        }
        byte[] encodeKeyBytes = null;
        try {
            // The order matters here. The PIN is converted with the salt first, and that derived
            // value, not the raw PIN, is what encryptKey uses and what the success response
            // returns as authPassword.
            pinHolder[0] = KicaUtil.getPINSecuValue(pinHolder[0], salt);
            encodeKeyBytes = certUtil.encryptKey(signPri, pinHolder[0], random);
            KicaLog.d("Encrypted P8 : " + SGBase64.encode(encodeKeyBytes));
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to gen P8");
            ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_P8GEN_FAIL
                    , KICAResult.MESSAGE_ISSUE_P8GEN_FAIL);
            callback.onResult(getRes.toJSON());
            return;
        }

        String dn_name = sgCertificate.getSubjectDN();
        String cert_org = CommonUtil.getOrgName(dn_name);
        // The subject DN is used as a directory name just as it comes, so the containment check
        // runs before anything is removed or written.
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
            // Only the name part of the DN is passed in. A true result leads to deleting the
            // target directory as well.
            isSameCn = cert.removeSameCnCert(CommonUtil.getName(dn_name));
        }catch(Exception e) {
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
            }catch (Exception e) {
                e.printStackTrace();
                KicaLog.e("Failed to remove Cert Directory");
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_SAMECN_REMOVE_ERROR
                        , KICAResult.MESSAGE_ISSUE_CERTGEN_FAIL+e.getMessage());
                callback.onResult(getRes.toJSON());
                return;
            }
        }

        try {
            // An existing directory is removed and recreated empty, so no file from an earlier
            // certificate remains beside the new ones.
            File file = new File(certPath);
            if(!file.exists()) {
                file.mkdirs();
            } else {
                cert.removeCert(certPath);
                file.mkdirs();
            }
        }catch (Exception e) {
            e.printStackTrace();
            KicaLog.e("Failed to remove Cert Directory");
            ErrorRes getRes = new ErrorRes( KICAResult.CODE_ISSUE_REMOVE_MKDIR_ERROR
                    , KICAResult.MESSAGE_ISSUE_CERTGEN_FAIL+e.getMessage());
            callback.onResult(getRes.toJSON());
            return;
        }

        try {
            // The certificate is written before the key. If the key write fails, the store error
            // is reported after the certificate file has already been written.
            SGFile.writeBytes(sgCertificate.getEncoded(), certPath+"signCert");
            SGFile.writeBytes(encodeKeyBytes, certPath+"signPriN");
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
        getRes.setCertSerialNo(sgCertificate.getSerialNumber());
        getRes.setCertEndDttm(sgCertificate.getEndDate());
        getRes.setAuthPassword(pinHolder[0]);
        getRes.setAuthType(String.valueOf(KicaDefine.TYPE_PIN));
        getRes.setCertPath(certPath);
        // Zero is written under accessRestrict and committed before success is reported.
        KICACert.editor.putInt(KicaDefine.accessRestrict, 0);
        KICACert.editor.commit();

        callback.onResult(getRes.toJSON());
    }

    @Override
    public void onFailure(String s) {
        // The CMP error text is appended to the fixed failure message, followed by ")".
        ErrorRes getRes = new ErrorRes(KICAResult.CODE_ISSUE_CMP_FAIL, KICAResult.MESSAGE_ISSUE_CMP_FAIL+ s+")" );
        callback.onResult(getRes.toJSON());
    }

    /**
     * Resolves both paths canonically, which removes "." and ".." parts and resolves links.
     * certPath is accepted only if it lies strictly inside the base directory. With base
     * /data/certs, "/data/certs/cn=a/" resolves to /data/certs/cn=a and passes, while
     * "/data/certs/../x" and /data/certs itself fail. An IOException during resolution counts as
     * outside.
     */
    private static boolean isWithinCertDir(String certPath) {
        try {
            String base = new File(CertPath.certpath).getCanonicalPath();
            String target = new File(certPath).getCanonicalPath();
            // Adding the separator keeps a sibling such as /data/certs2 from matching the base
            // /data/certs.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }
}
