/*
 * Finishes a relayed certificate import from inputs passed straight to the constructor. It derives
 * a bundle password and a PIN-based value from relayId, decodes the base64 PKCS#12 bundle in the
 * reply, opens it, and re-encrypts its key with the PIN value through util. The certificate goes
 * to signCert and the encrypted key to signPriN, in a folder named after the subject DN under the
 * certificate root. Every failing step sends one ErrorRes and returns. After saving, it calls
 * sendConfirm, resets accessRestrict and sends a CertRelayRes with the path and PIN value.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.cert.util.CommonUtil;
import com.ellazo.kezc.cert.vo.CertPath;
import com.ellazo.kezc.connection.KICAConnectionCallback;
import com.ellazo.kezc.jsonobject.CertRelayRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
import com.ellazo.kezc.util.KicaUtil;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs12.SGPKCS12;
import com.sg.welleza.api.pkcs12.SGPKCS12Exception;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class CertImportHandler implements KICAConnectionCallback {

    final KICACert cert;
    /**
     * Combined with certPassword and with pinValue to derive the two values used below.
     */
    final String relayId;
    /**
     * Never used directly; only the value derived from it opens the bundle.
     */
    final String certPassword;
    final KICACertCallback callback;
    /**
     * Combined with relayId into pinSecuStr, which encrypts the stored key and is returned on
     * success.
     */
    final String pinValue;
    /**
     * Encrypts the extracted private key under pinSecuStr.
     */
    final KICACertUtil util;

    public CertImportHandler(final KICACert cert, final String relayId, final String certPassword, final KICACertCallback callback, final String pinValue, KICACertUtil util) {
        this.cert = cert;
        this.relayId = relayId;
        this.certPassword = certPassword;
        this.callback = callback;
        this.pinValue = pinValue;
        this.util = util;
    }


    @Override
    public void onResponse(String response) {

        String passwd = "";
        String pinSecuStr = "";

        // The password is derived first and the PIN value second. Each has its own error code, and
        // both are checked before the reply is read.
        try {
            passwd = KicaUtil.getRelaySecuValue(relayId, certPassword);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_CERTPWD_FAIL, KICAResult.MESSAGE_IMPORT_GET_CERTPWD_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }

        try {
            pinSecuStr = KicaUtil.getPINSecuValue(relayId, pinValue);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_CERTAUTHPWD_FAIL, KICAResult.MESSAGE_IMPORT_GET_CERTAUTHPWD_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }


        String li_result;
        String errorMsg;
        byte[] certBytes = null;
        try {
            // Missing resultCode, errorMsg or pkcs12byte keys all raise JSONException. The first
            // two are logged and not acted on.
            final JSONObject jObject = new JSONObject(response);
            li_result = jObject.getString("resultCode");
            errorMsg = jObject.getString("errorMsg");
            String pkcs12byteStr = jObject.getString("pkcs12byte");
            certBytes = SGBase64.decode(pkcs12byteStr);
            KicaLog.d("resultCode - " + li_result + " errorMsg - " + errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_CERTJSON_FAIL, KICAResult.MESSAGE_IMPORT_GET_CERTJSON_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }

        // A null decode result stops the import as a transfer failure.
        if (certBytes == null) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_TRANSFER_FAIL, KICAResult.MESSAGE_IMPORT_TRANSFER_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }

        SGPKCS12 pkcs12 = null;
        try {
            pkcs12 = new SGPKCS12();
        } catch (SGCryptoException e) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_ALGORITHM_FAIL, KICAResult.MESSAGE_IMPORT_ALGORITHM_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }

        // A load failure is always reported as the password-mismatch code.
        try {
            pkcs12.load(certBytes, passwd);

        } catch (IOException e) {

            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_PW_DISCORD, KICAResult.MESSAGE_IMPORT_PW_DISCORD);
            callback.onResult(errorRes.toJSON());
            return;
        }

        SGPrivateKey privateKey;
        byte[] ENC_PriKey = null;
        try {
            // The first key entry is opened with the bundle password and then replaced by its
            // re-encryption under pinSecuStr. Any SGCryptoException in the three steps gives the
            // key-encryption error.
            ENC_PriKey = pkcs12.getPrivateKeyBytes(0, passwd);
            privateKey = SGKeyFactory.getInstance().generatePrivate(ENC_PriKey, passwd);
            ENC_PriKey = util.encryptKey(privateKey, pinSecuStr);
        } catch (SGCryptoException e) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_KEYENC_FAIL, KICAResult.MESSAGE_IMPORT_GET_KEYENC_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }

        SGCertificate certificate = null;

        try {
            // Entry 0 is taken for the certificate, matching the key index above.
            certificate = pkcs12.getCertificate(0);
        } catch (SGCertificateException e) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_DRAWCERT_FAIL, KICAResult.MESSAGE_IMPORT_GET_DRAWCERT_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        } catch (SGPKCS12Exception e) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_DRAWCERT_FAIL, KICAResult.MESSAGE_IMPORT_GET_DRAWCERT_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }

        String dn_name = certificate.getSubjectDN();


        // The subject DN string becomes the folder name, so its characters decide where files
        // land. The check below guards that.
        String savePath = CertPath.certpath + dn_name + "/";
        KicaLog.d("dn_name - " + dn_name + " savePath - " + savePath);

        // Runs before removeSameCnCert and mkdirs, so a rejected DN changes nothing on disk.
        if (!isWithinCertFolder(savePath)) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_WRITECERT_FAIL, KICAResult.MESSAGE_IMPORT_GET_WRITECERT_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }

        // Called only once the path is accepted, and before the new files are written.
        cert.removeSameCnCert(CommonUtil.getName(dn_name));

        File tempFile = new File(savePath);
        if (!tempFile.exists())
            tempFile.mkdirs();

        try {
            // The certificate is written first and the encrypted key second. Either IOException
            // reports the write-failure code.
            SGFile.writeBytes(certificate.getEncoded(), savePath + "signCert");
            SGFile.writeBytes(ENC_PriKey, savePath + "signPriN");

            KicaLog.d("=== Save Certificate ===");
        } catch (IOException e) {
            e.printStackTrace();
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_WRITECERT_FAIL, KICAResult.MESSAGE_IMPORT_GET_WRITECERT_FAIL);
            callback.onResult(errorRes.toJSON());
            return;
        }

        //인증서 수신 성공 전달
        cert.sendConfirm(certBytes);



        // Returns the folder path and pinSecuStr to the caller.
        CertRelayRes certRelayRes = new CertRelayRes();
        certRelayRes.setResultCode(KICAResult.CODE_SUCCESS);
        certRelayRes.setResultMsg(KICAResult.MESSAGE_SUCCESS);
        certRelayRes.setCertPath(savePath);
        certRelayRes.setAuthPassword(pinSecuStr);

        // Stores 0 under accessRestrict with a synchronous commit before the result is delivered.
        KICACert.editor.putInt(KicaDefine.accessRestrict, 0);
        KICACert.editor.commit();
        callback.onResult(certRelayRes.toJSON());
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // The connection's errorCode is replaced by the fixed import-failure code, and its message
        // is kept.
        ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_CERT_FAIL, errorMsg);
        callback.onResult(errorRes.toJSON());
    }

    /**
     * Canonicalises the root and the target, then requires the target to begin with root plus a
     * separator and to be longer than that prefix. A root of /a/certs accepts /a/certs/CN=X and
     * rejects /a/certs/../b and /a/certs2/c. An IOException gives false.
     */
    private static boolean isWithinCertFolder(String path) {
        try {
            String base = new File(CertPath.certpath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

}
