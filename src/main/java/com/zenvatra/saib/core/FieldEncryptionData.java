/*
 * Holds encrypted input fields for a scraping component and turns them back into plain bytes when
 * asked. Fields are registered through putEncData or putSeedEncData: parseEncData validates and
 * copies the key material, then a FieldEncryptionData goes into the component's encrypted-input
 * map and the raw string into its input JSON. Later, decodeField or getDecodedFieldWrapper look
 * the field up and route it through decodeInputData, which picks the matching cipher from an
 * integer type code. getEncType maps configuration names to those codes, and clearEncInputInfos
 * hands the stored buffers to ByteBuf.clearMemory.
 */
package com.zenvatra.saib.core;

import android.util.Base64;

import androidx.annotation.Keep;

import com.zenvatra.saib.api.AIBException;
import com.zenvatra.saib.api.AIBScrapping;
import com.zenvatra.saib.api.SmartAIBSDK;
import com.zenvatra.saib.core.crypto.CustomCrypto;
import com.zenvatra.saib.core.crypto.SeedEcbCipher;
import com.zenvatra.saib.core.crypto.seed.CustomSeedUtil;
import com.zenvatra.saib.core.logging.Logger;
import com.zenvatra.saib.core.security.cipher.aes.AesCbcCipher;
import com.zenvatra.saib.util.AES;
import com.zenvatra.saib.util.ByteBuf;
import com.zenvatra.saib.util.CustomBase64;
import com.zenvatra.saib.util.KeyGenerator;
import com.nshc.nfilter.util.NFilterUtils;
import com.quarira.transkey.TransKeyCipher;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The androidx Keep annotation stops shrinking from stripping or renaming the public fields and
 * static methods. Each instance holds one field's ciphertext plus the type code and key parts
 * needed to decrypt it.
 */
@Keep
public class FieldEncryptionData {
    /**
     * Raw bytes of the field value as supplied, normally ciphertext in the text form its type
     * expects (Base64, hex or plain). putEncData produces them with the platform default charset.
     */
    public byte[] mInputData;
    /**
     * One of the type constants at the bottom of the class; decodeInputData chooses its branch
     * from this value alone.
     */
    public int mEncType;
    /**
     * Key parts in the order decodeInputData reads them, such as key then IV for AES, or public
     * key then cowork key for NFILTER_VARIABLE. Stays null for types parseEncData has no rule for,
     * such as NONE and NFILTER_FIXED.
     */
    public byte[][] mEncInfo = null;


    /**
     * Walks every stored entry and hands its input bytes and each key part to ByteBuf.clearMemory.
     * The map entries themselves stay in place, so a later decodeField still finds the field and
     * decrypts whatever the buffers then hold. A null component or map returns quietly.
     */
    public static void clearEncInputInfos(AIBScrapping scrapping) {
        if (scrapping == null) {
            return;
        }

        HashMap<String, FieldEncryptionData> encInputs = scrapping.getEncInputData();

        if (encInputs == null) {
            return;
        }

        Collection<FieldEncryptionData> encDatas = encInputs.values();

        Iterator<FieldEncryptionData> iter = encDatas.iterator();

        while (iter.hasNext()) {
            FieldEncryptionData data = iter.next();

            ByteBuf.clearMemory(data.mInputData);

            // The length check skips entries whose key parts were never set.
            if (data.mEncInfo != null && data.mEncInfo.length > 0) {
                for (int i = 0; i < data.mEncInfo.length; i++) {
                    ByteBuf.clearMemory(data.mEncInfo[i]);
                }
            }
        }
    }

    /**
     * Returns the plain bytes of one field. A field in the encrypted-input map is decrypted with
     * its stored type and key parts; any other field falls back to the raw string in the input
     * JSON. Either path may return null, because the value is absent or because decryption failed,
     * and the caller cannot tell which. The component is dereferenced first, so it must not be
     * null.
     */
    public static byte[] decodeField(AIBScrapping scrapping, String field) {
        String colValue = null;
        HashMap<String, FieldEncryptionData> encInputs = scrapping.getEncInputData();

        // The map lookup comes first because putEncData also writes the ciphertext into the input
        // JSON; reading the JSON first would return ciphertext instead of the plain value.
        if (encInputs != null && encInputs.containsKey(field)) {
            FieldEncryptionData typedata = encInputs.get(field);

            // Passing null as the text parameter makes decodeInputData use the stored key parts
            // directly instead of parsing them from a string.
            return decodeInputData(null, typedata.mInputData, typedata.mEncType, typedata.mEncInfo);
        } else {
            colValue = scrapping.getInputJsonStringValue(field);

            if (colValue == null) {
                Logger.log(field + " NOT ENCRYPTED : " + field + " IS NULL");
                return null;
            } else {
                Logger.log(field + " NOT ENCRYPTED");
                // The unencrypted fallback converts with the platform default charset, the same
                // conversion putEncData uses for its bytes.
                return colValue.getBytes();
            }
        }
    }

