/*
 * Manages on-device certificates for an Android activity: issuing them by server request or CMP,
 * checking PIN, pattern or biometric access, adding and removing those methods, signing and
 * verifying, relay import and export, and reading certificate details. Each certificate directory
 * under getCertpath holds signCert plus one encrypted key file per method: signPriN, signPriP and
 * signPriB. Callback methods reply with JSON through KICACertCallback; signing methods return
 * bytes and throw exceptions whose message is "code:message". Preferences, organization and the
 * certificate path are statics that every constructor overwrites, and the accessRestrict
 * preference gates doFullSign, doBriefSign, registerBiometric and
 * registerPatternExternalKeypadData.
 */
package com.ellazo.kezc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.google.gson.Gson;
import com.ellazo.kezc.cert.CertList;
import com.ellazo.kezc.cert.util.CMPUtil;
import com.ellazo.kezc.cert.util.CertSet;
import com.ellazo.kezc.cert.util.CertinfoList;
import com.ellazo.kezc.cert.util.CommonUtil;
import com.ellazo.kezc.cert.vo.CertPath;
import com.ellazo.kezc.cmp.util.CMPProcess;
import com.ellazo.kezc.connection.ConnectProperties;
import com.ellazo.kezc.connection.KICAConnection;
import com.ellazo.kezc.jsonobject.AuthRes;
import com.ellazo.kezc.jsonobject.CertInfoRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.jsonobject.RegisterRes;
import com.ellazo.kezc.sign.common.util.FileUtil;
import com.ellazo.kezc.sign.service.KICASIGN;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
import com.ellazo.kezc.util.KicaUtil;
import com.ellazo.kezc.util.ucpid.UCPIDRequestInfo;
import com.ellazo.kezc.util.ucpid.UserAgreeInfo;
import com.ellazo.ucpid.asn1.PersonInfoReq;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGKeyPairGenerator;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs7.SGSignedDataGenerator;
import com.sg.welleza.api.util.Hex;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.x509.SubjectPublicKeyInfo;
import zenvetia.core.provider.rsa.RSAPublicKey;

public class KICACert {

    /**
     * Set only by the Context constructor; being static, a later instance replaces it for all
     * instances.
     */
    private static Context mContext;
    /**
     * Activity on which every KICASIGN screen and the CertList dialog are shown; both constructors
     * set it.
     */
    Activity mActivity;

	/**
	 * Static preference store named after the package; each constructor replaces it, so all
	 * instances share the last one. It holds the PIN and pattern failure counters and the
	 * accessRestrict flag.
	 */
	static SharedPreferences sharedPreferences;
	/**
	 * Editor for sharedPreferences; every writer in this class calls commit, so values are stored
	 * synchronously before the method goes on.
	 */
	static SharedPreferences.Editor editor;
    /**
     * Static flag written by setAllowAccount and shared by every instance.
     */
    static boolean allowAccount = false;
    /**
     * Static flag written by setBioFailMark and shared by every instance.
     */
    static boolean bioFailMark = false;

    /**
     * Directory name inserted into the certificate path and passed to CertList; it must be set
     * before getCertpath runs, because getCertpath reads it.
     */
    private static String organization;
    private static String relayCertUrl;
    /**
     * Static, so setIssueCertUrl on one instance changes getIssueCertUrl for all; the issue
     * request itself goes to ConnectProperties.getURL_IssueRequest, and this value appears only in
     * a log line.
     */
    static String issueCertUrl;
    /**
     * Encrypted keypad data from the latest external-keypad issue call;
     * issueKCertWithPinExternalKeypadData hands it to UserInfo as the password.
     */
    String pwData = "";

    /**
     * Passed to every KICASIGN.issueCert call; it keeps its last value between calls, so the call
     * methods read whatever was set most recently.
     */
    boolean issuePage = false;

    /**
     * Static key pair generated by issueKCertWithPinExternalKeypadData; each call replaces it.
     */
    private static SGKeyPair kezcKeyPair;
    /**
     * CMP connection built from the CA address of the latest issueKCertWithPinExternalKeypadData
     * call.
     */
    private CMPConnection cmpConnection = null;

	public static void setBioFailMark(boolean flag){ bioFailMark = flag; }

	public static void setAllowAccount(boolean flag)
	{
		allowAccount = flag;
	}


	/**
	 * Clears the accessRestrict flag and the PIN failure counter together after a successful PIN
	 * check, which re-enables the gated signing and registration methods.
	 */
	final void pinFailCountReset(){
		editor.putInt(KicaDefine.accessRestrict, 0);
		editor.putInt(String.valueOf(KicaDefine.TYPE_PIN), 0);
		editor.commit();
		KicaLog.d("====== pinFailCountReset ======");
	}

	/**
	 * Pattern counterpart of pinFailCountReset: a successful pattern check also clears
	 * accessRestrict.
	 */
	final void patternFailCountReset(){
		editor.putInt(KicaDefine.accessRestrict, 0);
		editor.putInt(String.valueOf(KicaDefine.TYPE_PATTERN), 0);
		editor.commit();
		KicaLog.d("====== patternFailCountReset ======");
	}

    public static String getIssueCertUrl() {
        return issueCertUrl;
    }

    public void setIssueCertUrl(String strUrl) {
        issueCertUrl = strUrl;
    }

    public static String getRelayCertUrl() {
        return relayCertUrl;
    }

    public void setRelayCertUrl(String strUrl) {
        relayCertUrl = strUrl;
    }

