/*
 * Encrypts a text with an RSA public key built from hexadecimal modulus and exponent strings and
 * returns the ciphertext as uppercase hex. A helper runs the PKCS#1 cipher, and another turns the
 * bytes into hex. Any failure is logged and yields null.
 */
package com.zentetro.sdk.utils.secure;

import com.zentetro.sdk.utils.Logger;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

import kotlin.text.Charsets;

public class RSAUtils {

    private static String byteToHexString(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for(byte b: bytes)
            s.append(String.format("%02x", b).toUpperCase(Locale.getDefault()));
        return s.toString();
    }

    public static String getEncryptRSA(String modulusHex, String exponentHex, String input){
        String result = null;

        try {
            // Radix 16 reads the strings as non-negative numbers; malformed hex throws and ends in
            // the catch below.
            BigInteger mod = new BigInteger(modulusHex,16);
            BigInteger exponent = new BigInteger(exponentHex,16);

            RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");

            PublicKey pubKey = factory.generatePublic(spec);
            byte[] value = encryptHex(input, pubKey);
            result = byteToHexString(value);

        } catch (Exception e) {
            Logger.error(e);
        }

        return result;
    }


    private static byte[] encryptHex(String input, PublicKey pub) {
        byte[] result = null;

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            result = cipher.doFinal(input.getBytes(Charsets.UTF_8));

        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

}
