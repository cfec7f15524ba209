package com.ellazo.kezc.cert.util;

import com.ellazo.kezc.cert.vo.CertPath;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.cmp.cmd.General;
import com.sg.welleza.api.cmp.cmd.Initialization;
import com.sg.welleza.api.cmp.cmd.KeyRecovery;
import com.sg.welleza.api.cmp.cmd.KeyUpdate;
import com.sg.welleza.api.cmp.cmd.Revocation;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;

/**
 * CMP 요청을 처리하는 클래스.
 */
public class CMPUtil
{
    private CMPConnection connection = null;
    /**
     * Default storage root. The one-argument constructor sets it to the same value again.
     */
    private String certPath = CertPath.certpath;

    static {
        // Runs once, when the class loads, before any request or key operation in this class.
        SGAPI.init();
    }

    public static String getCertPath(CMPUtil util) {
        return util.certPath;
    }

    /**
     * CMPUtil 생성자. 
     *
     * @param connection	접속 객체
     */
    public CMPUtil( CMPConnection connection ) {
        this.connection = connection;
        this.certPath = CertPath.certpath;
    }

    /**
     * CMPUtil 생성자. 
     *
     * @param connection	접속 객체
     */
    public CMPUtil( CMPConnection connection, String ppath ) {
        this.connection = connection;
        this.certPath = ppath;
    }

    /**
     * CMP 서버로 부터 인증기관 인증서를 요청한다
     *
     * @param userInfo	사용자 정보
     * @return	인증기관 인증서
     * @exception CMPException	CMP 요청 실패시 발생
     */
    public SGCertificate getIssuerCert(UserInfo userInfo) throws CMPException
    {
        // Uses the connection without opening or closing it. The methods below call it between
        // connect() and close(), so it shares their session.
        General req = new General(userInfo);
        req.setConnection(connection);
        req.execute();
        return req.getIssuerCert();
    }

    /**
     * CMP 서버로 부터 인증서 정지를 요청한다
     *
     * @param userInfo	사용자 정보
     * @exception CMPException	CMP 요청 실패시 발생
     */
    public void doCertificateHold(UserInfo userInfo) throws CMPException, IOException
    {
        // A hold is sent as a revocation with reason code 6 (certificateHold).
        doRevocation(userInfo , 6);
    }

    /**
     * CMP 서버로 부터 인증서 폐지를 요청한다
     *
     * @param userInfo	사용자 정보
     * @exception CMPException	CMP 요청 실패시 발생
     */
    public void doRevocation(UserInfo userInfo) throws CMPException, IOException
    {
        // The connection is opened first and closed in finally, so it is released even when the
        // issuer lookup or the request throws.
        connection.connect();
        try {
            Revocation req = new Revocation(userInfo);
            req.setIssuerCert(getIssuerCert(userInfo));
            req.setConnection(connection);
            req.setListener(new CMPNoopSuccessListener(this));
            req.execute();
        } finally {
            connection.close();
        }
    }

    /**
     * CMP 서버로 부터 인증서 폐지를 요청한다
     *
     * @param userInfo	사용자 정보
     * @exception CMPException	CMP 요청 실패시 발생
     */
    public void doRevocation(UserInfo userInfo , int reason) throws CMPException, IOException
    {
        connection.connect();
        try {
            Revocation req = new Revocation(userInfo);
            req.setIssuerCert(getIssuerCert(userInfo));
            req.setConnection(connection);
            req.setReason(reason);
            // Differs from the overload without a reason only by setReason and the listener class.
            req.setListener(new CMPNoopSuccessListenerAlt(this));
            req.execute();
        } finally {
            connection.close();
        }
    }

    /**
     * 인증서를 복구하고, 파일스토리지에 저장한다.
     * @param userInfo	사용자 정보
     * @throws CMPException	CMP 요청 실패시 발생
     * @throws IOException	IO 오류 발생
     */
    public void doRecovery(UserInfo userInfo) throws CMPException, IOException {
        connection.connect();
        try {
            KeyRecovery req = new KeyRecovery(userInfo);
            req.setIssuerCert(getIssuerCert(userInfo));
            // Key backup is turned off for recovery, update and initial issuance alike.
            req.setKeyBackup(false);
            req.setConnection(connection);
            // Storing the result is left to the listener, which receives this instance and
            // userInfo.
            req.setListener(new CertSaveListener(this, userInfo));
            req.execute();
        } finally {
            connection.close();
        }
    }

