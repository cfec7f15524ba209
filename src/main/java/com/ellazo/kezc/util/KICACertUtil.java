/*
 * Wraps the SG crypto library to work with a password-protected private key and its certificate.
 * The two encryptKey overloads pass a key, a password and seed bytes to SGPrivateKeyGenerator and
 * return the encoded result. decryptKey rebuilds an SGPrivateKey from such bytes and a password
 * through SGKeyFactory. verifyCertificate signs a sample with the decrypted key and checks that
 * signature against the given certificate. The static initializer runs SGAPI.init() when the class
 * loads, before any method can be called, and exceptions raised inside the library calls are
 * caught, giving null or false instead.
 */
package com.ellazo.kezc.util;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;

import java.security.PrivateKey;

public class KICACertUtil {

    static {
        // Runs once per class load, so every method below finds the library already initialised;
        // no method repeats it.
        SGAPI.init();
    }

    /**
     * PrivateKey 를 암호화
     * @param privateKey
     * @param password
     * @return
     */
    public byte[] encryptKey(final SGPrivateKey privateKey, final String password) {
        // Stays null when generation throws, so callers must test the result for null rather than
        // catch an exception.
        byte[] result = null;
        // The seed is read from the key itself and outside the try, so a null key throws here
        // instead of returning null.
        byte[] seedRnd = privateKey.getRandom();
        try {
            result = (new SGPrivateKeyGenerator(privateKey)).generate(password, seedRnd).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same steps as the overload above, but accepts a standard java.security.PrivateKey and takes
     * the seed bytes from the caller.
     */
    public byte[] encryptKey(final PrivateKey privateKey, final String password, final byte[] seedRnd) {
        byte[] result = null;
        try {
            result = (new SGPrivateKeyGenerator(privateKey)).generate(password, seedRnd).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * SGPrivateKey 를 복호화
     * @param rawPrivate
     * @return
     */
    public SGPrivateKey decryptKey(final byte[] rawPrivate, final String password) {
        // Any exception from generatePrivate is sent to KicaLog.e, which prints it only when its
        // level allows ERROR, and null is returned.
        SGPrivateKey privateKey = null;
        try {
            SGKeyFactory factory = SGKeyFactory.getInstance();
            privateKey = factory.generatePrivate(rawPrivate, password) ;
        } catch (Exception e) {
            KicaLog.e(e.getMessage());
            e.printStackTrace();
        }
        return privateKey;
    }


    /**
     * 인증서 검증
     * @param password
     * @param cert
     * @param rawPrivate
     * @return
     */
    public boolean verifyCertificate(final String password, final byte[] cert, final byte[] rawPrivate) {
        // The sample's content does not matter: the same plainText array is signed and then
        // verified, so the default charset used by getBytes cannot cause a mismatch.
        String data = "test data";
        byte[] plainText = data.getBytes();
        //비밀번호를 이용하여 비밀키 복호화
        SGPrivateKey privateKey;
        try {
            SGKeyFactory factory = SGKeyFactory.getInstance();
            // A wrong password or unreadable key bytes end the check here with false, before the
            // certificate is parsed.
            privateKey = factory.generatePrivate(rawPrivate, password);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        //=============================
        //서명: 개인키로 서명
        SGSigner signGenerator = new SGSigner("SHA256withRSA");
        //signed data 생성
        byte[] signedMsg = null;
        try {
            // The order init, update, sign is required; each step has its own try so that any
            // failing step returns false.
            signGenerator.init(privateKey);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            return false;
        }
        try {
            signGenerator.update(plainText);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            return false;
        }
        try {
            signedMsg = signGenerator.sign();
        } catch (SGCryptoException e) {
            e.printStackTrace();
            return false;
        }

        if (signedMsg == null) {
            return false;
        }

        //=============================
        //검증: 공개키로 검증
        SGCertificate oCertificate = null;
        try {
            SGCertificateFactory certFactory = SGCertificateFactory.getInstance();
            // Unparsable certificate bytes return false here.
            oCertificate = certFactory.generateCertificate(cert);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        SGSignVerifier signVerifier = null;

        signVerifier = new SGSignVerifier("SHA256withRSA");

        try {
            // Initialising with the certificate makes the verifier check against the key carried
            // in that certificate.
            signVerifier.init(oCertificate);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            return false;
        } catch (SGException e) {
            e.printStackTrace();
            return false;
        }
        try {
            signVerifier.update(plainText);
        } catch (SGCryptoException e) {
            e.printStackTrace();
            return false;
        } catch (SGException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // True only when the signature made by the decrypted key verifies under this
            // certificate; a correct password for a key that belongs to another certificate still
            // returns false.
            if (!signVerifier.verify(signedMsg)) {
                return false;
            }
        } catch (SGException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
