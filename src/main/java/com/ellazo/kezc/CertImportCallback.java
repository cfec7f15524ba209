/*
 * Completes a relayed certificate import once the server replies. It derives a bundle password and
 * a PIN-based value, then decodes and opens the PKCS#12 bundle from the response. It re-encrypts
 * the bundle's key under the PIN value and writes the certificate and key into a folder named
 * after the subject DN. All inputs and the result callback come from the ImportCertCallback passed
 * in. Each failing step reports its own ErrorRes code and returns at once. On success it calls
 * sendConfirm with the raw bundle, stores 0 under accessRestrict and returns the save path and PIN
 * value.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.cert.util.CommonUtil;
import com.ellazo.kezc.cert.vo.CertPath;
import com.ellazo.kezc.connection.KICAConnectionCallback;
import com.ellazo.kezc.jsonobject.CertRelayRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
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

class CertImportCallback implements KICAConnectionCallback {

    /**
     * Source of certFile, pin, util, cert and callback. It is read only when a response or error
     * arrives.
     */
    final ImportCertCallback context;
    /**
     * First input when deriving both the bundle password and the PIN value.
     */
    final String relayId;

    public CertImportCallback(ImportCertCallback context, String relayId) {
        this.context = context;
        this.relayId = relayId;
    }


    @Override
    public void onResponse(String response) {

        String passwd = "";
        String pinSecuStr = "";

        // Both derived values are computed before the response is parsed, so a derivation failure
        // is reported even when the response itself is malformed.
        try {
            passwd = KicaUtil.getRelaySecuValue(relayId, context.certFile);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_CERTPWD_FAIL, KICAResult.MESSAGE_IMPORT_GET_CERTPWD_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        try {
            pinSecuStr = KicaUtil.getPINSecuValue(relayId, context.pin);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_CERTAUTHPWD_FAIL, KICAResult.MESSAGE_IMPORT_GET_CERTAUTHPWD_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }


        String li_result;
        String errorMsg;
        byte[] certBytes = null;
        try {
            // All three keys are required, and a missing one raises JSONException. resultCode and
            // errorMsg are only logged, so a reply carrying an error code still goes on to
            // decoding.
            final JSONObject jObject = new JSONObject(response);
            li_result = jObject.getString("resultCode");
            errorMsg = jObject.getString("errorMsg");
            String pkcs12byteStr = jObject.getString("pkcs12byte");
            certBytes = SGBase64.decode(pkcs12byteStr);
            KicaLog.d("resultCode - " + li_result + " errorMsg - " + errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_CERTJSON_FAIL, KICAResult.MESSAGE_IMPORT_GET_CERTJSON_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        // A null decode result is reported as a transfer failure before any PKCS#12 work starts.
        if (certBytes == null) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_TRANSFER_FAIL, KICAResult.MESSAGE_IMPORT_TRANSFER_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        SGPKCS12 pkcs12 = null;
        try {
            pkcs12 = new SGPKCS12();
        } catch (SGCryptoException e) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_ALGORITHM_FAIL, KICAResult.MESSAGE_IMPORT_ALGORITHM_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        // Any IOException while loading is reported as a password mismatch, whatever caused it.
        try {
            pkcs12.load(certBytes, passwd);

        } catch (IOException e) {

            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_PW_DISCORD, KICAResult.MESSAGE_IMPORT_PW_DISCORD);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        SGPrivateKey privateKey;
        byte[] ENC_PriKey = null;
        // Takes key entry 0 and opens it with the bundle password, then re-encrypts it with
        // pinSecuStr. ENC_PriKey is reused to hold the re-encrypted bytes, which are the ones
        // written to signPriN.
        try {
            ENC_PriKey = pkcs12.getPrivateKeyBytes(0, passwd);
            privateKey = SGKeyFactory.getInstance().generatePrivate(ENC_PriKey, passwd);
            ENC_PriKey = context.util.encryptKey(privateKey, pinSecuStr);
        } catch (SGCryptoException e) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_KEYENC_FAIL, KICAResult.MESSAGE_IMPORT_GET_KEYENC_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        SGCertificate certificate = null;

        try {
            // The certificate at index 0 is stored beside the key from index 0. Both exception
            // types map to the same error.
            certificate = pkcs12.getCertificate(0);
        } catch (SGCertificateException e) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_DRAWCERT_FAIL, KICAResult.MESSAGE_IMPORT_GET_DRAWCERT_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        } catch (SGPKCS12Exception e) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_DRAWCERT_FAIL, KICAResult.MESSAGE_IMPORT_GET_DRAWCERT_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        String dn_name = certificate.getSubjectDN();


        // The subject DN becomes one directory under CertPath.certpath. The trailing "/" lets the
        // file names below be appended directly.
        String savePath = CertPath.certpath + dn_name + "/";
        KicaLog.d("dn_name - " + dn_name + " savePath - " + savePath);

        // Checked before anything is removed or created, so a DN resolving outside the certificate
        // root leaves the disk untouched.
        if (!isWithinCertFolder(savePath)) {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_WRITECERT_FAIL, KICAResult.MESSAGE_IMPORT_GET_WRITECERT_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        // Runs only after the path check passes and before the new files are written. It therefore
        // never runs for a rejected path, but it does run even if the writes below fail.
        context.cert.removeSameCnCert(CommonUtil.getName(dn_name));

        // Creates the DN folder together with any missing parent folders.
        File tempFile = new File(savePath);
        if (!tempFile.exists())
            tempFile.mkdirs();

        try {
            SGFile.writeBytes(certificate.getEncoded(), savePath + "signCert");
            SGFile.writeBytes(ENC_PriKey, savePath + "signPriN");

            KicaLog.d("=== Save Certificate ===");
        } catch (IOException e) {
            e.printStackTrace();
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_GET_WRITECERT_FAIL, KICAResult.MESSAGE_IMPORT_GET_WRITECERT_FAIL);
            context.callback.onResult(errorRes.toJSON());
            return;
        }

        //인증서 수신 성공 전달
        context.cert.sendConfirm(certBytes);



        // The success result carries the folder path and pinSecuStr, the value the stored key was
        // encrypted with.
        CertRelayRes certRelayRes = new CertRelayRes();
        certRelayRes.setResultCode(KICAResult.CODE_SUCCESS);
        certRelayRes.setResultMsg(KICAResult.MESSAGE_SUCCESS);
        certRelayRes.setCertPath(savePath);
        certRelayRes.setAuthPassword(pinSecuStr);

        // commit writes the preference synchronously, so the reset is stored before the caller is
        // notified.
        KICACert.editor.putInt(KicaDefine.accessRestrict, 0);
        KICACert.editor.commit();
        context.callback.onResult(certRelayRes.toJSON());
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // The connection's errorCode is not passed on; only its message goes out, under the fixed
        // import-failure code.
        ErrorRes errorRes = new ErrorRes(KICAResult.CODE_IMPORT_CERT_FAIL, errorMsg);
        context.callback.onResult(errorRes.toJSON());
    }

    /**
     * Returns true only for a path strictly inside CertPath.certpath, after both are made
     * canonical. With root /data/certs the prefix is /data/certs/. Then /data/certs/CN=A/ passes,
     * /data/certs/../x resolves to /data/x and fails, and /data/certs2/y fails because of the
     * added separator. The length test rejects a target equal to the prefix, and any IOException
     * counts as outside.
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