    /**
     * 인증서를 갱신하고, 파일스토리지에 저장한다.
     *
     * @param userInfo	사용자 정보
     * @throws CMPException	CMP 요청 실패시 발생
     * @throws IOException	IO 오류 발생
     */
    public void doUpdate(UserInfo userInfo) throws CMPException, IOException {
        connection.connect();
        try {
            KeyUpdate req = new KeyUpdate(userInfo);
            req.setIssuerCert(getIssuerCert(userInfo));
            req.setKeyBackup(false);
            req.setConnection(connection);
            req.setListener(new CertSaveAltListener(this, userInfo));
            req.execute();
        } finally {
            connection.close();
        }
    }

    /**
     * 인증서를 발급하고, 파일스토리지에 저장한다.
     *
     * @param userInfo	사용자 정보
     * @throws CMPException	CMP 요청 실패시 발생
     * @throws IOException	IO 오류 발생
     */
    public void doInitialize(UserInfo userInfo) throws CMPException, IOException {
        connection.connect();
        try {
            Initialization req = new Initialization(userInfo);
            req.setIssuerCert(getIssuerCert(userInfo));
            req.setKeyBackup(false);
            req.setConnection(connection);
            req.setListener(new CertSaveWrapListener(this, userInfo));
            req.execute();
        } finally {
            connection.close();
        }
    }

    /**
     * 발급된 인증서 및 개인키를 파일스토리지에 저장한다.
     *
     * @param certPath	파일스토리지 경로
     * @throws IOException	IO 오류 발생
     */
    public void saveCertificate(String certPath, UserInfo userInfo,
                                byte[] caPubs, SGCertificate signCert, SGCertificate kmCert) throws IOException
    {
        PrivateKey privKey = null;
        SGPrivateKey priKey = null;
        File dir = null;

        // 서명키 개인키 생성
        if (!userInfo.getSignKeyPair().getPrivate().getKeyType().toUpperCase().equals("RAW"))
            throw new IllegalStateException("sign private key is not raw");
        privKey = ((RAWPrivateKey) userInfo.getSignKeyPair().getPrivate()).getPrivateKey();
        // The signing key is encrypted with the password and the user's random value. The km key
        // below gets the password only.
        priKey = new SGPrivateKeyGenerator(privKey).generate(userInfo.getPassword(), userInfo.getRandom());

        // 저장경로 생성
        String certPath2 = certPath + CommonUtil.getOrgName(signCert.getSubjectDN()) + "/USER/" + signCert.getSubjectDN() + "/";
        dir = new File(certPath2);
        if (dir.exists() == false) {
            // The result of mkdirs is not checked.
            dir.mkdirs();
        }

        // 키관리 개인키 생성
        if(userInfo.getKmKeyPair() != null) {
            if (!userInfo.getKmKeyPair().getPrivate().getKeyType().toUpperCase().equals("RAW"))
                throw new IllegalStateException("km private key is not raw");
            privKey = ((RAWPrivateKey) userInfo.getKmKeyPair().getPrivate()).getPrivateKey();
        }
        else
            privKey = null;

        // 개인키 저장
        SGFile.writeBytes(priKey.getEncoded() , certPath2+"signPri.key" );

        // 서명 인증서 저장
        SGFile.writeBytes(signCert.getEncoded(), certPath2+"signCert.der");


        // 키관리 개인키 저장
        if(privKey!=null) {
            SGPrivateKey kmPrivKey = new SGPrivateKeyGenerator(privKey).generate(userInfo.getPassword());
            SGFile.writeBytes(kmPrivKey.getEncoded(), certPath2+"kmPri.key");
            // kmCert must be non-null whenever userInfo has a km key pair.
            SGFile.writeBytes(kmCert.getEncoded(), certPath2+"kmCert.der");
        }

        // ca인증서 저장
        SGFile.writeBytes( caPubs ,certPath2+  "CaPubs");
    }




    /**
     * Signs signData with SHA256withRSA, using the key file and certificate file given by path.
     * Any exception is printed and returns null instead of throwing.
     */
    public static byte[] signData(String certPath2,String signCert,String signPri,String password,byte[] signData)  {

        try {
            NPKIPrivateKey npkiPrivateKey = new NPKIPrivateKey(SGFile.readBytes(signPri), 0, password);
            NPKICertificate npkiCertificate = new NPKICertificate(SGFile.readBytes(signCert));
            SGSigner signer = new SGSigner("SHA256withRSA");
            signer.init(npkiPrivateKey,npkiCertificate);
            signer.update(signData);
            byte[] retVal = signer.sign();
            return retVal;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Returns the random value held in the decrypted key file, or null on any exception.
     */
    public static byte[] getRbytes(String signPri,String password) {

        try {
            NPKIPrivateKey npkiPrivateKey = new NPKIPrivateKey(SGFile.readBytes(signPri), 0, password);
            return npkiPrivateKey.getRandom();
        }catch (Exception e){
            return null;
        }

    }



}
