/*
 * Turns the issuance server's reply into a stored certificate. It derives the PKCS#12 password
 * from the request's refNo, authCd and password, then opens the container in the response. It
 * re-encrypts the private key under the PIN in cert.pwData and writes the certificate and key into
 * a folder named after the subject DN. Each handled failure reports its own code through
 * request.callback and returns. It relies on the PinIssueCallback that created it having set
 * cert.pwData before the request was sent.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.cert.util.CommonUtil;
import com.ellazo.kezc.cert.vo.CertPath;
import com.ellazo.kezc.connection.ConnectProperties;
import com.ellazo.kezc.connection.KICAConnectionCallback;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.jsonobject.IssueRes;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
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

class IssueResponseCallback implements KICAConnectionCallback {

    /**
     * The issuing request supplies the digest inputs, the cert object, the key utility and the
     * callback that receives every outcome.
     */
    final PinIssueCallback request;

    public IssueResponseCallback(PinIssueCallback request) {
        this.request = request;
    }

    @Override
    public void onResponse(String responseBody) {
        KicaLog.d("URL_IssueRequest : " + ConnectProperties.getURL_IssueRequest());

        KicaLog.d("issue response -> " + responseBody);

        byte[] digest = null;

        // password is not part of the issue request body; this digest is the only place it is
        // used.
        byte[] digestTarget = (request.refNo + request.authCd + request.password).getBytes();
        if (digestTarget == null || digestTarget.length == 0) {
            KicaLog.e("p12 Password is null...: " + request.refNo + "/" + request.authCd + "/" + request.password);
            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_CERTPWD_NULL, KICAResult.MESSAGE_ISSUE_CERTPWD_NULL);
            request.callback.onResult(el.toJSON());
            return;
        }

        // p12 비밀번호 = Base64(SHA1(SHA-256(refNo + authCd + password)))
        try {
            byte[] digestS256 = null;
            SGMessageDigest md256 = new SGMessageDigest("SHA-256");
            md256.update(digestTarget);
            digestS256 = md256.digest();
            md256.doFinal();

            SGMessageDigest md = new SGMessageDigest("SHA1");
            md.update(digestS256);
            digest = md.digest();
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to generate digest for password");
            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_UNKOWN_ERROR,
                    KICAResult.MESSAGE_ISSUE_UNKOWN_ERROR + ": Failed to generate digest for password");
            request.callback.onResult(el.toJSON());
            return;
        }

        // A SHA-1 digest is 20 bytes, so B64Key is a 28-character Base64 string. The same value
        // unlocks the container, reads its private key and re-parses that key below.
        String B64Key = SGBase64.encode(digest);

        SGPKCS12 p12 = null;
        byte[] certificateBytes = null;
        byte[] privateKeyBytes = null;
        String cert_val = null;

        try {
            p12 = new SGPKCS12();
            // p12 is also created inside this try, so a failure constructing it is reported as a
            // certificate parse failure, not as a p12 failure.
            cert_val = request.cert.getParseCertificate(responseBody);
            KicaLog.d("p12String - " + cert_val);
        } catch (Exception e) {
            KicaLog.d("==================== issueCertWithPin ========================");
            KicaLog.e("cert JSON Parsing fail... : " + cert_val);
            KICAResult kr = new KICAResult(KICAResult.CODE_ISSUE_CERTIFICATE_FAIL,
                    KICAResult.MESSAGE_ISSUE_CERTIFICATE_FAIL);
            request.callback.onResult(kr.toJSON());
            return;
        }

        try {
            // The response carries the container as Base64 text, so a wrong B64Key and bad data
            // both end as CODE_ISSUE_P12_FAIL.
            p12.load(SGBase64.decode(cert_val), B64Key);
        } catch (Exception e) {
            e.printStackTrace();
            KICAResult kr = new KICAResult(KICAResult.CODE_ISSUE_P12_FAIL, KICAResult.MESSAGE_ISSUE_P12_FAIL);

            request.callback.onResult(kr.toJSON());
            return;
        }

        /* 인증서 정보 불러오기 */
        try {
            // Only entry 0 is read, so a container with several certificates yields just its first
            // certificate and key.
            certificateBytes = p12.getCertificateBytes(0);
            privateKeyBytes = p12.getPrivateKeyBytes(0, B64Key);
        } catch (SGPKCS12Exception e) {
            e.printStackTrace();
            KicaLog.e("Failed to get certificate bytes");

            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_P12CERT_FAIL, KICAResult.MESSAGE_ISSUE_P12CERT_FAIL);
            request.callback.onResult(el.toJSON());
            return;
        } catch (SGCertificateException e) {
            e.printStackTrace();
            KicaLog.e("Failed to get certificate bytes");

            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_P12CERT_FAIL, KICAResult.MESSAGE_ISSUE_P12CERT_FAIL);
            request.callback.onResult(el.toJSON());
            return;
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to get private key bytes");
            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_P12KEY_FAIL, KICAResult.MESSAGE_ISSUE_P12KEY_FAIL);
            request.callback.onResult(el.toJSON());
            return;
        }

        /* 사용자 키 암호화 */

        byte[] encrypedP8 = null;
        try {
            // The key is decoded with the issuance-derived B64Key, then encrypted again through
            // util.encryptKey with the PIN held in cert.pwData.
            SGPrivateKey privateKey = SGKeyFactory.getInstance().generatePrivate(privateKeyBytes, B64Key);

            encrypedP8 = request.util.encryptKey(privateKey, request.cert.pwData);
            KicaLog.d("Encrypted P8 : " + SGBase64.encode(encrypedP8));

        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to gen P8");

            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_P8GEN_FAIL, KICAResult.MESSAGE_ISSUE_P8GEN_FAIL);
            request.callback.onResult(el.toJSON());
            return;
        }

        /* 가져온 인증서 저장 (인증서 이름을 dn 기반으로 저장한다) */
        SGCertificate sgCertificate = null;
        try {
            sgCertificate = SGCertificateFactory.getInstance().generateCertificate(certificateBytes);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to gen certificate");
            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_CERTGEN_FAIL, KICAResult.MESSAGE_ISSUE_CERTGEN_FAIL);
            request.callback.onResult(el.toJSON());
            return;
        }

        // The folder is CertPath.certpath plus the full subject DN and a slash, so each DN maps to
        // one folder. cert_org is only logged.
        String dn_name = sgCertificate.getSubjectDN();
        String cert_org = CommonUtil.getOrgName(dn_name);
        String userDirectory;
        userDirectory = CertPath.certpath + dn_name + "/";

        KicaLog.d("dn_name - " + dn_name + " cert_org - " + cert_org + " certPath - " + userDirectory);

        // Because the DN text becomes part of a path, the folder must lie strictly under the
        // certificate root before anything is deleted or written.
        if (!isInsideCertPath(userDirectory)) {
            KicaLog.e("Invalid certificate directory");
            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_STORE_FAIL, KICAResult.MESSAGE_ISSUE_STORE_FAIL);
            request.callback.onResult(el.toJSON());
            return;
        }

        /* 같은 인증서 삭제 & 폴더삭제 */

        boolean sameDN;
        try {
            // Certificates with the same subject name are removed first. When removeSameCnCert
            // reports a match, this DN's own folder is also removed and recreated below.
            sameDN = request.cert.removeSameCnCert(CommonUtil.getName(dn_name));
        } catch (Exception e) {

            e.printStackTrace();
            KicaLog.e("Failed to remove Cert Directory");
            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_SAMECN_ERROR,
                    KICAResult.MESSAGE_ISSUE_CERTGEN_FAIL + e.getMessage());
            request.callback.onResult(el.toJSON());
            return;
        }

        if (sameDN) {
            try {
                request.cert.removeCert(userDirectory);
            } catch (Exception e) {
                e.printStackTrace();
                KicaLog.e("Failed to remove Cert Directory");
                ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_SAMECN_REMOVE_ERROR,
                        KICAResult.MESSAGE_ISSUE_CERTGEN_FAIL + e.getMessage());
                request.callback.onResult(el.toJSON());
                return;
            }

        }

        /* 저장 */
        File output_dir = new File(userDirectory);
        if (!output_dir.exists()) {
            output_dir.mkdirs();
        }

        try {
            // signCert holds the certificate bytes from the container, and signPriN holds the
            // PIN-encrypted key. If the second write throws, the first file is left in place.
            SGFile.writeBytes(certificateBytes, userDirectory + "signCert");
            SGFile.writeBytes(encrypedP8, userDirectory + "signPriN");
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            KicaLog.e("Failed to store certificate");

            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_STORE_FAIL, KICAResult.MESSAGE_ISSUE_STORE_FAIL);
            request.callback.onResult(el.toJSON());
            return;
        }

        KicaLog.d("=== Saved Certificate ===");

        // The success reply returns the PIN as authPassword and the folder path, which ends in a
        // slash, as certPath.
        IssueRes rs = new IssueRes();
        rs.setResultCode(KICAResult.CODE_SUCCESS);
        rs.setResultMsg(KICAResult.MESSAGE_SUCCESS);
        rs.setCertSerialNo(sgCertificate.getSerialNumber());
        rs.setCertEndDttm(sgCertificate.getEndDate());
        rs.setAuthPassword(request.cert.pwData);
        rs.setAuthType(String.valueOf(KicaDefine.TYPE_PIN));
        rs.setCertPath(userDirectory);

        // A completed issuance clears the access restriction, and commit stores it before the
        // caller is told of success.
        KICACert.editor.putInt(KicaDefine.accessRestrict, 0);
        KICACert.editor.commit();

        request.callback.onResult(rs.toJSON());
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. Example: with a root of
     * /data/certs the prefix is /data/certs/. A DN resolving to /data/certs/CN=a passes, while
     * /data/other fails the prefix test and the root itself fails the length test. An IOException
     * counts as outside.
     */
    private static boolean isInsideCertPath(String dir) {
        try {
            String base = new File(CertPath.certpath).getCanonicalPath();
            String target = new File(dir).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Transport errors pass the connection's code and message straight to the caller, without
     * mapping.
     */
    @Override
    public void onError(int code, String message) {
        ErrorRes el = new ErrorRes(code, message);
        request.callback.onResult(el.toJSON());
    }
}
