/*
 * Defines the contract shared by the key-derivation variants: a subclass fills the four protected
 * fields through one of its three init methods, and callers then read the cipher, the MAC and
 * their keys. newInstance makes a fresh object of the same variant. isSupported, getKeyLength,
 * getDescription and getIterations report on that variant. A static helper turns an encoded
 * literal back into text.
 */
package com.quarira.transkey.pbkdf;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyDerivationBase 
{
    /**
     * Null until an init method runs, then replaced by whichever init method ran last.
     */
    protected Cipher cipher;
    protected Mac mac;
    protected SecretKeySpec cipherKey;
    protected SecretKeySpec macKey;
    
    public abstract void initFromPassword(String password, int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException;
    public abstract void initFromKeys(SecretKeySpec cipherKey, SecretKeySpec macKey) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException;
    public abstract void initFromBytes(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException;
    public abstract KeyDerivationBase newInstance();
    public abstract boolean isSupported();
    public abstract int getKeyLength();
    public abstract String getDescription();
    public abstract int getIterations();

    /**
     * Walks from the last character toward the first, two at a time, XOR-ing the character at
     * index k with 24 and the one before it with 125. For a 3-character string the keys by index
     * are 24, 125, 24. A non-String argument throws ClassCastException, and null throws
     * NullPointerException at length().
     */
    public static String decodeString(Object strObj) 
    { 
        String s = (String)strObj;
        int len = s.length();
        char[] chars = new char[len];
        int k = len - 1;
        while (k >= 0) {
            char c = s.charAt(k);
            int n = k - 1;
            chars[k] = (char) (24 ^ c);
            if (n < 0) {
                break;
            }
            k = n - 1;
            char c2 = s.charAt(n);
            chars[n] = (char) (125 ^ c2);
        }
        return new String(chars);
        
    }

}
