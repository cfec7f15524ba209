package com.quarira.transkey.crypto;

import android.util.Base64;

import com.quarira.transkey.Global;
import com.quarira.transkey.cmvp.TransKeyCMVP;
import com.quarira.transkey.LogTags;
import com.quarira.transkey.pattern.zhanghai.ObjectDecoder;
import com.quarira.transkey.util.RandomSource;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * RSA helper for sending the encrypted value of the key
 */
public class RsaHelper {

    public static String mode = "";

    /**
     * Keypad data encrypt and wrap
     *
     * @param publicKeyStr  - public key string
     * @param seed          - seed
     * @param decrypted_txt - data to encrypt
     * @return EncryptedWrapped_Txt - length information, wrapped encrypted data and seed, or null when encryption fails
     */
    public static String encryptAndWrap(String publicKeyStr, String seed, byte[] decrypted_txt) {

        String EncryptedWrapped_Txt;
        try {
            byte[] encryptedBytes = rsaEncrypt(publicKeyStr, decrypted_txt);

            /**
             * Base64-encoded cipher text
             */
            String Encrypted_Txt = String.format(LogTags.decode(""), Base64.encodeToString(encryptedBytes, Base64.DEFAULT)).replace(ObjectDecoder.decode((Object) ""), "");
            String Encrypted_Txt_Dummy = randomString(256 - Encrypted_Txt.length());

            String Encrypted_Txt_Dummy_Length_String = String.valueOf(Encrypted_Txt.length());
            String seed_Length_String = String.valueOf(seed.length());

            int Encrypted_Txt_String_Length = Encrypted_Txt_Dummy_Length_String.length();
            int seed_Length_String_Length = seed_Length_String.length();

            /**
             * Left-pads both length strings towards four characters
             */
            for (int i = 0; i < (4 - Encrypted_Txt_String_Length); i++)
                Encrypted_Txt_Dummy_Length_String = LogTags.decode("").concat(Encrypted_Txt_Dummy_Length_String);

            for (int i = 0; i < (4 - seed_Length_String_Length); i++)
                seed_Length_String = ObjectDecoder.decode((Object) "").concat(seed_Length_String);

            /**
             * Cipher text length, cipher text, random filler up to 256 characters, seed length, seed
             */
            EncryptedWrapped_Txt =
                    Encrypted_Txt_Dummy_Length_String +
                            Encrypted_Txt +
                            Encrypted_Txt_Dummy +
                            seed_Length_String +
                            seed;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return EncryptedWrapped_Txt.replace(LogTags.decode(""), "");
    }

    private static String wrapBase64(String section, byte[] encrypted) {
        String enc = String.format(LogTags.decode(""), Base64.encodeToString(encrypted, Base64.DEFAULT));

        return section + enc;
    }
    /**
     * RSA-encrypts the data with the base64-encoded public key
     */
    private static byte[] rsaEncrypt(String publicKeyStr, byte[] decrypted_txt)
            throws Exception {
        byte[] decodedPubKey = Base64.decode(publicKeyStr, Base64.DEFAULT); // base64-decoded public key bytes
        java.security.spec.X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec(decodedPubKey); // decoded (original) public key value
        KeyFactory kf = KeyFactory.getInstance(LogTags.decode(""));
        Key pubKey = kf.generatePublic(x509PublicKey);

        // encrypt
        if (Global.useModule == 1) {
            ASN1Object pubKeyStruct;
            pubKeyStruct = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded()).parsePublicKey();
            TransKeyCMVP tk = new TransKeyCMVP();
            return tk.encryptRSA(decrypted_txt, decrypted_txt.length, pubKeyStruct.getEncoded(), pubKeyStruct.getEncoded().length, mode.equalsIgnoreCase(ObjectDecoder.decode((Object) "")) ? 12 : 1);
        } else {
            Cipher rsaCipher = Cipher.getInstance(LogTags.decode("") + (mode.equalsIgnoreCase(ObjectDecoder.decode((Object) "")) ? LogTags.decode("") : ObjectDecoder.decode((Object) "")));
            rsaCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, pubKey);
            return rsaCipher.doFinal(decrypted_txt);
        }
    }

    /**
     * Wraps the first data as in encryptAndWrap and appends the second data, encrypted with the same key
     *
     * @param publicKeyStr  - public key string
     * @param seed          - seed
     * @param pin_enc_nonce - data to encrypt and wrap
     * @param pin_enc_pin   - data to encrypt and append
     * @return wrapped encrypted data, or null when encryption fails
     */
    public static String encrypt(String publicKeyStr, String seed, byte[] pin_enc_nonce, byte[] pin_enc_pin)
           {
        try {
            String encrypted = encryptAndWrap(publicKeyStr, seed, pin_enc_nonce);
            if (encrypted == null)
                return null;
            encrypted = wrapBase64(encrypted, rsaEncrypt(publicKeyStr, pin_enc_pin));

            return encrypted.replace(ObjectDecoder.decode((Object) ""), "");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /* Random filler of lowercase letters and digits */
    private static String randomString(int length) {
        RandomSource r = RandomSource.getInstance();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; ++i)
            if (r.nextBoolean())
                sb.append((char) (r.nextInt(26) + 'a'));
            else
                sb.append(r.nextInt(10));

        return sb.toString();
    }
}