	/**
	 * Uses a fixed default organization string and stores the derived path in the static
	 * CertPath.certpath.
	 */
	public KICACert(Activity activity){
        KicaLog.d("PackageName " + activity.getApplication().getPackageName());
        organization = "KICA";
        // Order matters: getCertpath reads the static organization assigned on the line above, so
        // swapping them would build the path from the previous value.
        CertPath.certpath = getCertpath(activity);
        mActivity = activity;
        sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public KICACert(Context context, String org) {
        KicaLog.d("PackageName "+ context.getPackageName());
        organization = org;
        // The Context must be an Activity; both casts throw ClassCastException otherwise.
        CertPath.certpath = getCertpath((Activity) context);
        mContext = context;
        mActivity = (Activity) context;
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Above Android 10 (API 29) the path lies in app-private storage, the parent of the files
     * directory; on 10 and below it is on shared external storage. For organization "ORG" on API
     * 30 this gives <files dir parent>/PRIV/ORG/. The trailing slash is required because callers
     * append file names such as signCert directly.
     */
    public String getCertpath(Activity activity){
        String certpath;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) certpath = activity.getFilesDir().getParent()+"/PRIV/"+organization+"/";
        else certpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PRIV/"+organization+"/";
        KicaLog.d("OS VERSION : " + Build.VERSION.SDK_INT);
        KicaLog.d("certpath : " + certpath);
        return certpath;
    }

    /**
     * Delegates after a cast, so the Context must be an Activity.
     */
    public String getCertpath(Context context){ return getCertpath((Activity)context); }

    /**
     * Sets issuePage before opening the PIN screen; PinIssueCallback receives the PIN result
     * together with refNo, authCd, device id and certTxId.
     */
    public void issueCertWithPin(Context context, HashMap<String, String> params, final KICACertCallback callback)
	{
		KicaLog.d("issueCertWithPin");
		String refNo = params.get(KicaDefine.KEY_REFNUMBER);
		String authCd = params.get(KicaDefine.KEY_AUTHCODE);
		String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
		String strCertTxId = params.get(KicaDefine.KEY_CERTTXID);
		KicaLog.d("refNo - "+refNo+" authCd - "+authCd+" deviceId - "+strDeviceId+" certTxId - "+strCertTxId);
		final KICACertUtil util = new KICACertUtil();
        setIssuePage(true);

		//call pincode ui
		callPin(strDeviceId, new PinIssueCallback(this, refNo, strDeviceId, authCd, strCertTxId, callback, util));
	}

    /**
     * Issues through the server with a PIN already typed on an external keypad. In
     * KEYPAD_SAFE_MODE_RAON mode the data is decoded with the random key first; in any other mode
     * it is used as is. KEY_SAFEMODE must be present, or equals throws NullPointerException. refNo
     * and device id are required, while authCd and certTxId may be null.
     */
    public void issueCertWithPinExternalKeypadData(Context context, HashMap<String, String> params, final KICACertCallback callback)
    {
        KicaLog.d("issueCertWithPinExternalKeypadData");
        String strRefNo = params.get(KicaDefine.KEY_REFNUMBER);
        String strAuthCode = params.get(KicaDefine.KEY_AUTHCODE);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        String strCertTxId = params.get(KicaDefine.KEY_CERTTXID);
        pwData = params.get(KicaDefine.KEY_CERT_ENC_DATA);
        // A one-element array, so the decoded PIN can be filled in here and handed to
        // IssueResponseCallback2.
        String[] decData = {null};

        if(params.get(KicaDefine.KEY_SAFEMODE).equals(KicaDefine.KEYPAD_SAFE_MODE_RAON)){
            try{
                decData[0] = decodeRaon(params.get(KicaDefine.KEY_RANDOMKEY), pwData);
                KicaLog.d("decode : " + decData);
            }catch (Exception e){
                KicaLog.e(e.getMessage());
                callback.onResult(new ErrorRes(KICAResult.CODE_EXT_KEYPAD_FAIL, KICAResult.MESSAGE_EXT_KEYPAD_FAIL).toJSON());
                return;
            }
        } else{
            decData[0] = pwData;
        }
        KicaLog.d("refNo - "+strRefNo+" authCd - "+strAuthCode+" deviceId - "+strDeviceId+" certTxId - "+strCertTxId);
        final KICACertUtil util = new KICACertUtil();

        if(strRefNo != null && strDeviceId != null){
            HashMap<String, String> strPAram = new HashMap<>();
            strPAram.put("refNo", strRefNo);
            strPAram.put("authCd", strAuthCode);
            strPAram.put("certTxId", strCertTxId);
            // The JSON body holds refNo, authCd and certTxId; the device id and the PIN stay local
            // and go to the callback instead.
            Gson gson = new Gson();
            String msg = gson.toJson(strPAram);
            KicaLog.d("issue req msg : " + msg);
            KicaLog.d("issue Server URL : " + issueCertUrl);
            KicaLog.d("URL_IssueRequest : "+ ConnectProperties.getURL_IssueRequest());
            try {
                // Only exceptions thrown while sending are caught here; the server reply is
                // handled by IssueResponseCallback2.
                KICAConnection.send(ConnectProperties.getURL_IssueRequest(), "", msg,
                        new IssueResponseCallback2(this, strRefNo, strAuthCode, strDeviceId, callback, decData, util));
            }catch (Exception e){
                e.printStackTrace();
                callback.onResult(new ErrorRes(KICAResult.CODE_NETWORK_ERROR, e.getMessage()).toJSON());
            }
        }else{
            callback.onResult(new ErrorRes(KICAResult.CODE_ISSUE_INVALID_PARAMETER, KICAResult.MESSAGE_ISSUE_INVALID_PARAMETER).toJSON());
        }
    }

    /**
     * Issues through CMP directly to a CA instead of the issue server. Unlike the method above,
     * authCode is required too, and CA_IP and CA_PORT must be present: a missing or non-numeric
     * port makes parseInt throw NumberFormatException, which is not caught here.
     */
    public void issueKCertWithPinExternalKeypadData(Context context, HashMap<String, String> params, final KICACertCallback callback)
    {
        KicaLog.d("issueKCertWithPinExternalKeypadData");
        String strRefNo = params.get(KicaDefine.KEY_REFNUMBER);
        String strAuthCode = params.get(KicaDefine.KEY_AUTHCODE);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        pwData = params.get(KicaDefine.KEY_CERT_ENC_DATA);
        String[] decData = {null};
        String safeMode = params.get(KicaDefine.KEY_SAFEMODE);
        String caIp = params.get(KicaDefine.CA_IP);
        String caPort = params.get(KicaDefine.CA_PORT);

        if(safeMode.equals(KicaDefine.KEYPAD_SAFE_MODE_RAON)){
            try{
                decData[0] = decodeRaon(params.get(KicaDefine.KEY_RANDOMKEY), pwData);
                KicaLog.d("decode : " + decData);
            }catch (Exception e){
                KicaLog.e(e.getMessage());
                callback.onResult(new ErrorRes(KICAResult.CODE_EXT_KEYPAD_FAIL, KICAResult.MESSAGE_EXT_KEYPAD_FAIL).toJSON());
                return;
            }
        } else{
            decData[0] = pwData;
        }
        KicaLog.d("refNo - "+strRefNo+" authCd - "+strAuthCode+" deviceId - "+strDeviceId);
        final KICACertUtil util = new KICACertUtil();

        if(strRefNo != null && strAuthCode != null && strDeviceId != null){
            // This map is serialized only for the log line; the CMP request takes the same values
            // through UserInfo.
            HashMap<String, String> strPAram = new HashMap<>();
            strPAram.put("refNo", strRefNo);
            strPAram.put("authCd", strAuthCode);
            KicaLog.d("issue req msg : " + new Gson().toJson(strPAram));
            KicaLog.d("caIp : " + caIp + "caPort : " + caPort);
            cmpConnection = new CMPConnection(caIp, Integer.parseInt(caPort));

            UserInfo info = new UserInfo(); // 사용자 정보
            info.setAuthCode(strAuthCode); // 인증번호
            info.setReferNumber(strRefNo); // 참조번호
            // The identity number is sent as an empty string.
            info.setIdn("");

            // A fresh 2048-bit key pair per call, stored in the static kezcKeyPair; on a null
            // result the error is reported and no CMP request is made.
            kezcKeyPair = SGKeyPairGenerator.getInstance(0).initialize(0, 2048, null).generateKeyPair();
            if (kezcKeyPair == null) {
                callback.onResult(new ErrorRes(KICAResult.CODE_ISSUE_GENKEY_FAIL, KICAResult.MESSAGE_ISSUE_GENKEY_FAIL).toJSON());
                return;
            }
            info.setSignKeyPair(kezcKeyPair);
            // The password is pwData as received, not the decoded value; decData goes to
            // CmpIssueCallback separately.
            info.setPassword(pwData);

            // CMPProcess runs the request with this UserInfo and connection and reports to
            // CmpIssueCallback.
            new CMPProcess(null, info, cmpConnection, new CmpIssueCallback(this, decData, strDeviceId, util, callback)).execute(new String[0]);
        }else{
            callback.onResult(new ErrorRes(KICAResult.CODE_ISSUE_INVALID_PARAMETER, KICAResult.MESSAGE_ISSUE_INVALID_PARAMETER).toJSON());
        }
    }

    //외부키패드 (RAON) 복호화
    private String decodeRaon(String randKey, String pwdData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Derives a 128-bit key from randKey with PBKDF2-HMAC-SHA1 (2048 iterations) and this
        // fixed salt, then decrypts the hex ciphertext with SEED in CBC mode without padding. The
        // ciphertext must be a whole number of 16-byte blocks, 32 hex characters each, or doFinal
        // throws IllegalBlockSizeException; every failure reaches callers as an exception, which
        // they report as CODE_EXT_KEYPAD_FAIL.
        byte[] salt = "RAON_SALT_PLACEHOLDER".getBytes();
        String key = randKey;
        // The provider object goes straight to Cipher.getInstance, so nothing is registered
        // globally.
        BouncyCastleProvider bcProvider = new BouncyCastleProvider();

        //KEK 생성 pbkdf2 사용
        byte[] k = genPbkdf2Key(key.toCharArray(), salt, 2048, 128);

        //SEED 복호화
        SecretKeySpec seedKey = new SecretKeySpec(k, "SEED");
        // Fixed 16-byte IV, one SEED block; the encrypting side must use the same IV.
        byte[] initVec = new byte[]{0x4D, 0x6F, 0x62, 0x69, 0x6C, 0x65, 0x54, 0x72, 0x61, 0x6E, 0x73, 0x4B, 0x65, 0x79, 0x31, 0x30};
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initVec);

        Cipher cipher = Cipher.getInstance("SEED/CBC/NoPadding", bcProvider);
        cipher.init(Cipher.DECRYPT_MODE, seedKey, ivParameterSpec);
        // toByteArray turns the hex text into bytes; a null pwdData or randKey throws before
        // decryption and reaches the caller's catch.
        byte[] seedDecByte = cipher.doFinal(toByteArray(pwdData));

        // Removes each NUL and the characters after it up to a line break, stripping zero padding:
        // a block holding "1234" and twelve NULs becomes "1234". The bytes are decoded with the
        // platform default charset.
        String result = new String(seedDecByte).replaceAll("\0.*", "");

        return result;
    }
    /**
     * keySize is in bits, so 128 yields a 16-byte key.
     */
    private byte[] genPbkdf2Key(char[] key, byte[] salt, int iterationCnt, int keySize) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec keySpec = new PBEKeySpec(key, salt, iterationCnt, keySize);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return factory.generateSecret(keySpec).getEncoded();
    }
    /**
     * Reads two hex digits per byte, high nibble first: "0aFF" becomes {0x0A, (byte)0xFF}. An odd
     * length makes charAt throw StringIndexOutOfBoundsException on the last pair, and a non-hex
     * character gives Character.digit -1, which is folded into the byte without any error.
     */
    private byte[] toByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Shows the CertList dialog on the stored activity with the static organization.
     */
    public void selectCertList(Context context, KICACertCallback callback){
        CertList certList = new CertList(mActivity, organization, callback);
        certList.show();
    }

    public String getCertPath()
    {
        return "";
    }

    /**
     * Opens the screen for the requested method and lets its callback check the key. An authType
     * other than the PIN, pattern or biometric value returns without ever calling the callback,
     * and a null authType throws NullPointerException.
     */
    public void doAuth(final Context context, HashMap<String, String> params, final KICACertCallback callback)
    {
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
		final String authType = params.get(KicaDefine.KEY_AUTHTYPE);
		KicaLog.d("doAuth certPath - "+certPath+" deviceId - "+strDeviceId+" authType - "+authType);
		final KICACertUtil util = new KICACertUtil();

		if(authType.equals(String.valueOf(KicaDefine.TYPE_PIN))){
            callPin(strDeviceId, new AuthResultCallback(this, certPath, util, callback));
		}else if(authType.equals(String.valueOf(KicaDefine.TYPE_PATTERN))){
            callPattern(strDeviceId, new PatternAuthCallback(this, certPath, util, callback));
		}else if(authType.equals(String.valueOf(KicaDefine.TYPE_BIO))){
            callBio(strDeviceId, new BioAuthCallback(this, callback, certPath, util));
		}
	}

    /**
     * Checks a PIN or pattern that arrives already entered, by trying to decrypt the matching key
     * file with the value derived from it and the device id. On success the reply carries that
     * derived value as authPassword, the value generatePrivate needs as KEY_AUTHPASS in the
     * signing methods, plus the Base64 raw public key. Each wrong attempt goes through
     * authFailCount, and the fifth in a row yields the COUNT_FAIL code. The biometric type opens
     * the biometric screen instead.
     */
    public void doAuthExternalKeypadData(final Context context, HashMap<String, String> params, final KICACertCallback callback)
    {
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        final String authType = params.get(KicaDefine.KEY_AUTHTYPE);
        String authPassword = params.get(KicaDefine.KEY_CERT_ENC_DATA);
        String safeMode = params.get(KicaDefine.KEY_SAFEMODE);

        // KEY_SAFEMODE must be present. In KEYPAD_SAFE_MODE_RAON mode a null entry already fails
        // inside decodeRaon with CODE_EXT_KEYPAD_FAIL, so the cancel branches below are reached
        // only in other modes.
        if(safeMode.equals(KicaDefine.KEYPAD_SAFE_MODE_RAON)){
            try{
                authPassword = decodeRaon(params.get(KicaDefine.KEY_RANDOMKEY), authPassword);
            }catch (Exception e){
                KicaLog.e(e.getMessage());
                callback.onResult(new ErrorRes(KICAResult.CODE_EXT_KEYPAD_FAIL, KICAResult.MESSAGE_EXT_KEYPAD_FAIL).toJSON());
                return;
            }
        }
        KicaLog.d("doAuth certPath - "+certPath+" deviceId - "+strDeviceId+" authType - "+authType);
        final KICACertUtil util = new KICACertUtil();

        if(authType.equals(String.valueOf(KicaDefine.TYPE_PIN))){
            if (authPassword != null) {
                String keyFilePath = certPath + "signPriN";
                String certFilePath = certPath + "signCert";
                if(!FileUtil.isFileExist(keyFilePath)){
                    callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_NONE_CERT_LIST, KICAResult.MESSAGE_AUTH_NONE_CERT_LIST).toJSON());
                    return;
                }
                byte[] keyByte = null;
                try {
                    keyByte = SGFile.readBytes(keyFilePath);
                    // getB64RawPubKey returns null on any failure, and the reply then carries a
                    // null public key.
                    String b64RawPubKey = getB64RawPubKey(certFilePath);
                    // The key file is encrypted under this derived value, not the typed PIN
                    // itself.
                    String password = KicaUtil.getPINSecuValue(authPassword, strDeviceId);
                    if(util.decryptKey(keyByte, password) != null) {
                        // A match clears both the PIN counter and accessRestrict before the reply
                        // is sent.
                        pinFailCountReset();
                        AuthRes res = new AuthRes();
                        res.setResultCode(KICAResult.CODE_SUCCESS);
                        res.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                        res.setAuthType(String.valueOf(KicaDefine.TYPE_PIN));
                        res.setCertPath(certPath);
                        res.setAuthPassword(password);
                        res.setPublicKey(b64RawPubKey);
                        callback.onResult(res.toJSON());
                    }else{
                        // -1 when the counter has never been written; authFailCount treats that as
                        // 0.
                        int failCount = sharedPreferences.getInt(String.valueOf(KicaDefine.TYPE_PIN), -1);
                        boolean countOver = authFailCount(failCount, KicaDefine.TYPE_PIN);
                        callback.onResult((countOver ? new ErrorRes(KICAResult.CODE_AUTH_PIN_COUNT_FAIL, KICAResult.MESSAGE_AUTH_PIN_COUNT_FAIL) : new ErrorRes(KICAResult.CODE_AUTH_PIN_FAIL, KICAResult.MESSAGE_AUTH_PIN_FAIL)).toJSON());
                    }
                } catch (IOException e1){
                    e1.printStackTrace();
                    KicaLog.e(e1.getMessage());
                    callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_PIN_UNKOWN, KICAResult.MESSAGE_AUTH_PIN_UNKOWN).toJSON());
                } catch (SGCryptoException e) {
                    e.printStackTrace();
                    KicaLog.e(e.getMessage());
                    callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_PIN_UNKOWN, KICAResult.MESSAGE_AUTH_PIN_UNKOWN).toJSON());
                }
            }else{
                callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_PIN_CANCEL, KICAResult.MESSAGE_AUTH_PIN_CANCEL).toJSON());
                return;
            }
        }else if(authType.equals(String.valueOf(KicaDefine.TYPE_PATTERN))){
            if (authPassword != null) {
                String keyFilePath = certPath + "signPriP";
                String certFilePath = certPath + "signCert";
                if(!FileUtil.isFileExist(keyFilePath)){
                    callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_NONE_CERT_LIST, KICAResult.MESSAGE_AUTH_NONE_CERT_LIST).toJSON());
                    return;
                }
                byte[] keyByte = null;
                try {
                    keyByte = SGFile.readBytes(keyFilePath);
                    String b64RawPubKey = getB64RawPubKey(certFilePath);
                    String pattern;
                    // Done after decoding and before deriving, because
                    // registerPatternExternalKeypadData derives from the mapped form too, and the
                    // values must match for signPriP to decrypt.
                    if(safeMode.equals(KicaDefine.KEYPAD_SAFE_MODE_RAON)){
                        //패턴 외부 키패드 raon은 조합값으로 처리
                        authPassword = raonPtnReplace(authPassword);
                    }
                    pattern = KicaUtil.getPTSecuValue(authPassword, strDeviceId);
                    if(util.decryptKey(keyByte, pattern) != null) {
                        patternFailCountReset();
                        AuthRes res = new AuthRes();
                        res.setResultCode(KICAResult.CODE_SUCCESS);
                        res.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                        res.setAuthType(String.valueOf(KicaDefine.TYPE_PATTERN));
                        res.setCertPath(certPath);
                        res.setAuthPassword(pattern);
                        res.setPublicKey(b64RawPubKey);
                        callback.onResult(res.toJSON());
                    }else{
                        int failCount = sharedPreferences.getInt(String.valueOf(KicaDefine.TYPE_PATTERN), -1);
                        boolean countOver = authFailCount(failCount, KicaDefine.TYPE_PATTERN);
                        callback.onResult((countOver ? new ErrorRes(KICAResult.CODE_AUTH_PTN_COUNT_FAIL, KICAResult.MESSAGE_AUTH_PATTERN_COUNT_FAIL) : new ErrorRes(KICAResult.CODE_AUTH_PTN_FAIL, KICAResult.MESSAGE_AUTH_PTN_FAIL)).toJSON());
                    }
                } catch (IOException e1){
                    e1.printStackTrace();
                    KicaLog.e(e1.getMessage());
                    callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_PTN_UNKOWN, KICAResult.MESSAGE_AUTH_PTN_UNKOWN).toJSON());
                } catch (SGCryptoException e) {
                    e.printStackTrace();
                    KicaLog.e(e.getMessage());
                    callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_PTN_UNKOWN, KICAResult.MESSAGE_AUTH_PTN_UNKOWN).toJSON());
                }
            }else{
                callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_PATTERN_CANCEL, KICAResult.MESSAGE_AUTH_PATTERN_CANCEL).toJSON());
                return;
            }
        }else if(authType.equals(String.valueOf(KicaDefine.TYPE_BIO))){
            // Biometric input is handled entirely by BioAuthFallbackCallback; nothing is decrypted
            // here.
            callBio(strDeviceId, new BioAuthFallbackCallback(this, callback, certPath, util));
        }
    }

    /**
     * Replaces each pattern digit by the two-character pair from patternReplace, so "048" becomes
     * "001122". Any character outside 0-8 makes the whole result null, and an empty input returns
     * the empty string.
     */
    private String raonPtnReplace(String ptnEnc){
        String ret = "";
        char[] ptn = ptnEnc.toCharArray();
        for(char c : ptn){
            String result = patternReplace(c);
            if(result == null) {
                ret = null;
                break;
            }
            ret+=result;
        }
        return ret;
    }
    /**
     * Maps a digit d from 0 to 8 to (d mod 3) followed by (d div 3), for example 5 to "21" and 7
     * to "12"; any other character yields null.
     */
    private String patternReplace(char pattern){
        String ret = null;
        switch(pattern){
            case '0':
                ret = "00";
                break;
            case '1':
                ret = "10";
                break;
            case '2':
                ret = "20";
                break;
            case '3':
                ret = "01";
                break;
            case '4':
                ret = "11";
                break;
            case '5':
                ret = "21";
                break;
            case '6':
                ret = "02";
                break;
            case '7':
                ret = "12";
                break;
            case '8':
                ret = "22";
                break;
            default:
        }
        return ret;
    }

	/**
	 * Adds one failure to the stored count and reports whether the limit of five was reached. A
	 * stored -1 becomes 1 and returns false; a stored 4 becomes 5, is written back as 0 and
	 * returns true, so the next streak starts from zero. Only the PIN and pattern counters are
	 * stored, but every call sets accessRestrict to 1, which blocks the gated methods until a
	 * counter reset.
	 */
	final boolean authFailCount(int failCount, int authType){
		if(failCount < 0) failCount = 0;
		failCount++;
		boolean countOver = false;
		if(failCount >= 5){
			failCount = 0;
			countOver = true;
		}
        if(authType == KicaDefine.TYPE_PIN){
            editor.putInt(String.valueOf(KicaDefine.TYPE_PIN), failCount);
        }else if(authType == KicaDefine.TYPE_PATTERN){
            editor.putInt(String.valueOf(KicaDefine.TYPE_PATTERN), failCount);
        }
		editor.putInt(KicaDefine.accessRestrict, 1);
		editor.commit();
		return countOver;
	}
    /**
     * Adds pattern access to a certificate: signPriN is decrypted with authPass, the derived PIN
     * value from an earlier successful check, and the same private key is re-encrypted into
     * signPriP under the value derived from the pattern and device id. It refuses while
     * accessRestrict is not 0, and a missing flag counts as 1, so a successful PIN or pattern
     * check must come first.
     */
    public void registerPatternExternalKeypadData(Context context, HashMap<String, String> params, final KICACertCallback callback){
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        String authPass = params.get(KicaDefine.KEY_AUTHPASS);
        String pattern = params.get(KicaDefine.KEY_CERT_ENC_DATA);
        String safeMode = params.get(KicaDefine.KEY_SAFEMODE);//외부키패드 값
        KicaLog.d("====== get sharedPreferences  accessRestrict registerPatternExternalKeypadData ======");
        if(sharedPreferences.getInt(KicaDefine.accessRestrict, 1) != 0){
            callback.onResult(new ErrorRes(KICAResult.CODE_REG_PTN_ACCESS_RESTRICT, KICAResult.MESSAGE_REG_PTN_ACCESS_RESTRICT).toJSON());
            return;
        }

        if(safeMode.equals(KicaDefine.KEYPAD_SAFE_MODE_RAON)){
            try{
                pattern = decodeRaon(params.get(KicaDefine.KEY_RANDOMKEY), pattern);
            }catch (Exception e){
                KicaLog.e(e.getMessage());
                callback.onResult(new ErrorRes(KICAResult.CODE_EXT_KEYPAD_FAIL, KICAResult.MESSAGE_EXT_KEYPAD_FAIL).toJSON());
                return;
            }
        }

        KicaLog.d("certPath - "+certPath+" deviceId - "+strDeviceId);
        final KICACertUtil util = new KICACertUtil();
        // In KEYPAD_SAFE_MODE_RAON mode a null pattern has already failed in decodeRaon, so this
        // cancel branch serves the other modes.
        if (pattern != null) {
            try {
                String keyFilePath = certPath + "signPriN";
                byte[] byteKey;
                try {
                    byteKey = SGFile.readBytes(keyFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onResult(new ErrorRes(KICAResult.CODE_REG_READKEY_PTFAIL, KICAResult.MESSAGE_REG_READKEY_PTFAIL).toJSON());
                    return;
                }
                SGPrivateKey pinPriKey;
                try {
                    // Any SGCryptoException while opening the PIN key is reported as
                    // CODE_REG_PTN_FAIL.
                    pinPriKey = SGKeyFactory.getInstance().generatePrivate(byteKey, authPass);
                } catch (SGCryptoException e) {
                    e.printStackTrace();
                    callback.onResult(new ErrorRes(KICAResult.CODE_REG_PTN_FAIL, KICAResult.MESSAGE_REG_PTN_FAIL).toJSON());
                    return;
                }
                if(safeMode.equals(KicaDefine.KEYPAD_SAFE_MODE_RAON)){
                    //패턴 외부 키패드 raon은 조합값으로 처리
                    pattern = raonPtnReplace(pattern);
                }
                String strPattern = KicaUtil.getPTSecuValue(pattern, strDeviceId);
                // A null from encryptKey means encryption failed, and signPriP is then not
                // written.
                byte[] encKey = util.encryptKey(pinPriKey, strPattern);
                if (encKey == null) {
                    callback.onResult(new ErrorRes(KICAResult.CODE_REG_PTENC_FAIL, KICAResult.MESSAGE_REG_PTENC_FAIL).toJSON());
                } else {
                    KicaLog.d("암호화한 개인키 : " + SGBase64.encode(encKey));
                    // The pattern key sits beside signPriN in the same certificate directory,
                    // where checkRegisteredAuthType and the signing methods look for it.
                    SGFile.writeBytes(encKey, certPath + "signPriP");
                    AuthRes res = new AuthRes();
                    res.setResultCode(KICAResult.CODE_SUCCESS);
                    res.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                    res.setAuthType(String.valueOf(KicaDefine.TYPE_PATTERN));
                    res.setCertPath(certPath);
                    res.setAuthPassword(strPattern);
                    callback.onResult(res.toJSON());
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onResult(new ErrorRes(KICAResult.CODE_REG_PTN_UNKOWN, KICAResult.MESSAGE_REG_PTN_UNKOWN).toJSON());
            }
        } else {
            callback.onResult(new ErrorRes(KICAResult.CODE_REG_PTN_CANCEL, KICAResult.MESSAGE_REG_PTN_CANCEL).toJSON());
        }
    }

	/**
	 * Screen-based counterpart: sets issuePage and lets PatternRegisterCallback handle the drawn
	 * pattern with authPass and certPath; no accessRestrict check happens before the screen opens.
	 */
	public void registerPattern(Context context, HashMap<String, String> params, final KICACertCallback callback){
		String certPath = params.get(KicaDefine.KEY_CERTPATH);
		String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
		final String authPass = params.get(KicaDefine.KEY_AUTHPASS);
		KicaLog.d("certPath - "+certPath+" deviceId - "+strDeviceId);
		final KICACertUtil util = new KICACertUtil();

        setIssuePage(true);
		callPattern(strDeviceId, new PatternRegisterCallback(this, certPath, callback, authPass, util));
    }

    /**
     * Checks accessRestrict first, like the keypad pattern registration, then opens the biometric
     * screen; BioRegisterCallback receives authPass and certPath.
     */
    public void registerBiometric(Context context, HashMap<String, String> params, final KICACertCallback callback){
		String certPath = params.get(KicaDefine.KEY_CERTPATH);
		String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
		String authPass = params.get(KicaDefine.KEY_AUTHPASS);
		KicaLog.d("certPath - "+certPath+" deviceId - "+strDeviceId);
		KicaLog.d("====== get sharedPreferences  accessRestrict registerBiometric ======");
		if(sharedPreferences.getInt(KicaDefine.accessRestrict, 1) != 0){
			callback.onResult(new ErrorRes(KICAResult.CODE_REG_BIO_ACCESS_RESTRICT, KICAResult.MESSAGE_REG_BIO_ACCESS_RESTRICT).toJSON());
			return;
		}
		final KICACertUtil util = new KICACertUtil();
		callBio(strDeviceId, new BioRegisterCallback(this, callback, certPath, authPass, util));
    }

    /*
     * 등록된 간편인증(패턴, 생체) 해지: 그 수단으로 암호화해 둔 개인키를 지운다. PIN 키는 인증서와 함께 남는다.
     */
    public void deregisterAuth(Context context, HashMap<String, String> params, final KICACertCallback callback){
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String authType = params.get(KicaDefine.KEY_AUTHTYPE);
        KicaLog.d("deregisterAuth certPath - "+certPath+" authType - "+authType);
        String keyFilePath = null;
        // A PIN type or any unknown type leaves keyFilePath null, so signPriN cannot be removed
        // through this method.
        if(String.valueOf(KicaDefine.TYPE_PATTERN).equals(authType)) keyFilePath = certPath + "signPriP";
        else if(String.valueOf(KicaDefine.TYPE_BIO).equals(authType)) keyFilePath = certPath + "signPriB";

        // The checks short-circuit in order: no path, no file or a failed delete each report
        // CODE_CHECK_AUTH_FAIL, so deregistering a method that is not registered is an error
        // rather than a no-op.
        if(keyFilePath == null || !FileUtil.isFileExist(keyFilePath) || !new File(keyFilePath).delete()){
            callback.onResult(new ErrorRes(KICAResult.CODE_CHECK_AUTH_FAIL, KICAResult.MESSAGE_CHECK_AUTH_FAIL).toJSON());
            return;
        }
        AuthRes res = new AuthRes();
        res.setResultCode(KICAResult.CODE_SUCCESS);
        res.setResultMsg(KICAResult.MESSAGE_SUCCESS);
        res.setAuthType(authType);
        res.setCertPath(certPath);
        callback.onResult(res.toJSON());
    }

    /*
     * 중복 등록 체크
     */
    public String checkRegisteredAuthType(String certPath, String authType){
		// Returns "0", "1" or "2" when the PIN, pattern or biometric key file exists, and null
		// when it does not or when authType is none of the three; a null authType throws
		// NullPointerException.
		String ret = null;
		if(authType.equals(String.valueOf(KicaDefine.TYPE_PIN))){
			if(FileUtil.isFileExist(certPath + "signPriN")) ret = "0";
			else ret = null;
		}else if(authType.equals(String.valueOf(KicaDefine.TYPE_PATTERN))){
            if(FileUtil.isFileExist(certPath + "signPriP")) ret = "1";
			else ret = null;
		}else if(authType.equals(String.valueOf(KicaDefine.TYPE_BIO))){
            if(FileUtil.isFileExist(certPath + "signPriB")) ret = "2";
			else ret = null;
		}
		return ret;
	}

	/**
	 * Reports each of the three key files as "t" or "f": a certificate with only a PIN registered
	 * yields typePIN "t", typePTN "f" and typeBIO "f". Any exception is returned as
	 * CODE_CHECK_AUTH_FAIL JSON with its message appended in brackets rather than thrown.
	 */
	public String checkRegisterAuthAllType(String certPath){
		try {
			String pin = "";
            String pat = "";
            String bio = "";
			
			if(FileUtil.isFileExist(certPath + "signPriN")) pin = "t";
			else pin = "f";
			if(FileUtil.isFileExist(certPath + "signPriP")) pat = "t";
			else pat = "f";
			if(FileUtil.isFileExist(certPath + "signPriB")) bio = "t";
			else bio = "f";

            RegisterRes res = new RegisterRes();
            res.setResultCode(KICAResult.CODE_SUCCESS);
            res.setResultMsg(KICAResult.MESSAGE_SUCCESS);
            res.setTypePIN(pin);
            res.setTypePTN(pat);
            res.setTypeBIO(bio);
            return res.toJSON();
		}catch (Exception e){
            return new ErrorRes(KICAResult.CODE_CHECK_AUTH_FAIL, KICAResult.MESSAGE_CHECK_AUTH_FAIL + " [" + e.getMessage() + "]").toJSON();
        }
	}

	/**
	 * Produces PKCS#7 SignedData over message with SHA-256, signed by the certificate's private
	 * key and carrying the certificate. It is refused while accessRestrict is not 0, an absent
	 * flag counting as 1. authPass must be the value the chosen key file is encrypted with. Every
	 * failure is thrown as an Exception whose message is "code:message", with one code per stage,
	 * so callers can split on the first colon.
	 */
	public byte[] doFullSign(HashMap<String, String> params, byte[] message) throws Exception {
		KicaLog.d("====== get sharedPreferences  accessRestrict doFullSign ======");
		if(sharedPreferences.getInt(KicaDefine.accessRestrict, 1) != 0){
			String err = KICAResult.CODE_SIGN_ACCESS_RESTRICT + ":" + KICAResult.MESSAGE_SIGN_ACCESS_RESTRICT;
			throw new Exception(err);
		}
		
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        String authPass = params.get(KicaDefine.KEY_AUTHPASS);
        String authType = params.get(KicaDefine.KEY_AUTHTYPE);
        KicaLog.d("certPath - "+certPath+" deviceId - "+strDeviceId+" authType - "+authType);
		SGAPI.init();
		
		String certFilePath = certPath + "signCert";
		String keyFilePath = "";
		// The key file follows authType (signPriN, signPriP or signPriB), while the certificate
		// file is the same for all three.
		if(authType.equals(String.valueOf(KicaDefine.TYPE_PIN))){
			keyFilePath = certPath + "signPriN";
		}else if(authType.equals(String.valueOf(KicaDefine.TYPE_PATTERN))){
            keyFilePath = certPath + "signPriP";
		}else if(authType.equals(String.valueOf(KicaDefine.TYPE_BIO))){
            keyFilePath = certPath + "signPriB";
		}
		KicaLog.d("certFilePath - "+certFilePath+" keyFilePath - "+keyFilePath);
		
		byte[] certFile;
        try {
            certFile = SGFile.readBytes(certFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            KicaLog.e("Failed to read certificate file. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_READCERT_FAIL + ":" + KICAResult.MESSAGE_SIGN_READCERT_FAIL;
			throw new Exception(err);
        }

        SGCertificate sgCert;
        try {
            sgCert = SGCertificateFactory.getInstance().generateCertificate(certFile);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to load certificate. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_LOADCERT_FAIL + ":" + KICAResult.MESSAGE_SIGN_LOADCERT_FAIL;
			throw new Exception(err);
        }

        byte[] keyFile;
        try {
            keyFile = SGFile.readBytes(keyFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            KicaLog.e("Failed to load privatekey. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_READKEY_FAIL + ":" + KICAResult.MESSAGE_SIGN_READKEY_FAIL;
			throw new Exception(err);
        }
        SGPrivateKey signKey;
        try {
            signKey = SGKeyFactory.getInstance().generatePrivate(keyFile, authPass);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to load privatekey. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_LOADKEY_FAIL + ":" + KICAResult.MESSAGE_SIGN_LOADKEY_FAIL;
			throw new Exception(err);
        }

        // init and addSignerCertificate must both succeed before update; the two library exception
        // types map to separate codes.
        SGSignedDataGenerator sgSd = new SGSignedDataGenerator("SHA-256");

        try {
            sgSd.init(0);
            sgSd.addSignerCertificate(sgCert, signKey);
        } catch (SGPkcs7Exception e) {
            e.printStackTrace();
            KicaLog.e("Failed to init sign engine. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_INIT_FAIL + ":" + KICAResult.MESSAGE_SIGN_INIT_FAIL;
			throw new Exception(err);
        } catch (SGCryptoException e) {
			e.printStackTrace();
			KicaLog.e("Failed to init add sign certificate. " + e.getMessage());
			String err = KICAResult.CODE_SIGN_ADDCERT_FAIL + ":" + KICAResult.MESSAGE_SIGN_ADDCERT_FAIL;
			throw new Exception(err);
		}

        //원문 입력
        try {
            sgSd.update(message);
        } catch (SGPkcs7Exception e) {
            e.printStackTrace();
            KicaLog.e("Failed to load original message. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_UPDATE_FAIL + ":" + KICAResult.MESSAGE_SIGN_UPDATE_FAIL;
			throw new Exception(err);
        }

        // 전자서명
        byte[] signedData_byte;
        try {
            // A failure at this last step is reported as CODE_SIGN_FULL_FAIL, distinct from the
            // setup codes above.
            signedData_byte = sgSd.getEncoded();
			return signedData_byte;
        } catch (SGPkcs7Exception e) {
            e.printStackTrace();
            KicaLog.e("Failed to signature. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_FULL_FAIL + ":" + KICAResult.MESSAGE_SIGN_FULL_FAIL;
			throw new Exception(err);
        }
	}

	/**
	 * Signs message with SHA256withRSA and returns the bare signature, with no certificate or
	 * PKCS#7 wrapping; doVerifyBriefSign checks such a signature against signCert. The
	 * accessRestrict gate, key file choice and "code:message" errors follow doFullSign, but the
	 * certificate file is never read.
	 */
	public byte[] doBriefSign(HashMap<String, String> params, byte[] message) throws Exception {
		KicaLog.d("====== get sharedPreferences  accessRestrict doBriefSign ======");
		if(sharedPreferences.getInt(KicaDefine.accessRestrict, 1) != 0){
			String err = KICAResult.CODE_SIGN_ACCESS_RESTRICT + ":" + KICAResult.MESSAGE_SIGN_ACCESS_RESTRICT;
			throw new Exception(err);
		}
		
		String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        String authPass = params.get(KicaDefine.KEY_AUTHPASS);
        String authType = params.get(KicaDefine.KEY_AUTHTYPE);
        KicaLog.d("certPath - "+certPath+" deviceId - "+strDeviceId+" authType - "+authType);
		
		SGAPI.init();

		String keyFilePath = "";
		if(authType.equals(String.valueOf(KicaDefine.TYPE_PIN))){
			keyFilePath = certPath + "signPriN";
		}else if(authType.equals(String.valueOf(KicaDefine.TYPE_PATTERN))){
            keyFilePath = certPath + "signPriP";
		}else if(authType.equals(String.valueOf(KicaDefine.TYPE_BIO))){
            keyFilePath = certPath + "signPriB";
		}
		KicaLog.d("keyFilePath - "+keyFilePath);
		
		byte[] keyFile;
		try {
			keyFile = SGFile.readBytes(keyFilePath);
		} catch (IOException e) {
			e.printStackTrace();
			KicaLog.e("Failed to load privatekey." + e.getMessage());
            String err = KICAResult.CODE_SIGN_READKEY_FAIL + ":" + KICAResult.MESSAGE_SIGN_READKEY_FAIL;
			throw new Exception(err);
		}
		SGPrivateKey signKey;
		try {
			signKey = SGKeyFactory.getInstance().generatePrivate(keyFile, authPass);
		} catch (SGCryptoException e) {
			e.printStackTrace();
			KicaLog.e("Failed to load privatekey." + e.getMessage());
            String err = KICAResult.CODE_SIGN_LOADKEY_FAIL + ":" + KICAResult.MESSAGE_SIGN_LOADKEY_FAIL;
			throw new Exception(err);
		}

		SGSigner sgSd = new SGSigner("SHA256withRSA");

		//2. 전자서명 셋팅
		try {
			sgSd.init(signKey);
		} catch (SGCryptoException e) {
			e.printStackTrace();
			KicaLog.e("Fail to set a digital signature algorithm and key." 	+ e.getMessage());
            String err = KICAResult.CODE_SIGN_INIT_FAIL + ":" + KICAResult.MESSAGE_SIGN_INIT_FAIL;
			throw new Exception(err);
		}
		//3.원문입력
		try {
			sgSd.update(message);
		} catch (SGCryptoException e) {
			e.printStackTrace();
			KicaLog.e("Fail to input original data."+ e.getMessage());
            String err = KICAResult.CODE_SIGN_UPDATE_FAIL + ":" + KICAResult.MESSAGE_SIGN_UPDATE_FAIL;
			throw new Exception(err);
		}

		//4. 전자서명 생성
		byte[] signedData;
		try {
			signedData = sgSd.sign();
			return signedData;
		} catch (SGCryptoException e) {
			e.printStackTrace();
			KicaLog.e("Fail to digital signing"+ e.getMessage());
            String err = KICAResult.CODE_SIGN_BRIEF_FAIL + ":" + KICAResult.MESSAGE_SIGN_BRIEF_FAIL;
			throw new Exception(err);
		}
	}

	/**
	 * Returns true only when the signature matches; a missing or unreadable certificate and every
	 * library error also return false, so false alone does not separate a bad signature from a
	 * failure.
	 */
	public boolean doVerifyBriefSign(String certPath, byte[] message, byte[] signedData) {
		// 서명 검증
		boolean bMatch=false;
		SGAPI.init();

		String certFilePath = certPath + "signCert";
		byte[] certFile;
		SGCertificate sgCert;
		try {
			certFile = SGFile.readBytes(certFilePath);
			sgCert = SGCertificateFactory.getInstance().generateCertificate(certFile);
		} catch (Exception e) {
			e.printStackTrace();
			return bMatch;
		}
		
		// SGSignVerifier 초기화
		String signAlgorithm = sgCert.getSigAlgName();
		SGSignVerifier verifier = new SGSignVerifier(signAlgorithm);

		try {
			verifier.init(sgCert);
		} catch (SGCryptoException e) {
			e.printStackTrace();
			KicaLog.e("Fail to set a digital signature algorithm and certificate.");
			return bMatch;
		} catch (SGException e) {
			e.printStackTrace();
			KicaLog.e("Error on SGSignVerifier init().");
			return bMatch;
		}

		// 원문 입력
		try {
			verifier.update(message);
		} catch (SGCryptoException e) {
			e.printStackTrace();
			KicaLog.e("Fail to set digital signature algorithm and certificate.");
			return bMatch;
		} catch (SGException e) {
			e.printStackTrace();
			KicaLog.e("Abnormal error on SGSignVerifier update().");
			return bMatch;
		}

		// 검증 결과
		try {
			bMatch = verifier.verify(signedData);
			return bMatch;
		} catch (SGException e) {
			e.printStackTrace();
			KicaLog.e("\nFail to return the verification result of digital signature message.");
			return bMatch;
		}
	}

    /**
     * Only tests for a match and changes no files: returns true when any installed certificate's
     * subject name, as read by CommonUtil.getName, equals delUserCn, and false when none does or
     * the list is empty.
     */
    final boolean removeSameCnCert(String delUserCn){
        ArrayList<CertSet> certSetList = getCertInfoList();
        for(int i=0;i<certSetList.size();i++){
            String userCn = CommonUtil.getName(certSetList.get(i).getSubjectDN());
            if(delUserCn.equals(userCn)) return true;
        }
        return false;
    }

    /*
     * 인증서 삭제
     * */
    public void removeCert(String certPath){
    	// Removes the whole certificate directory, key files included, when it exists; a missing
    	// path does nothing and any exception is swallowed, so the caller gets no sign of failure.
    	try{
    		File f = new File(certPath);
    		if(f.exists()){
    			FileUtil.removeDir(certPath);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	/*
	 * 다른 인증서 삭제
	 * */
	public void removeObvatroCert(){
		// Deletes every certificate that getOverlapJointCertSet(true) selects; a path listed twice
		// is passed to removeCert again, where the exists check skips a directory already removed.
		ArrayList<CertSet> removeCertList = new ArrayList<>();

		removeCertList = getOverlapJointCertSet(true);
		//remove same cn cert info keystore
		for(CertSet certSet : removeCertList){
			removeCert(certSet.getCertPath());
		}
	}

	/**
	 * Compares every ordered pair of installed certificates and collects the second one when both
	 * share a subject name and its policy OID passes obvatroOidCheck; with bOverlap false the list
	 * is always empty. A match is added once per other certificate of the same name: with A, B and
	 * C sharing a name and only C matching, C appears twice. If both of a same-named pair match,
	 * both are selected.
	 */
	public ArrayList<CertSet> getOverlapJointCertSet(boolean bOverlap){
		// 전체 등록 인증서 정보 조회
		ArrayList<CertSet> certSetList = getCertInfoList();
		ArrayList<CertSet> removeCertList = new ArrayList<CertSet>();
		for(int j=0; j<certSetList.size(); j++) {
			String compareCN = CommonUtil.getName(certSetList.get(j).getSubjectDN());
			for (int k=0; k<certSetList.size(); k++) {
				if(j==k) continue;

				String installCN = CommonUtil.getName(certSetList.get(k).getSubjectDN());
				if(installCN.equals(compareCN) && bOverlap && obvatroOidCheck(certSetList.get(k).getPolicyOid())){
					removeCertList.add(certSetList.get(k));
				}
			}
		}

		return removeCertList;
	}

	/**
	 * Parses a certificate from raw bytes and applies obvatroOidCheck to its policy OID.
	 */
	private boolean getByteCertOidCheck(byte[] cert){
		SGCertificate sgCert = null;

		try {
			sgCert = SGCertificateFactory.getInstance().generateCertificate(cert);
		} catch (SGCryptoException e) {
			e.printStackTrace();
			KicaLog.e("Failed to load certificate. " + e.getMessage());
		}

		return obvatroOidCheck(sgCert.getExtension().getPolicyOid());
	}

	/**
	 * True when oid is either of these two fixed policy OIDs, compared ignoring case; a null oid
	 * throws NullPointerException.
	 */
	private boolean obvatroOidCheck(String oid){
		if(oid.equalsIgnoreCase("1.2.410.200085.3.2.1.5.1") || oid.equalsIgnoreCase("1.2.410.200085.3.2.2.5.1")) return true;
		else return false;
	}
    /*
     * 중계소 용도 인증번호 요청
     * */
    public void getRelayAuthCode(final KICACertCallback callback){
    	// RelayAuthCodeCallback receives the relay's reply; only exceptions thrown while starting
    	// the request are reported here, as CODE_AUTH_CODE_UNKOWN.
    	try {
            KICAConnection.certAuthCode(new RelayAuthCodeCallback(this, callback));
		} catch (Exception e) {
			e.printStackTrace();
			callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_CODE_UNKOWN, KICAResult.MESSAGE_AUTH_CODE_UNKOWN).toJSON());
		}
    }

    /**
     * Uses the PinInputCallback wrapper instead of the PinSecuValueCallback that callPin uses;
     * ImportCertCallback receives the result with the import code and device id.
     */
    public void importRelayCert(Context context, HashMap<String, String> params, final KICACertCallback callback){
        String authCode = params.get(KicaDefine.KEY_IMPORTCODE);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        KicaLog.d("authCode - "+authCode+" deviceId - "+strDeviceId);
        final KICACertUtil util = new KICACertUtil();

        //call pincode ui
        callPinIncludeOriginalValue(strDeviceId, new ImportCertCallback(this, authCode, callback, strDeviceId, util));
    }

    public void importRelayCertExternalKeypadData(Context context,HashMap<String, String> params, final KICACertCallback callback){
        String authCode = params.get(KicaDefine.KEY_IMPORTCODE);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        String authPassword = params.get(KicaDefine.KEY_CERT_ENC_DATA);
        KicaLog.d("authCode - "+authCode+" deviceId - "+strDeviceId);

        // KEY_SAFEMODE must be present, or equals throws NullPointerException before any callback
        // is made.
        if(params.get(KicaDefine.KEY_SAFEMODE).equals(KicaDefine.KEYPAD_SAFE_MODE_RAON)){
            try{
                authPassword = decodeRaon(params.get(KicaDefine.KEY_RANDOMKEY), authPassword);
            }catch (Exception e){
                KicaLog.e(e.getMessage());
                callback.onResult(new ErrorRes(KICAResult.CODE_EXT_KEYPAD_FAIL, KICAResult.MESSAGE_EXT_KEYPAD_FAIL).toJSON());
                return;
            }
        }

        final KICACertUtil util = new KICACertUtil();

        if (authPassword != null) {
            try {
                // CertImportHandler receives the relay's reply together with the plain PIN;
                // exceptions thrown while starting the request become CODE_IMPORT_UNKOWN.
                KICAConnection.importCert(authCode, new CertImportHandler(this, authPassword, authCode, callback, strDeviceId, util));
            } catch (Exception e) {
                e.printStackTrace();
                callback.onResult(new ErrorRes(KICAResult.CODE_IMPORT_UNKOWN, KICAResult.MESSAGE_IMPORT_UNKOWN).toJSON());
            }
        }else{
            callback.onResult(new ErrorRes(KICAResult.CODE_IMPORT_CERT_PIN_CANCEL, KICAResult.MESSAGE_IMPORT_CERT_PIN_CANCEL).toJSON());
        }
    }

    /*
     * pin 입력 후 export용 key 처리,
     */
    public void exportAuth(HashMap<String, String> params, final KICACertCallback callback){
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        final String authType = params.get(KicaDefine.KEY_AUTHTYPE);
        KicaLog.d("doAuth certPath - "+certPath+" deviceId - "+strDeviceId+" authType - "+authType);
        final KICACertUtil util = new KICACertUtil();

        // Opens the PIN screen through the PinInputCallback path; PinAuthCallback checks the
        // result against certPath.
        callPinIncludeOriginalValue(strDeviceId, new PinAuthCallback(this, certPath, strDeviceId, callback, util));
    }

    /**
     * First step of export with keypad input: confirms the PIN opens signPriN and replies with the
     * PIN encoded for exportRelayCert. Unlike doAuthExternalKeypadData, the reply holds the PIN
     * itself, as Base64 of its hex text, not the derived value.
     */
    public void exportAuthExternalKeypadData(HashMap<String, String> params, final KICACertCallback callback){
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        final String authType = params.get(KicaDefine.KEY_AUTHTYPE);
        String authPass = params.get(KicaDefine.KEY_CERT_ENC_DATA);
        String safeMode = params.get(KicaDefine.KEY_SAFEMODE);
        KicaLog.d("doAuth certPath - "+certPath+" deviceId - "+strDeviceId+" authType - "+authType);

        if(safeMode.equals(KicaDefine.KEYPAD_SAFE_MODE_RAON)){
            try{
                authPass = decodeRaon(params.get(KicaDefine.KEY_RANDOMKEY), authPass);
            }catch (Exception e){
                KicaLog.e(e.getMessage());
                callback.onResult(new ErrorRes(KICAResult.CODE_EXT_KEYPAD_FAIL, KICAResult.MESSAGE_EXT_KEYPAD_FAIL).toJSON());
                return;
            }
        }

        final KICACertUtil util = new KICACertUtil();

        if (authPass != null) {
            String keyFilePath = certPath + "signPriN";
            String userPin = "";
            try {
                userPin = KicaUtil.getPINSecuValue(authPass, strDeviceId);
            } catch (SGCryptoException e) {
                KicaLog.e("Failed to get PIN secu value");
                e.printStackTrace();
                callback.onResult(new ErrorRes(KICAResult.CODE_EXPORT_GET_CERTAUTHPWD_FAIL, KICAResult.MESSAGE_EXPORT_GET_CERTAUTHPWD_FAIL).toJSON());
                return;
            }

            // A certificate without signPriN is reported as having no certificate.
            if(FileUtil.isFileExist(keyFilePath)){
                try {
                    if(util.decryptKey(SGFile.readBytes(keyFilePath), userPin) != null) {
                        AuthRes res = new AuthRes();
                        res.setResultCode(KICAResult.CODE_SUCCESS);
                        res.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                        // For PIN "1234" the bytes 31 32 33 34 give hex "31323334", whose Base64
                        // is "MzEzMjMzMzQ="; exportRelayCert reverses both steps.
                        res.setAuthPassword(SGBase64.encode(Hex.encode(authPass.getBytes()).getBytes()));
                        callback.onResult(res.toJSON());
                        // Here the counters are reset after the reply is delivered, the reverse of
                        // the order in doAuthExternalKeypadData.
                        pinFailCountReset();
                    }else{
                        int failCount = sharedPreferences.getInt(String.valueOf(KicaDefine.TYPE_PIN), -1);
                        boolean countOver = authFailCount(failCount, KicaDefine.TYPE_PIN);
                        callback.onResult((countOver ? new ErrorRes(KICAResult.CODE_AUTH_PIN_COUNT_FAIL, KICAResult.MESSAGE_AUTH_PIN_COUNT_FAIL) : new ErrorRes(KICAResult.CODE_AUTH_PIN_FAIL, KICAResult.MESSAGE_AUTH_PIN_FAIL)).toJSON());
                    }
                } catch (IOException e1){
                    e1.printStackTrace();
                    KicaLog.e(e1.getMessage());
                    callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_PIN_UNKOWN, KICAResult.MESSAGE_AUTH_PIN_UNKOWN).toJSON());
                }
            }else{
                callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_NONE_CERT_LIST, KICAResult.MESSAGE_AUTH_NONE_CERT_LIST).toJSON());
            }
        }else{
            callback.onResult(new ErrorRes(KICAResult.CODE_AUTH_PIN_CANCEL, KICAResult.MESSAGE_AUTH_PIN_CANCEL).toJSON());
        }
    }

    /**
     * Second step of export: authPassword must be the Base64-of-hex PIN from the first step. After
     * the PIN is confirmed against signPriN, a relay password is derived, PKCS#12 bytes are built
     * from the certificate directory, and CMPUtil.signData signs with signCert and signPriN,
     * taking the import code and those bytes. The Base64 signature, certificate and PKCS#12 go to
     * the relay, and CertExportCallback handles the reply.
     */
    public void exportRelayCert(Context context, HashMap<String, String> params, final KICACertCallback callback){
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        final String authCode = params.get(KicaDefine.KEY_IMPORTCODE);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        String authPassword = params.get(KicaDefine.KEY_AUTHPASS);
        KicaLog.d("certPath - "+certPath+" authCode - "+authCode+" deviceId - "+strDeviceId);
        final KICACertUtil util = new KICACertUtil();

        if (authPassword != null) {
            // Reverses the encoding from exportAuthExternalKeypadData: "MzEzMjMzMzQ=" gives
            // "31323334" and then "1234". This runs outside any try block.
            authPassword = new String(Hex.decode(new String(SGBase64.decode(authPassword))));
            String keyFilePath = certPath + "signPriN";
            String pinSecu = ""; //common api get pin secu
            try {
                pinSecu = KicaUtil.getPINSecuValue(authPassword, strDeviceId);
            } catch (SGCryptoException e) {
                KicaLog.e("Failed to get PIN secu value");
                e.printStackTrace();
                callback.onResult(new ErrorRes(KICAResult.CODE_EXPORT_GET_CERTAUTHPWD_FAIL, KICAResult.MESSAGE_EXPORT_GET_CERTAUTHPWD_FAIL).toJSON());
                return;
            }
            KicaLog.d("keyFilePath - "+keyFilePath);

            if(FileUtil.isFileExist(keyFilePath)){
                try {
                    if(util.decryptKey(SGFile.readBytes(keyFilePath), pinSecu) != null) {
                        //get relay auth pwd
                        String relaySecu = "";
                        try {
                            // Depends on both the plain PIN and authCode, not on the derived PIN
                            // value.
                            relaySecu = KicaUtil.getRelaySecuValue(authPassword, authCode);
                        }catch(SGCryptoException e){
                            e.printStackTrace();
                            callback.onResult(new ErrorRes(KICAResult.CODE_EXPORT_GET_CERTPWD_FAIL, KICAResult.MESSAGE_EXPORT_GET_CERTPWD_FAIL).toJSON());
                            return;
                        }

                        //byte cert
                        String signCertPath = certPath + "signCert";
                        byte[] cert = SGFile.readBytes(signCertPath);

                        //make p12 bytes
                        byte[] p12Bytes = CommonUtil.getP12Bytes(certPath, pinSecu, relaySecu);
                        byte[] signedData = CMPUtil.signData(authCode, certPath + "signCert", certPath + "signPriN", pinSecu, p12Bytes);

                        if(p12Bytes != null){//Base64 Datas
                            String signature = SGBase64.encode(signedData, false);
                            String signCert = SGBase64.encode(cert, false);
                            String signCertP12 = SGBase64.encode(p12Bytes, false);

                            KICAConnection.exportCert(authCode, signature, signCert, signCertP12, new CertExportCallback(this, certPath, callback));
                        }else{
                            callback.onResult(new ErrorRes(KICAResult.CODE_EXPORT_VALIDATION_FAIL, KICAResult.MESSAGE_EXPORT_VALIDATION_FAIL).toJSON());
                        }
                    }else{
                        // A wrong PIN here leaves the failure counter and accessRestrict
                        // untouched, since authFailCount is not called.
                        callback.onResult(new ErrorRes(KICAResult.CODE_EXPORT_CERT_PIN_FAIL, KICAResult.MESSAGE_EXPORT_CERT_PIN_FAIL).toJSON());
                    }
                } catch (IOException e){
                    e.printStackTrace();
                    KicaLog.e(e.getMessage());
                    callback.onResult(new ErrorRes(KICAResult.CODE_EXPORT_UNKOWN, KICAResult.MESSAGE_EXPORT_UNKOWN).toJSON());
                }
            }else{
                callback.onResult(new ErrorRes(KICAResult.CODE_EXPORT_NONE_CERT_LIST, KICAResult.MESSAGE_EXPORT_NONE_CERT_LIST).toJSON());
            }
        } else{
            callback.onResult(new ErrorRes(KICAResult.CODE_EXPORT_CERT_PIN_CANCEL, KICAResult.MESSAGE_EXPORT_CERT_PIN_CANCEL).toJSON());
        }
    }

    /*
     * certpath를 토대로 인증서 정보를 필요한 값만 추출해서 callback으로 전달
     */
    public void getCertInfo(String certPath, final KICACertCallback callback){
        // Reads signCert and returns its subject, issuer, validity dates, serial and policy OID as
        // CertInfoRes JSON; read and parse failures reuse the signing error codes, and a null or
        // empty path returns an error before any file access.
        KicaLog.d("certPath - "+certPath);
        if(certPath == null || certPath.isEmpty()){
            callback.onResult(new ErrorRes(KICAResult.CODE_ISSUE_UNKOWN_ERROR, KICAResult.MESSAGE_NETWORK_UNKOWN_ERROR).toJSON());
            return;
        }
        String certFilePath = certPath + "signCert";

        byte[] certFile = null;
        try {
            certFile = SGFile.readBytes(certFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            KicaLog.e("Failed to read certificate file. " + e.getMessage());
            callback.onResult(new ErrorRes(KICAResult.CODE_SIGN_READCERT_FAIL, KICAResult.MESSAGE_SIGN_READCERT_FAIL).toJSON());
            return;
        }

        SGCertificate sgCert = null;
        try {
            sgCert = SGCertificateFactory.getInstance().generateCertificate(certFile);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to load certificate. " + e.getMessage());
            callback.onResult(new ErrorRes(KICAResult.CODE_SIGN_LOADCERT_FAIL, KICAResult.MESSAGE_SIGN_LOADCERT_FAIL).toJSON());
            return;
        }

        String subjectDN = sgCert.getSubjectDN();
        String issuerDN = sgCert.getIssuerDN();
        String start = sgCert.getStartDate();
        String end = sgCert.getEndDate();
        String serial = sgCert.getSerialNumber();
        String oid = sgCert.getExtension().getPolicyOid();

        CertInfoRes res = new CertInfoRes();
        res.setResultCode(KICAResult.CODE_SUCCESS);
        res.setResultMsg(KICAResult.MESSAGE_SUCCESS);
        res.setSubjectDN(subjectDN);
        res.setIssuerDN(issuerDN);
        res.setStartDate(start);
        res.setEndDate(end);
        res.setSerialNumber(serial);
        res.setCertOid(oid);

        // A masked user id is added only when the subject DN contains exactly two hyphens; with
        // one or three it is left out.
        if(subjectDN.chars().filter(ch -> ch == '-').count() == 2)
            res.setMaskedUserId(CommonUtil.getUserId(subjectDN));

        callback.onResult(res.toJSON());
    }

    public static HashMap getCertInfo(String certPath){
        // Same fields as the callback variant in a raw HashMap, plus certPath and userName; a read
        // or parse failure returns an empty map instead of an error, so an empty map signals
        // failure.
        HashMap certMap = new HashMap();
        String certFilePath = certPath + "signCert";

        byte[] certFile = null;
        try {
            certFile = SGFile.readBytes(certFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            KicaLog.e("Failed to read certificate file. " + e.getMessage());
            return certMap;
        }

        SGCertificate sgCert = null;
        try {
            sgCert = SGCertificateFactory.getInstance().generateCertificate(certFile);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to load certificate. " + e.getMessage());
            return certMap;
        }
        String subjectDN = sgCert.getSubjectDN();
        String issuerDN = sgCert.getIssuerDN();
        String start = sgCert.getStartDate();
        String end = sgCert.getEndDate();
        String serial = sgCert.getSerialNumber();
        String oid = sgCert.getExtension().getPolicyOid();

        String userName = CommonUtil.getUserName(subjectDN);

        // countChar applies the same exactly-two-hyphens rule as the stream filter in the callback
        // variant.
        if(CommonUtil.countChar(subjectDN, '-') == 2)
            certMap.put("maskedUserId", CommonUtil.getUserId(subjectDN));

        certMap.put("certPath", certPath);
        certMap.put("userName", userName);
        certMap.put("startDate", start);
        certMap.put("endDate", end);
        certMap.put("serialNumber", serial);
        certMap.put("certOid", oid);
        certMap.put("issuerDN", issuerDN);
        certMap.put("subjectDN", subjectDN);

        return certMap;
    }

    /**
     * Sets issuePage from the argument, then opens the PIN screen with PinInputCallback2;
     * callExternalPattern mirrors this with PatternInputCallback.
     */
    public void callExternalPin(boolean issue, String strDeviceId,final KICACertCallback callback){
        setIssuePage(issue);
        KICASIGN.issueCert(mActivity, KICASIGN.CERT.PIN ,strDeviceId, isIssuePage(), new PinInputCallback2(this, callback));
    }

    public void callExternalPattern(boolean issue, String strDeviceId, final KICACertCallback callback){
        setIssuePage(issue);
        KICASIGN.issueCert(mActivity, KICASIGN.CERT.PATTERN ,strDeviceId, isIssuePage(), new PatternInputCallback(this, callback));
    }

	/**
	 * Uses the current issuePage value; PinSecuValueCallback wraps the caller's callback and gets
	 * the device id, as PatternSecuValueCallback does in callPattern.
	 */
	public void callPin(String strDeviceId, final KICACertCallback callback){
        KICASIGN.issueCert(mActivity, KICASIGN.CERT.PIN ,strDeviceId, isIssuePage(), new PinSecuValueCallback(this, callback, strDeviceId));
    }

	public void callPattern(String strDeviceId, final KICACertCallback callback){
       KICASIGN.issueCert(mActivity, KICASIGN.CERT.PATTERN ,strDeviceId, isIssuePage(), new PatternSecuValueCallback(this, callback, strDeviceId));
    }

    /**
     * Opens the KICASIGN.CERT.FINGER screen; BioResultCallback wraps the caller's callback
     * together with the device id.
     */
    public void callBio(String strDeviceId, final KICACertCallback callback){
        KICASIGN.issueCert(mActivity, KICASIGN.CERT.FINGER ,strDeviceId, isIssuePage(), new BioResultCallback(this, strDeviceId, callback));
	}

    /**
     * Same PIN screen as callPin but wrapped in PinInputCallback, which gets no device id; the
     * import and export paths use it.
     */
    private void callPinIncludeOriginalValue(String strDeviceId, final KICACertCallback callback){
        KICASIGN.issueCert(mActivity, KICASIGN.CERT.PIN ,strDeviceId, isIssuePage(), new PinInputCallback(this, callback));
    }

	public void certToken(String requestData, final KICACertCallback callback)
	{
		//환경별 URL 설정
		KicaLog.d("url - "+ConnectProperties.getURL_tokenRequest());
		// Posts requestData unchanged to the token URL, passing null where the issue request
		// passes an empty string; exceptions from send are not caught here.
		KICAConnection.send(ConnectProperties.getURL_tokenRequest(), null, requestData, new ConnectionResultCallback(this, callback));
	}

	/**
	 * The "*" pattern admits every policy OID, so the list covers all certificates that
	 * CertinfoList loads.
	 */
	public ArrayList<CertSet> getCertInfoList() {
		CertinfoList certList = new CertinfoList();
		certList.setAllowOidPattern("*");
		certList.load();
		return certList.getCertSetList();
	}

    /**
     * Returns the string under KEY_CERTIFICATE from a JSON text; malformed JSON or a missing key
     * rethrows the JSONException after printing it.
     */
    final String getParseCertificate(String value) throws JSONException{
        JSONObject je;
        String ret=null;
        try {
            je = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        try {
            ret = je.getString(KicaDefine.KEY_CERTIFICATE);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return ret;
    }

    /**
     * Sends the hex SHA-256 digest of the certificate bytes, not the certificate itself, to the
     * confirmation URL; a null cert sends nothing, and any exception is caught and printed.
     */
    final void sendConfirm(byte[] cert){
        if(cert != null){
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] certByte = cert;
                byte[] byteDigestSrc = sha256.digest(certByte);
                if(byteDigestSrc != null){
                    KICAConnection.certConfirm(ConnectProperties.getURL_certDownConfirmURL(), Hex.encode(byteDigestSrc));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isIssuePage() {
        return issuePage;
    }

    public void setIssuePage(boolean issuePage) {
        this.issuePage = issuePage;
    }

    /**
     * 전체 인증서 개수를 체크.
     *
     * @return 조회된 인증서의 개수
     * @throws Exception 인증서 목록을 조회하지 못한 경우
     */
    public int getCertificateCount() throws Exception {
        // Loads with the same "*" pattern as getCertInfoList; a null list becomes an exception,
        // while an empty one returns 0.
        ArrayList<CertSet> list=null;
        CertinfoList certList = new CertinfoList();
        certList.setAllowOidPattern("*");
        certList.load();
        list = certList.getCertSetList();
        if(list == null){
            throw new Exception("Failed to find certificate");
        }
        return list.size();
    }

    /**
     * Pulls the RSA modulus and exponent out of signCert's public key, rebuilds the key with the
     * library's RSAPublicKey and returns the Base64 of its raw encoding. Any of the caught read,
     * parse or key-spec failures returns null.
     */
    final String getB64RawPubKey(String certFilePath){
        try {
            byte[] certFile = SGFile.readBytes(certFilePath);
            SGCertificate sgCertificate = SGCertificateFactory.getInstance().generateCertificate(certFile);

            java.security.KeyFactory mKeyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec mRSAPublicKeySpec = mKeyFactory.getKeySpec(sgCertificate.getX509Certificate().getPublicKey(), RSAPublicKeySpec.class);
            BigInteger modulus = mRSAPublicKeySpec.getModulus();
            BigInteger exponent = mRSAPublicKeySpec.getPublicExponent();
            RSAPublicKey bPublicKey = new RSAPublicKey(modulus, exponent);
            KicaLog.e("bPublicKey size: " + bPublicKey.getRawEncoded().length);
            return  SGBase64.encode(bPublicKey.getRawEncoded());
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (SGCryptoException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a stored counter by the AUTH_TYPE_PIN or AUTH_TYPE_PATTERN key, where -1 means never
     * written; any other value, the biometric branch included, returns -1.
     */
    public int getAuthFailCount(String kicaPropertyManagerType){
        if(kicaPropertyManagerType.equals(KicaDefine.AUTH_TYPE_PIN)){
            return sharedPreferences.getInt(KicaDefine.AUTH_TYPE_PIN, -1);
        }else if(kicaPropertyManagerType.equals(KicaDefine.AUTH_TYPE_PATTERN)){
            return sharedPreferences.getInt(KicaDefine.AUTH_TYPE_PATTERN, -1);
        }else if(kicaPropertyManagerType.equals(KicaDefine.TYPE_BIO)){
        }
        return -1;
    }

    /*
     * 전자서명 최초 등록 용도
     */
    public static HashMap doBriefKeypairGenerator(String userPin, String organization){

        // Creates a new 2048-bit key pair and returns it without writing any file: briefPubKey is
        // the Base64 SubjectPublicKeyInfo key and briefPriKey the private key encrypted under a
        // value derived from the trimmed PIN and organization. Every outcome is a map with
        // resultCode as a string plus resultMsg. The organization parameter hides the static
        // field, so the caller's value is used.
        HashMap map = new HashMap();

        KICACertUtil util = new KICACertUtil();
        SGKeyPair keyPair;

        //1. 키 생성
        keyPair = SGKeyPairGenerator.getInstance(0).initialize(0, 2048, null).generateKeyPair();

        String pwd = "";

        if (keyPair != null) {
            try {
                // A null userPin or organization throws NullPointerException at trim, outside the
                // catch.
                pwd = KicaUtil.getBriefSecuValue(userPin.trim(), organization.trim());
            } catch (SGCryptoException e) {
                map.put("resultCode", String.valueOf(KICAResult.CODE_BRIEF_PWGEN_FAIL));
                map.put("resultMsg", KICAResult.MESSAGE_BRIEF_PWGEN_FAIL);
                return map;
            }

            //개인키 비밀번호 설정
            byte[] iv = new byte[20];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
            byte[] encPrivateKey = util.encryptKey(keyPair.getPrivate().getPrivateKey(), pwd, iv);

            KicaLog.d("======== briefPubKey[" + SGBase64.encode(keyPair.getPublic().getEncoded(), false) + "] ==========");
            KicaLog.d("======== briefEncPriKey[" + SGBase64.encode(encPrivateKey, false) + "] ==========");
            // 공개키 정보 생성
            SubjectPublicKeyInfo spki = null;
            try {
                spki = new SubjectPublicKeyInfo(keyPair.getPublic().getEncoded());
            } catch (Asn1Exception e) {
                map.put("resultCode", String.valueOf(KICAResult.CODE_BRIEF_SPIGEN_FAIL));
                map.put("resultMsg", KICAResult.MESSAGE_BRIEF_SPIGEN_FAIL);
                return map;
            }

            map.put("resultCode", String.valueOf(KICAResult.CODE_SUCCESS));
            map.put("resultMsg", KICAResult.MESSAGE_SUCCESS);
            map.put("briefPubKey", SGBase64.encode(spki.getEncodedKey(), false));
            map.put("briefPriKey", SGBase64.encode(encPrivateKey, false));

        }else{
            map.put("resultCode", String.valueOf(KICAResult.CODE_BRIEF_KEYGEN_FAIL));
            map.put("resultMsg", KICAResult.MESSAGE_BRIEF_KEYGEN_FAIL);
        }

        return map;
    }

    public byte[] getUCPIDRequestInfo(boolean strReal, boolean strGen, boolean strLoc, boolean strBir, boolean strCi, byte[] nonce, byte[] ispAppInfo, byte[] ispReturnUrl) throws Exception
    {
        // Builds the encoded UCPID request from five consent flags, a nonce, the application info
        // and a return URL. The byte arguments become strings with the platform default charset
        // before the try, so a null there throws NullPointerException directly rather than the
        // "code:message" exception raised for failures inside.
        UserAgreeInfo userAgreeInfo = new UserAgreeInfo();
        userAgreeInfo.setRealName(strReal);
        userAgreeInfo.setGender(strGen);
        userAgreeInfo.setNationalInfo(strLoc);
        userAgreeInfo.setBirthDate(strBir);
        userAgreeInfo.setCi(strCi);

        UCPIDRequestInfo requestInfo = new UCPIDRequestInfo();

        requestInfo.setUserAgreement(new String(ispAppInfo));
        requestInfo.setUserAgreeInfo(userAgreeInfo);
        requestInfo.setIspUrlInfo(new String(ispReturnUrl));
        requestInfo.setUcpidNonce(nonce);

        try {
            PersonInfoReq personInfoReq = new PersonInfoReq(requestInfo.getUserAgreement(), requestInfo.getUserAgreeInfo().genData(), true);

            com.ellazo.ucpid.asn1.UCPIDRequestInfo ucpidRequestInfo = new com.ellazo.ucpid.asn1.UCPIDRequestInfo(personInfoReq, requestInfo.getIspUrlInfo(), requestInfo.getUcpidNonce());

            return ucpidRequestInfo.getEncoded();

        } catch (Exception e) {
            e.printStackTrace();
            KicaLog.e("Failed to create PersonInfoReq. " + e.getMessage());
            String err = KICAResult.CODE_GET_UCPID_REQUEST_INFO_FAIL + ":" + KICAResult.MESSAGE_GET_UCPID_REQUEST_INFO_FAIL;
            throw new Exception(err);
        }
    }

    public byte[] doMydataSign(HashMap<String, String> params, byte[] message) throws Exception {
        // Same steps as doFullSign, producing SHA-256 SignedData that carries the certificate, but
        // with no accessRestrict check, and a failure at the final encoding uses
        // CODE_MYDATA_SIGN_FAIL.
        String certPath = params.get(KicaDefine.KEY_CERTPATH);
        String strDeviceId = params.get(KicaDefine.KEY_DEVICEID);
        String authPass = params.get(KicaDefine.KEY_AUTHPASS);
        String authType = params.get(KicaDefine.KEY_AUTHTYPE);
        KicaLog.d("certPath - "+certPath+" deviceId - "+strDeviceId+" authType - "+authType);
        SGAPI.init();

        String certFilePath = certPath + "signCert";
        String keyFilePath = "";
        if(authType.equals(String.valueOf(KicaDefine.TYPE_PIN))){
            keyFilePath = certPath + "signPriN";
        }else if(authType.equals(String.valueOf(KicaDefine.TYPE_PATTERN))){
            keyFilePath = certPath + "signPriP";
        }else if(authType.equals(String.valueOf(KicaDefine.TYPE_BIO))){
            keyFilePath = certPath + "signPriB";
        }
        KicaLog.d("certFilePath - "+certFilePath+" keyFilePath - "+keyFilePath);

        byte[] certFile;
        try {
            certFile = SGFile.readBytes(certFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            KicaLog.e("Failed to read certificate file. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_READCERT_FAIL + ":" + KICAResult.MESSAGE_SIGN_READCERT_FAIL;
            throw new Exception(err);
        }

        SGCertificate sgCert;
        try {
            sgCert = SGCertificateFactory.getInstance().generateCertificate(certFile);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to load certificate. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_LOADCERT_FAIL + ":" + KICAResult.MESSAGE_SIGN_LOADCERT_FAIL;
            throw new Exception(err);
        }

        byte[] keyFile;
        try {
            keyFile = SGFile.readBytes(keyFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            KicaLog.e("Failed to load privatekey. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_READKEY_FAIL + ":" + KICAResult.MESSAGE_SIGN_READKEY_FAIL;
            throw new Exception(err);
        }
        SGPrivateKey signKey;
        try {
            signKey = SGKeyFactory.getInstance().generatePrivate(keyFile, authPass);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to load privatekey. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_LOADKEY_FAIL + ":" + KICAResult.MESSAGE_SIGN_LOADKEY_FAIL;
            throw new Exception(err);
        }

        SGSignedDataGenerator sgSd = new SGSignedDataGenerator("SHA-256");

        try {
            sgSd.init(0);
            sgSd.addSignerCertificate(sgCert, signKey); // 공인인증서 정보를 추가
        } catch (SGPkcs7Exception e) {
            e.printStackTrace();
            KicaLog.e("Failed to init sign engine. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_INIT_FAIL + ":" + KICAResult.MESSAGE_SIGN_INIT_FAIL;
            throw new Exception(err);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            KicaLog.e("Failed to init add sign certificate. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_ADDCERT_FAIL + ":" + KICAResult.MESSAGE_SIGN_ADDCERT_FAIL;
            throw new Exception(err);
        }

        //원문 입력
        try {
            sgSd.update(message);
        } catch (SGPkcs7Exception e) {
            e.printStackTrace();

            KicaLog.e("Failed to load original message. " + e.getMessage());
            String err = KICAResult.CODE_SIGN_UPDATE_FAIL + ":" + KICAResult.MESSAGE_SIGN_UPDATE_FAIL;
            throw new Exception(err);
        }

        // 전자서명
        byte[] signedData_byte;
        try {
            signedData_byte = sgSd.getEncoded();
            return signedData_byte;
        } catch (SGPkcs7Exception e) {
            e.printStackTrace();

            KicaLog.e("Failed to signature. " + e.getMessage());
            String err = KICAResult.CODE_MYDATA_SIGN_FAIL + ":" + KICAResult.MESSAGE_MYDATA_SIGN_FAIL;
            throw new Exception(err);
        }
    }
}