    /**
     * Central decryptor: encType selects the cipher and inputData is the ciphertext. Key parts
     * come from the text in inputVal or, when inputVal is null, from the encInfo varargs as
     * stored. Every failure (missing key parts, a wrong count, a bad key, a thrown cipher
     * exception) is logged and yields null rather than an exception. NONE hands back inputData
     * itself. COMBINE and codes matching no branch return null.
     */
    public static byte[] decodeInputData(String inputVal, byte[] inputData, int encType, byte[]... encInfo) {
        byte[] result = null;
        byte[][] encInfos = null;
        // inputVal is the configuration text used by the COMBINE path. It is converted into the
        // same byte-array shape parseEncData would produce, so both paths share the branches
        // below.
        if (inputVal != null) {
            // NONE and NFILTER_FIXED take no key parts, so any text given for them is ignored.
            if (encType == NONE || encType == NFILTER_FIXED) {
                encInfos = null;
            } else if (encType == SEED128 || encType == RSA || encType == SEED128BASE64_FIXED || encType == KISA_SEED128BASE64_2019) {
                // SEED128BASE64_FIXED carries a key index, not a key: text "3" becomes the single
                // byte 3, which getFixedSeed128Key later turns into a key. The other types here
                // use the text's bytes directly as the key or key tag.
                encInfos = new byte[][]{encType == SEED128BASE64_FIXED ? new byte[]{(byte) Integer.parseInt(inputVal)} : inputVal.getBytes()};
            } else if (encType == NFILTER_VARIABLE || encType == AES256BASE64_CBC_PKCS7 || encType == AES128BASE64_CBC_PKCS5PADDING || encType == AES256BASE64_CBC_PKCS5PADDING) {
                // Two-part types expect "first|second", for example key|iv for AES or
                // publicKey|coworkKey for NFILTER_VARIABLE. The pipe is escaped because split
                // takes a regular expression.
                String[] encPara = inputVal.split("\\|");
                encInfos = new byte[][]{encPara[0].getBytes(), encPara[1].getBytes()};
            } else if (encType == MTRANSKEY_CIPHER_DATA || encType == MTRANSKEY_CIPHER_DATA_EX || encType == MTRANSKEY_CIPHER_DATA_EX_PADDING) {
                // The transkey secure key arrives Base64 encoded and is decoded to raw bytes here.
                encInfos = new byte[][]{CustomBase64.decode(inputVal, Base64.NO_WRAP)};
            }
        } else {
            // Calling with no trailing arguments yields an empty array, not null, so the count
            // checks below reject it for any type that needs a key.
            encInfos = encInfo;
        }

        if (encType == NONE) {
            result = inputData;
        } else if (encType == SEED128) {
            // Configuration problems are logged and return null before any decryption is
            // attempted.
            if (encInfos == null) {
                Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(SEED128)");
                return result;
            } else if (encInfos.length != 1) {
                Logger.logWarning("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfos.length + " 필요갯수: 1(SEED128KEY)");
                return result;
            } else {
                byte[] decodeKey = encInfos[0];
                try {
                    // The key bytes go to CustomCrypto.decryptBytes unchanged; an exception is
                    // printed and leaves result null.
                    result = CustomCrypto.decryptBytes(inputData, decodeKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (encType == NFILTER_FIXED) {
            // NFILTER_FIXED uses no key part: the input is read as text and handed to the
            // NFilterUtils singleton, whose return value becomes the result.
            result = NFilterUtils.getInstance().nSaferDecryptWithBase64(new String(inputData));
        } else if (encType == NFILTER_VARIABLE) {
            if (encInfos == null) {
                Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE)");
                return result;
            } else if (encInfos.length != 2) {
                Logger.logWarning("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. :  입력갯수:" + encInfos.length + " 필요갯수: 2(PUBLICKEY, COWORKKEY)");
                return result;
            } else {
                byte[] publicKeyBuff = encInfos[0];
                byte[] coworkKeyBuff = encInfos[1];

                if (publicKeyBuff == null) {
                    Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE / PUBLICKEY)");
                    return result;
                } else if (coworkKeyBuff == null) {
                    Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE / COWORKKEY)");
                    return result;
                } else {
                    String publicKey = new String(publicKeyBuff);
                    String coworkKey = new String(coworkKeyBuff);

                    // Both NFilter codes are obtained from KeyGenerator using the public key text,
                    // then combined with the cowork key into an AES key string. The input is a hex
                    // string, converted to bytes before AES decryption with that key.
                    byte[] publicCodeArray = KeyGenerator.getInstance().getNFilterPublicCode(publicKey);
                    byte[] nfilterPrivateCode = KeyGenerator.getInstance().getNFilterPrivateCode(publicKey);
                    String aesKey = KeyGenerator.getInstance().getAESKey(coworkKey, new String(publicCodeArray), new String(nfilterPrivateCode));
                    result = AES.decrypt(KeyGenerator.getInstance().hexToByteArray(new String(inputData)), aesKey.getBytes());
                }
            }
        } else if (encType == MTRANSKEY_CIPHER_DATA || encType == MTRANSKEY_CIPHER_DATA_EX || encType == MTRANSKEY_CIPHER_DATA_EX_PADDING) {
            if (encInfos == null) {
                Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(MTRANSKEY)");
                return result;
            } else if (encInfos.length != 1) {
                Logger.logWarning("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfos.length + " 필요갯수:1");
                return result;
            } else {
                byte[] secureKey = encInfos[0];
                // Fixed-size receive buffer. The transkey cipher writes a zero-terminated plain
                // value into it, so at most 59 bytes of plain data can come back.
                final int CLEAR_DATA_MAX_LEN = 60;
                // Keys shorter than 16 bytes are rejected before the cipher is built; longer keys
                // are passed on as they are.
                if (secureKey.length < 16) {
                    Logger.logWarning("[설정오류] 키 길이가 잘못되었습니다. : 입력길이:" + secureKey.length + " 필요길이 >= 16");
                    return result;
                } else {
                    TransKeyCipher tkCipher;
                    tkCipher = new TransKeyCipher("SEED");
                    tkCipher.setSecureKey(secureKey);

                    byte[] recData = new byte[CLEAR_DATA_MAX_LEN];
                    // Clearing first means a decrypt that writes nothing leaves a zero at index 0,
                    // which the length scan below reads as failure.
                    ByteBuf.clearMemory(recData);

                    // The three transkey types differ only in which decrypt call receives the
                    // input text; all write into recData the same way.
                    if (encType == MTRANSKEY_CIPHER_DATA) {
                        tkCipher.getDecryptCipherData(new String(inputData), recData);
                    } else if (encType == MTRANSKEY_CIPHER_DATA_EX) {
                        tkCipher.getDecryptCipherDataEx(new String(inputData), recData);
                    } else if (encType == MTRANSKEY_CIPHER_DATA_EX_PADDING) {
                        tkCipher.getDecryptCipherDataExWithPadding(new String(inputData), recData);
                    }

                    // Finds the terminating zero. For a plain value "1234" the zero sits at index
                    // 4, so len becomes 4 and a 4-byte result is copied out.
                    int len = 0;
                    for (len = 0; len < CLEAR_DATA_MAX_LEN; len++) {
                        if (recData[len] == '\0') {
                            break;
                        }
                    }

                    // a buffer without a terminating zero counts as a failed decryption
                    if (len >= CLEAR_DATA_MAX_LEN) {
                        len = 0;
                    }

                    // A zero at index 0 means an empty or failed decryption; both return null.
                    if (len == 0) {
                        Logger.logWarning(" DECRYPT(MTRANSKEY:" + encType + ") FAILED");
                        return result;
                    }

                    // Copies exactly len bytes into a fresh array, then clears the 60-byte work
                    // buffer so the plain value is left only in the returned array.
                    result = new byte[len];
                    ByteBuf.clearMemory(result);
                    ByteBuf.copyMemory(recData, 0, result, 0, len);
                    ByteBuf.clearMemory(recData);
                }
            }
        }  else if (encType == AES256BASE64_CBC_PKCS7
                || encType == AES128BASE64_CBC_PKCS5PADDING
                || encType == AES256BASE64_CBC_PKCS5PADDING) {
            // Missing key parts are logged under the specific AES type name before returning null.
            if (encInfos == null) {
                if (encType == AES256BASE64_CBC_PKCS7) {
                    Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(AES256BASE64_CBC_PKCS7)");
                } else if (encType == AES128BASE64_CBC_PKCS5PADDING) {
                    Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(AES128BASE64_CBC_PKCS5PADDING)");
                } else {
                    Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(AES256BASE64_CBC_PKCS5PADDING)");
                }
                return result;
            } else if (encInfos.length != 2) {
                Logger.logWarning("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfos.length + " 필요갯수:2");
                return result;
            } else {
                // parseEncData checks key and IV lengths on the stored path; the text form parsed
                // from inputVal reaches here without that check. The input is Base64 ciphertext,
                // decoded before AesCbcCipher.decrypt; failures are logged with the exception
                // message and return null.
                byte[] key = encInfos[0];
                byte[] iv = encInfos[1];
                try {
                    byte[] enc = Base64.decode(inputData, Base64.NO_WRAP);
                    result = AesCbcCipher.decrypt(key, iv, enc);
                } catch (Exception e) {
                    Logger.logError("복호화 실패:" + e.getMessage());
                    e.printStackTrace();
                    return result;
                }
            }
        } else if (encType == RSA) {
            if (encInfos == null) {
                Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(RSA)");
                return result;
            } else if (encInfos.length != 1) {
                Logger.logWarning("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfos.length + " 필요갯수:1");
                return result;
            } else {
                Key privateKey = null;

                // The single key part is a tag name, not key bytes. The private key is fetched by
                // that tag from SmartAIBSDK, and a missing key logs a warning and returns null.
                String tag = new String(encInfos[0]);
                privateKey = SmartAIBSDK.getRSAKey(tag);
                if (privateKey == null) {
                    Logger.logWarning("RSA 개인키가 없습니다.");
                    return result;
                }
                try {
                    Cipher cipher;
                    // RSA with PKCS#1 v1.5 padding over the Base64-decoded input. Each checked
                    // exception from cipher setup or decryption is printed and returns null.
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    byte enc[] = Base64.decode(inputData, Base64.NO_WRAP);
                    result = cipher.doFinal(enc);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return result;
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                    return result;
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                    return result;
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                    return result;
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                    return result;
                }
            }
        } else if (encType == SEED128BASE64_FIXED) {
            if (encInfos == null) {
                Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(SEED128BASE64_FIXED)");
                return result;
            } else if (encInfos.length != 1) {
                Logger.logWarning("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfos.length + " 필요갯수:1");
                return result;
            } else {
                try {
                    // The first byte of the only key part selects a built-in key. The byte is
                    // widened to int, so values outside 0 to 4, including negative bytes, take the
                    // default branch.
                    byte[] decodeKey = getFixedSeed128Key(encInfos[0][0]);
                    result = CustomCrypto.decryptBytes(inputData, decodeKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
            }
        } else if (encType == KISA_SEED128BASE64_2019) {
            if (encInfos == null) {
                Logger.logWarning("[설정오류] 암호화 데이터가 NULL입니다.(KISA_SEED128BASE64_2019)");
                return result;
            } else if (encInfos.length != 1) {
                Logger.logWarning("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfos.length + " 필요갯수: 1(KISA_SEED128BASE64_2019_KEY)");
                return result;
            } else {
                try {
                    // The Base64 input is decoded into a temporary buffer and decrypted whole by
                    // SeedEcbCipher with the raw key. The temporary buffer is zeroed after a
                    // successful decrypt.
                    byte[] tmp = CustomBase64.decode(inputData, Base64.NO_WRAP);
                    result = SeedEcbCipher.decrypt(encInfos[0], tmp, 0, tmp.length);
                    Arrays.fill(tmp, (byte) 0x00);
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Maps a configuration type name, compared case-insensitively, to its integer code. Null or
     * unrecognised names are logged as errors and map to NONE, so decodeInputData passes such a
     * field through unchanged and the JSON putEncData skips it. Configuration names and constant
     * names differ in places: "SEED128BASE64" maps to SEED128 and "KISA_SEED128_ECB_BASE64_2019"
     * maps to KISA_SEED128BASE64_2019.
     */
    public static int getEncType(String encType) {
        if (encType == null) {
            Logger.logError("UnSupported EncType :" + encType);
            return NONE;
        }

        if (encType.equalsIgnoreCase("SEED128BASE64")) {
            return SEED128;
        } else if (encType.equalsIgnoreCase("NFILTER_FIXED")) {
            return NFILTER_FIXED;
        } else if (encType.equalsIgnoreCase("NFILTER_VARIABLE")) {
            return NFILTER_VARIABLE;
        } else if (encType.equalsIgnoreCase("MTRANSKEY_CIPHER_DATA")) {
            return MTRANSKEY_CIPHER_DATA;
        } else if (encType.equalsIgnoreCase("MTRANSKEY_CIPHER_DATA_EX")) {
            return MTRANSKEY_CIPHER_DATA_EX;
        } else if (encType.equalsIgnoreCase("MTRANSKEY_CIPHER_DATA_EX_PADDING")) {
            return MTRANSKEY_CIPHER_DATA_EX_PADDING;
        } else if (encType.equalsIgnoreCase("COMBINE")) {
            return COMBINE;
        } else if (encType.equalsIgnoreCase("AES256BASE64_CBC_PKCS7")) {
            return AES256BASE64_CBC_PKCS7;
        } else if (encType.equalsIgnoreCase("RSA")) {
            return RSA;
        } else if (encType.equalsIgnoreCase("SEED128BASE64_FIXED")) {
            return SEED128BASE64_FIXED;
        } else if (encType.equalsIgnoreCase("KISA_SEED128_ECB_BASE64_2019")) {
            return KISA_SEED128BASE64_2019;
        } else if (encType.equalsIgnoreCase("AES128BASE64_CBC_PKCS5PADDING")) {
            return AES128BASE64_CBC_PKCS5PADDING;
        } else if (encType.equalsIgnoreCase("AES256BASE64_CBC_PKCS5PADDING")) {
            return AES256BASE64_CBC_PKCS5PADDING;
        } else {
            Logger.logError("UnSupported EncType :" + encType);
            return NONE;
        }
    }


    /**
     * Decrypts a field, splitting some numeric fields in two by name suffix. A request for
     * "JUMIN1" decrypts the whole "JUMIN" field and returns its first six bytes; "JUMIN2" returns
     * bytes 6 to 12. For a 13-character value "1234561234567" that gives "123456" and "1234567".
     * The full decrypted array is zero-filled once the part is copied. Names match
     * case-insensitively, and any field without a split rule goes straight to decodeField.
     */
    public static byte[] getDecodedFieldWrapper(AIBScrapping component, String field) {
        byte[] result = null;

        if (field.equalsIgnoreCase("JUMIN1")) {
            byte[] decoded = decodeField(component, "JUMIN");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 0, 6);
            Arrays.fill(decoded, (byte)0);

        } else if (field.equalsIgnoreCase("JUMIN2")) {
            byte[] decoded = decodeField(component, "JUMIN");

            if (decoded == null) {
                return decoded;
            }

            // copyOfRange pads the part with zero bytes if the value is shorter than 13 bytes, and
            // throws if it is shorter than 6.
            result = Arrays.copyOfRange(decoded, 6, 13);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("JUMINNUM1")) {
            byte[] decoded = decodeField(component, "JUMINNUM");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 0, 6);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("JUMINNUM2")) {
            byte[] decoded = decodeField(component, "JUMINNUM");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 6, 13);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("REGNUMBER1")) {
            byte[] decoded = decodeField(component, "REGNUMBER");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 0, 6);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("REGNUMBER2")) {
            byte[] decoded = decodeField(component, "REGNUMBER");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 6, 13);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("PRINTJUMIN1")) {
            byte[] decoded = decodeField(component, "PRINTJUMIN");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 0, 6);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("PRINTJUMIN2")) {
            byte[] decoded = decodeField(component, "PRINTJUMIN");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 6, 13);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("REQJUMIN1")) {
            byte[] decoded = decodeField(component, "REQJUMIN");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 0, 6);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("REQJUMIN2")) {
            byte[] decoded = decodeField(component, "REQJUMIN");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 6, 13);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("ADVANCENUM1")) {
            byte[] decoded = decodeField(component, "ADVANCENUM");

            if (decoded == null) {
                return decoded;
            }

            // ADVANCENUM splits at a different point: the first eight bytes, then bytes 8 to 11. A
            // 12-byte value "123456789012" gives "12345678" and "9012".
            result = Arrays.copyOfRange(decoded, 0, 8);
            Arrays.fill(decoded, (byte)0);
        } else if (field.equalsIgnoreCase("ADVANCENUM2")) {
            byte[] decoded = decodeField(component, "ADVANCENUM");

            if (decoded == null) {
                return decoded;
            }

            result = Arrays.copyOfRange(decoded, 8, 12);
            Arrays.fill(decoded, (byte)0);
        } else {
            result = decodeField(component, field);
        }

        return result;
    }

    /**
     * Returns a built-in key chosen by index 0 to 4, each stored as a Base64 literal and decoded
     * on every call. Any other index falls to the default branch.
     */
    public static byte[] getFixedSeed128Key(int keyIdx) {
        byte[] fixedKey = null;
        switch (keyIdx) {
            case 0:
                fixedKey = CustomBase64.decode("JEtXSUNfI0ZDX01PQklMRQ==", Base64.DEFAULT);
                break;
            case 1:
                fixedKey = CustomBase64.decode("X0tXSUNLV0lDX01PQklMRQ==", Base64.DEFAULT);
                break;
            case 2:
                fixedKey = CustomBase64.decode("S1dJQ19fS1dJQ01PQklMRQ==", Base64.DEFAULT);
                break;
            case 3:
                fixedKey = CustomBase64.decode("S1dfSUNLV19JQ01PQklMRQ==", Base64.DEFAULT);
                break;
            case 4:
                fixedKey = CustomBase64.decode("S19XX19JQ19NX09fQklMRQ==", Base64.DEFAULT);
                break;
            default:
                fixedKey = "0000000000000000".getBytes();
                break;
        }

        return fixedKey;
    }



    /**
     * Validates key parts for a type before storage and returns the array to keep in mEncInfo; any
     * violation throws AIBException with a logged configuration message. SEED128 and
     * KISA_SEED128BASE64_2019 need one 16-byte key. AES128 needs a 16-byte key and a 16-byte IV;
     * both AES256 types need a 32-byte key and a 16-byte IV. NFILTER_VARIABLE needs two parts, and
     * transkey types need one key of at least 16 bytes. SEED128BASE64_FIXED and RSA need exactly
     * one part. Other types, such as NONE, NFILTER_FIXED and COMBINE, return null.
     */
    public static byte[][] parseEncData(int encType, byte[]... encInfo) throws AIBException {
        if (encType == SEED128) {
            // A null array arrives only when a caller passes null explicitly; calling with no
            // trailing arguments gives an empty array, which fails the count check instead.
            if (encInfo == null) {
                Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(SEED128)");
                throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(SEED128)");
            } else if (encInfo.length != 1) {
                Logger.log("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수: 1(SEED128KEY)");
                throw new AIBException("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수: 1(SEED128KEY)");
            } else {
                // Returning copies for the checked types means later changes to, or clearing of,
                // the caller's arrays do not reach the stored entry.
                byte[] decodeKey = Arrays.copyOf(encInfo[0], encInfo[0].length);
                if (decodeKey.length != 16) {
                    Logger.log("[설정오류] 키 길이가 잘못되었습니다. : 입력길이:" + decodeKey.length + " 필요길이:16");
                    throw new AIBException("[설정오류] 키 길이가 잘못되었습니다. : 입력길이:" + decodeKey.length + " 필요길이:16");
                } else {
                    return new byte[][]{decodeKey};
                }
            }
        } else if (encType == AES128BASE64_CBC_PKCS5PADDING) {
            if (encInfo == null) {
                Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(AES128BASE64_CBC_PKCS5PADDING)");
                throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(AES128BASE64_CBC_PKCS5PADDING)");
            } else if (encInfo.length != 2) {
                Logger.log("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:2");
                throw new AIBException("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:2");
            } else {
                byte[] decodeKey = null;
                decodeKey = encInfo[0];
                if (decodeKey == null) {
                    Logger.log("[설정오류] KEY가 NULL입니다.");
                    throw new AIBException("[설정오류] KEY가 NULL입니다.");
                } else if (decodeKey.length != 16) {
                    Logger.log("[설정오류] 키 길이가 잘못되었습니다. : ");
                    throw new AIBException("[설정오류] 키 길이가 잘못되었습니다. : 입력키 길이:" + decodeKey.length + " 필요키길이:16");
                } else {
                    byte[] iv = encInfo[1];
                    if (iv == null) {
                        Logger.log("IV가 NULL입니다.");
                        throw new AIBException("IV가 NULL입니다.");
                    } else if (iv.length != 16) {
                        Logger.log("[설정오류] IV길이가 16이 아닙니다. ");
                        throw new AIBException("[설정오류] IV길이가 16이 아닙니다. ");
                    } else {
                        return new byte[][]{Arrays.copyOf(encInfo[0], encInfo[0].length), Arrays.copyOf(encInfo[1], encInfo[1].length)};
                    }
                }
            }
        } else if (encType == NFILTER_VARIABLE) {
            if (encInfo == null) {
                Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE)");
                throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE)");
            } else if (encInfo.length != 2) {
                Logger.log("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. :  입력갯수:" + encInfo.length + " 필요갯수: 2(PUBLICKEY, COWORKKEY)");
                throw new AIBException("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. :  입력갯수:" + encInfo.length + " 필요갯수: 2(PUBLICKEY, COWORKKEY)");
            } else {
                byte[] publicKeyBuff = Arrays.copyOf(encInfo[0], encInfo[0].length);
                byte[] coworkKeyBuff = Arrays.copyOf(encInfo[1], encInfo[1].length);
                if (publicKeyBuff == null) {
                    Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE / PUBLICKEY)");
                    throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE / PUBLICKEY)");
                } else if (coworkKeyBuff == null) {
                    Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE / COWORKKEY)");
                    throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(NFILTER_VARIABLE / COWORKKEY)");
                } else {
                    return new byte[][]{publicKeyBuff, coworkKeyBuff};
                }
            }
        } else if (encType == MTRANSKEY_CIPHER_DATA || encType == MTRANSKEY_CIPHER_DATA_EX || encType == MTRANSKEY_CIPHER_DATA_EX_PADDING) {
            if (encInfo == null) {
                Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(MTRANSKEY)");
                throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(MTRANSKEY)");
            } else if (encInfo.length != 1) {
                Logger.log("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:1");
                throw new AIBException("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:1");
            } else {
                byte[] secureKey = Arrays.copyOf(encInfo[0], encInfo[0].length);
                if (secureKey.length < 16) {
                    Logger.log("[설정오류] 키 길이가 잘못되었습니다. : 입력길이:" + secureKey.length + " 필요길이 >= 16");
                    throw new AIBException("[설정오류] 키 길이가 잘못되었습니다. : 입력길이:" + secureKey.length + " 필요길이 >= 16");
                } else {
                    return new byte[][]{Arrays.copyOf(secureKey, secureKey.length)};
                }
            }
        } else if (encType == SEED128BASE64_FIXED) {
            if (encInfo == null) {
                Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(SEED128BASE64_FIXED)");
                throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(SEED128BASE64_FIXED)");
            } else if (encInfo.length != 1) {
                Logger.log("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:1");
                throw new AIBException("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:1");
            } else {
                // SEED128BASE64_FIXED and RSA hand back the caller's own array uncopied, so the
                // stored entry shares it with the caller.
                return encInfo;
            }
        } else if (encType == RSA) {
            if (encInfo == null) {
                Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(RSA)");
                throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(RSA)");
            } else if (encInfo.length != 1) {
                Logger.log("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:1");
                throw new AIBException("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:1");
            } else {
                return encInfo;
            }
        } else if (encType == AES256BASE64_CBC_PKCS7 || encType == AES256BASE64_CBC_PKCS5PADDING) {
            if (encInfo == null) {
                Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(AES256BASE64_CBC_PKCS5Padding) :" + encType);
                throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(AES256BASE64_CBC_PKCS5Padding) :" + encType);
            } else if (encInfo.length != 2) {
                Logger.log("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:2");
                throw new AIBException("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수:2");
            } else {
                byte[] decodeKey = null;
                decodeKey = encInfo[0];
                if (decodeKey == null) {
                    Logger.log("[설정오류] KEY가 NULL입니다.");
                    throw new AIBException("[설정오류] KEY가 NULL입니다.");
                } else if (decodeKey.length != 32) {
                    Logger.log("[설정오류] 키 길이가 잘못되었습니다. : ");
                    throw new AIBException("[설정오류] 키 길이가 잘못되었습니다. : 입력키 길이:" + decodeKey.length + " 필요키길이:32");
                } else {
                    byte[] iv = encInfo[1];
                    if (iv == null) {
                        Logger.log("IV가 NULL입니다.");
                        throw new AIBException("IV가 NULL입니다.");
                    } else if (iv.length != 16) {
                        Logger.log("[설정오류] IV길이가 16이 아닙니다. ");
                        throw new AIBException("[설정오류] IV길이가 16이 아닙니다. ");
                    } else {
                        return new byte[][]{Arrays.copyOf(encInfo[0], encInfo[0].length), Arrays.copyOf(encInfo[1], encInfo[1].length)};
                    }
                }
            }
        } else if (encType == KISA_SEED128BASE64_2019) {
            if (encInfo == null) {
                Logger.log("[설정오류] 암호화 데이터가 NULL입니다.(KISA_SEED128_ECB_BASE64_2019)");
                throw new AIBException("[설정오류] 암호화 데이터가 NULL입니다.(KISA_SEED128_ECB_BASE64_2019)");
            } else if (encInfo.length != 1) {
                Logger.log("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수: 1(KISA_SEED128_ECB_BASE64_2019 KEY)");
                throw new AIBException("[설정오류] 암호화 데이터 인자 갯수가 잘못되었습니다. : 입력갯수:" + encInfo.length + " 필요갯수: 1(KISA_SEED128_ECB_BASE64_2019 KEY)");
            } else {
                byte[] decodeKey = Arrays.copyOf(encInfo[0], encInfo[0].length);
                if (decodeKey.length != 16) {
                    Logger.log("[설정오류] 키 길이가 잘못되었습니다. : 입력길이:" + decodeKey.length + " 필요길이:16");
                    throw new AIBException("[설정오류] 키 길이가 잘못되었습니다. : 입력길이:" + decodeKey.length + " 필요길이:16");
                } else {
                    return new byte[][]{decodeKey};
                }
            }
        }

