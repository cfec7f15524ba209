/*
 * Registers and checks a user's PIN, storing it encrypted and hex-encoded through the PINDBHelper
 * instance. regPin encrypts with an Android Keystore key pair under the alias "pin" plus the user
 * when hardware support is reported, otherwise with the wrap key, and inserts the row. authPin
 * reads that row back, decrypts it by the same rule and compares the bytes with the input.
 * checkOsUpgrade compares the SDK level with the one last kept in the "authenticator" preferences.
 * When the level differs, it re-encrypts the stored PIN under the keystore key pair.
 */
package com.alnolia.dorvelix.authenticator.pin.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alnolia.dorvelix.authenticator.common.auth.crypto.AndroidKeyStore;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.Arrays;

public class PinVerification {
	public static boolean authPin(Context ctx, String user, String keyID, byte[] inPin) 
    {
        PINDBHelper dbh = PINDBHelper.getInstance(ctx);
        String pinValue = dbh.getValue(user, keyID);
        byte[] pin_encrypt = ByteHelper.hexToByteArray(pinValue);

        byte[] pin = null;
        

        try 
        {
            // Picks the key by the same isHWSupported test that regPin uses to encrypt, so both
            // sides choose the same key while that test gives the same answer.
            if(AndroidKeyStore.isHWSupported())
            {
            	java.security.PrivateKey kp = AndroidKeyStore.getHWAuthKeyPair("pin"+user);
            	pin = AndroidKeyStore.decryptEncryptedKeyData(kp, pin_encrypt);
                CustomLog.logSystem("FIDO", "Android Key Store에 키 로드");
            }
            else
            {
            	pin = WrapKey.decryptWithWrapkey(ctx, pin_encrypt);
                CustomLog.logSystem("FIDO", "Wrap Key로 로드");
            }
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			return false;
		}
                
        // Compares the decrypted PIN with the input byte for byte. Any failure to load or decrypt
        // has already returned false.
        if(!Arrays.equals(pin, inPin))
        {
        	return false;
        }
        return true;
    }
	
	public static boolean regPin(Context ctx, byte[] pin, String user) 
    {
        PINDBHelper dbh = PINDBHelper.getInstance(ctx);
        byte[] pin_encrypt = null;

        try 
        {
            if(AndroidKeyStore.isHWSupported())
            {
                // Gives the public half of the key pair for alias "pin"+user; authPin later
                // fetches the private half by the same alias.
                java.security.interfaces.RSAPublicKey kp = AndroidKeyStore.setHWAuthKeyPair(ctx,"pin"+user);
                pin_encrypt = AndroidKeyStore.encryptRawKey(kp, pin);
                CustomLog.logSystem("FIDO", "Android Key Store에 키 저장");
            }
            else
            {
                pin_encrypt = WrapKey.encryptWithWrapkey(ctx, pin);
                CustomLog.logSystem("FIDO", "Wrap Key로 저장");
            }
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			return false;
		}

		// Both fail-count arguments start at "0".
		int failCnt = 0;
        String dataHex = ByteHelper.byteArrayToHexString(pin_encrypt);

        // The row uses the literal key id "keyid", the same literal checkOsUpgrade passes when it
        // rewrites the row. The last argument "Pin" sits where checkOsUpgrade passes the value
        // from getAuthType.
        if (!(dbh.insertDB(user, "keyid", dataHex, String.valueOf(failCnt), String.valueOf(failCnt), "Pin")))
        {
        	return false;
        }

        return true;
    }
	
	// OS Upgrade 체크
	public static int checkOsUpgrade(Context ctx, String user, String keyID)
    {
        SharedPreferences prefs;
        // Returns 2 when the SDK level equals the stored "pinver". On the first run the default is
        // the current level, so that case also returns 2. Returns 1 after re-encrypting the PIN.
        // Returns 0 on any exception or failed insert, which leaves pinver untouched so the next
        // call tries again.
        int nowVersion = Build.VERSION.SDK_INT;
        
        prefs = ctx.getSharedPreferences("authenticator", Context.MODE_PRIVATE);
        int oldVersion = prefs.getInt("pinver", nowVersion);
                        
        CustomLog.logSystem("FIDO", "pinver : " + oldVersion + "curent version :" + nowVersion);
        if(nowVersion != oldVersion)
        {
            CustomLog.logSystem("FIDO", "pin changed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        	PINDBHelper dbh = PINDBHelper.getInstance(ctx);
            String pinValue = dbh.getValue(user,keyID);
            byte[] pin_encrypt = ByteHelper.hexToByteArray(pinValue);
            byte[] pin = null;
            
            try 
            {
                // The stored PIN is decrypted with the wrap key, or with the "pin"+user key pair
                // if that gives null, then encrypted again with the "pin"+user key pair before a
                // new row is inserted.
                pin = WrapKey.decryptWithWrapkey(ctx, pin_encrypt);
                if (pin == null)
                {
                    pin = AndroidKeyStore.decryptEncryptedKeyData(AndroidKeyStore.getHWAuthKeyPair("pin"+user), pin_encrypt);
                }
                // Re-encryption always uses the keystore key pair, with no isHWSupported test.
                java.security.interfaces.RSAPublicKey kp = AndroidKeyStore.setHWAuthKeyPair(ctx, "pin"+user);
                byte[] pin_encrypt_hw = AndroidKeyStore.encryptRawKey(kp, pin);
                // The auth type of the existing row is read and passed on, so the new row carries
                // the same one.
                String authID=dbh.getAuthType(user);
                boolean res = dbh.insertDB(user, "keyid", ByteHelper.byteArrayToHexString(pin_encrypt_hw), String.valueOf(0), String.valueOf(0), authID);
                CustomLog.logSystem("FIDO", "pinDBHelper : " + res);

                // pinver advances only when insertDB succeeded; a failed insert or an exception
                // keeps the old value.
                if (!res)
                {
                    return 0;
                }
                SharedPreferences.Editor cut = prefs.edit();
                cut.putInt("pinver", nowVersion);
                // commit writes the preference synchronously before 1 is returned.
                cut.commit();

                return 1;
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                return 0; 
            }
        }
        else
        {
            // Storing pinver even when it is unchanged records the level on the first run, when
            // the preference was absent, so a later SDK change is detected.
            SharedPreferences.Editor cut = prefs.edit();
            cut.putInt("pinver", nowVersion);
            cut.commit();

        	return 2;
        }
    }
}