        return null;
    }

    /**
     * Registers one encrypted field. parseEncData validates and copies the key parts and throws
     * before anything is stored if they are wrong. The new entry replaces any earlier entry for
     * the same field in the component's map. The ciphertext string also goes into the input JSON;
     * a JSON error is only printed, and the map entry stays in place.
     */
    public static void putEncData(AIBScrapping component, String field, String data, int encType, byte[]... encInfo) throws AIBException {
        byte[][] encInfos = parseEncData(encType, encInfo);
        FieldEncryptionData encData = new FieldEncryptionData();
        encData.mEncType = encType;
        // Converted with the platform default charset, matching the fallback conversion in
        // decodeField.
        encData.mInputData = data.getBytes();
        encData.mEncInfo = encInfos;

        component.getEncInputData().put(field, encData);

        try {
            component.getInputJson().putOpt(field, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers several fields from configuration. encMap maps each field name to an object with
     * ENC_TYPE and usually ENC_PARAM, and inParam holds the field values. Each type unpacks
     * ENC_PARAM into the key parts it needs and hands them to component.putEnc; types mapped to
     * NONE are skipped. Any exception from JSON lookups, parsing or validation is logged and
     * rethrown as one AIBException carrying its message. Fields handled before the failure are not
     * rolled back here.
     */
    public static void putEncData(AIBScrapping component, JSONObject inParam, JSONObject encMap) throws AIBException {
        try {
            Iterator<?> iter = encMap.keys();
            while (iter.hasNext()) {
                String field = (String)iter.next();
                JSONObject encInfo = encMap.getJSONObject(field);
                int encType = FieldEncryptionData.getEncType(encInfo.getString("ENC_TYPE"));
                if (encType == FieldEncryptionData.SEED128) {
                    String encParam = encInfo.getString("ENC_PARAM");
                    String encData = inParam.getString(field);
                    component.putEnc(field, encData, FieldEncryptionData.SEED128, encParam.getBytes());
                } else if (encType == FieldEncryptionData.NFILTER_FIXED) {
                    String encData = inParam.getString(field);
                    component.putEnc(field, encData, FieldEncryptionData.NFILTER_FIXED);
                } else if (encType == FieldEncryptionData.NFILTER_VARIABLE) {
                    String encParam = encInfo.getString("ENC_PARAM");
                    // ENC_PARAM "publicKey|coworkKey" is split on the escaped pipe into the two
                    // key parts.
                    String[] params = encParam.split("\\|");
                    String encData = inParam.getString(field);
                    component.putEnc(field, encData, FieldEncryptionData.NFILTER_VARIABLE, params[0].getBytes(), params[1].getBytes());
                } else if (encType == FieldEncryptionData.MTRANSKEY_CIPHER_DATA || encType == FieldEncryptionData.MTRANSKEY_CIPHER_DATA_EX || encType == FieldEncryptionData.MTRANSKEY_CIPHER_DATA_EX_PADDING) {
                    String encParam = encInfo.getString("ENC_PARAM");
                    // The transkey key is Base64 in the configuration and is decoded before being
                    // passed on, matching the text path in decodeInputData.
                    byte[] encKey = CustomBase64.decode(encParam, Base64.NO_WRAP);
                    String encData = inParam.getString(field);
                    component.putEnc(field, encData, encType, encKey);
                } else if (encType == FieldEncryptionData.AES128BASE64_CBC_PKCS5PADDING || encType == FieldEncryptionData.AES256BASE64_CBC_PKCS7
                        || encType == FieldEncryptionData.AES256BASE64_CBC_PKCS5PADDING) {
                    String[] encParams = encInfo.getString("ENC_PARAM").split("\\|");
                    component.putEnc(field, inParam.getString(field), encType, encParams[0].getBytes(), encParams[1].getBytes());
                } else if (encType == FieldEncryptionData.COMBINE) {
                    // COMBINE builds one value from several parts. Each entry of ENC_INFOS carries
                    // its own ENC_TYPE, VALUE and optional ENC_PARAM and is decrypted through
                    // decodeInputData's text path. The plain parts are concatenated in array
                    // order. optString gives an empty string when ENC_PARAM is absent, which
                    // selects the plain branch below.
                    String postfix = encInfo.optString("ENC_PARAM");
                    if (encInfo.has("ENC_INFOS")) {
                        JSONArray parts = encInfo.getJSONArray("ENC_INFOS");
                        ByteArrayOutputStream cipher = new ByteArrayOutputStream();

                        for (int i = 0; i < parts.length(); i++) {
                            JSONObject subPart = parts.getJSONObject(i);
                            int subEncType = getEncType(subPart.getString("ENC_TYPE"));
                            String subData = subPart.getString("VALUE");
                            // A sub-part without ENC_PARAM passes null as text and no key parts,
                            // so only key-less types such as NONE and NFILTER_FIXED decode that
                            // way.
                            byte[] part = decodeInputData(subPart.optString("ENC_PARAM", null), subData.getBytes(), subEncType);
                            cipher.write(part);
                        }

                        // With a non-empty ENC_PARAM, the joined plain bytes are passed with that
                        // text to CustomSeedUtil.encrypt. The result is stored as a SEED128 field
                        // whose key part is the same text, so decodeField can decrypt it later.
                        // The joined buffer is zero-filled afterwards.
                        if (postfix.length() > 0) {
                            byte[] conbined = cipher.toByteArray();
                            String encryptedResult = new String(CustomSeedUtil.encrypt(conbined, postfix, true));

                            component.putEnc(field, encryptedResult, FieldEncryptionData.SEED128, postfix.getBytes());

                            Arrays.fill(conbined, (byte)0);
                        } else {
                            // Without ENC_PARAM, the joined bytes are stored as a plain string
                            // through component.put, not as an encrypted entry.
                            byte[] conbined = cipher.toByteArray();
                            String encryptedResult = new String(conbined);

                            component.put(field, encryptedResult);

                            Arrays.fill(conbined, (byte)0);
                        }
                    } else {
                        // COMBINE without ENC_INFOS is a configuration error. The message dumps
                        // inParam, and the outer catch wraps it again.
                        throw new AIBException("[설정오류] JSON값이 잘못되었습니다. :  " + inParam.toString(2));
                    }
                } else if (encType == FieldEncryptionData.RSA) {
                    // RSA reads its key tag from TAG instead of ENC_PARAM; decodeInputData later
                    // looks the private key up by that tag.
                    String encParam = encInfo.getString("TAG");
                    String encData = inParam.getString(field);
                    component.putEnc(field, encData, FieldEncryptionData.RSA, encParam.getBytes());
                } else if (encType == FieldEncryptionData.SEED128BASE64_FIXED) {
                    String encParam = encInfo.getString("ENC_PARAM");
                    // The key index text becomes one byte, so "2" gives byte 2. Integer.parseInt
                    // throws on non-numeric text, which the outer catch reports.
                    int typeIndex = Integer.parseInt(encParam);
                    String encData = inParam.getString(field);
                    byte[] encfixType = new byte[1];
                    encfixType[0] = (byte)typeIndex;
                    component.putEnc(field, encData, FieldEncryptionData.SEED128BASE64_FIXED, encfixType);
                } else if (encType == KISA_SEED128BASE64_2019) {
                    String encParam = encInfo.getString("ENC_PARAM");
                    String encData = inParam.getString(field);
                    component.putEnc(field, encData, KISA_SEED128BASE64_2019, encParam.getBytes());
                }
            }
        } catch (Exception e) {
            Logger.log("[설정오류] JSON값이 잘못되었습니다. : " + e.getMessage());
            throw new AIBException("[설정오류] JSON값이 잘못되었습니다. : " + e.getMessage() + " ");
        }
    }

    /**
     * Stores an already-encrypted SEED128 value without calling parseEncData. The key length is
     * not checked, and both arrays are assigned directly rather than copied. The input JSON
     * receives the marker text SEED_ENCRYPTED instead of the data.
     */
    public static void putSeedEncData(AIBScrapping component, String field, byte[] encData, byte[] encInfo) {
        FieldEncryptionData encDataIns = new FieldEncryptionData();
        encDataIns.mEncType = FieldEncryptionData.SEED128;
        encDataIns.mInputData = encData;
        encDataIns.mEncInfo = new byte[1][];
        encDataIns.mEncInfo[0] = encInfo;

        component.getEncInputData().put(field, encDataIns);

        try {
            component.getInputJson().putOpt(field, "SEED_ENCRYPTED");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer type codes stored in mEncType and compared by value; 13 to 16 are not used here. A
     * new type needs a constant, a name in getEncType, a rule in parseEncData, a branch in
     * decodeInputData and a branch in the JSON putEncData.
     */
    public static final int NONE = 0;
    public static final int SEED128 = 1;
    public static final int NFILTER_FIXED = 2;
    public static final int NFILTER_VARIABLE = 3;
    public static final int MTRANSKEY_CIPHER_DATA = 4;
    public static final int MTRANSKEY_CIPHER_DATA_EX = 5;
    public static final int MTRANSKEY_CIPHER_DATA_EX_PADDING = 6;
    public static final int COMBINE = 7;
    public static final int AES256BASE64_CBC_PKCS7 = 8;
    public static final int RSA = 9;
    public static final int SEED128BASE64_FIXED = 10;
    public static final int KISA_SEED128BASE64_2019 = 11;
    public static final int AES128BASE64_CBC_PKCS5PADDING = 12;
    public static final int AES256BASE64_CBC_PKCS5PADDING = 17;


    /**
     * Base field names that carry identification numbers. getDecodedFieldWrapper splits five of
     * them into two parts, but not REQBIZREGNUM. The array is public and mutable.
     */
    public static String[] JUMIN_FIELDS = {
            "JUMIN",
            "JUMINNUM",
            "REGNUMBER",
            "REQJUMIN",
            "PRINTJUMIN",
            "REQBIZREGNUM",
    };
}
