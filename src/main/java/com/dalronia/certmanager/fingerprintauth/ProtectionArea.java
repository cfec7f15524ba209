/*
 * Keeps a random password in a file under a given folder, encrypted under an AES key held in the
 * Android key store, and exposes the decrypted bytes through getPassword. The constructor first
 * tries to reuse stored state: it loads the key by alias, builds a CBC decrypt cipher from the IV
 * file, and decrypts the password file. If any of those steps throws a RuntimeException, it
 * regenerates everything: a new key, an encrypt cipher whose IV is written to the IV file, and a
 * new password written out encrypted. The key, the ciphers and the password are shared fields that
 * these steps fill in a fixed order.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.dalronia.securedata.SecureData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class ProtectionArea
{
	private static final String 	KEY_STORE_TYPE 					= "AndroidKeyStore";
	private static final String 	KEY_STORE_ALIAS					= "DalroNiaFingerprint";
	private static final String 	ENCRYPTED_CERT_PASSWORD_FILE_NAME = "DalroNiaFingerprint.key";
	private static final String 	IV_FILE_NAME					= "DalroNiaFingerprint.iv";
	private static final int 		AES128_PADDING_LENGTH 			= 16;
	/**
	 * Password length bounds in bytes: 9 * 16 = 144 and 17 * 16 = 272.
	 */
	private static final int 		PASSWORD_SIZE_MIN 				= 9 * AES128_PADDING_LENGTH;
	private static final int 		PASSWORD_SIZE_MAX 				= 17 * AES128_PADDING_LENGTH;

	private SecureRandom 			random;
	private SecretKey 				masterSecretKey;
	private KeyStore 				keyStore;
	private String 					passwordFilePath;
	private String 					ivFilePath;
	private SecureData 				password;
	private Cipher 					masterEncCipher;
	private Cipher 					masterDecCipher;
	
	public ProtectionArea(String folderPath)
	{
		// Both paths join folderPath and a fixed name with "/", so a folderPath that ends in a
		// slash yields a doubled separator.
		this.passwordFilePath = folderPath + "/" + ENCRYPTED_CERT_PASSWORD_FILE_NAME;
		this.ivFilePath = folderPath + "/" + IV_FILE_NAME;
		password = new SecureData();
		random = new SecureRandom();
		
		loadKeyStore();
		try
		{
			// Order matters: the decrypt cipher needs masterSecretKey from loadMasterKey, and
			// loadPassword needs that cipher.
			loadMasterKey();
			generateDecCipher();
			loadPassword();
		}
		catch(RuntimeException e)
		{
			// A missing IV or password file or a failed decryption ends up here, and the
			// constructor then builds a new key, IV and password, overwriting both files.
			generateAll();
		}
	}
	
	/**
	 * Returns the shared SecureData field itself, which loadPassword or generatePassword filled.
	 */
	public SecureData getPassword()
	{
		return password;
	}

	/**
	 * Any IOException, including a missing file, becomes a plain RuntimeException, so the
	 * constructor falls back to generateAll.
	 */
	private byte[] loadIV()
	{
		try
		{
			return readBinFile(ivFilePath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Requires masterSecretKey to be loaded first, and the IV read from disk must be the one the
	 * encrypt cipher chose when the password file was written.
	 */
	private void generateDecCipher()
	{
		byte iv[] = loadIV();
		
		try
		{
			masterDecCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			masterDecCipher.init(Cipher.DECRYPT_MODE, masterSecretKey, new IvParameterSpec(iv));
		} 
		catch (NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeyException | InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Decrypts the whole file in one doFinal call; read, block-size or padding failures become
	 * RuntimeException, which makes the constructor regenerate.
	 */
	private void loadPassword()
	{
		byte cryptPassword[] = null;
		byte plainPassword[] = null;
		try
		{
			cryptPassword = readBinFile(passwordFilePath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
		try
		{
			plainPassword = masterDecCipher.doFinal(cryptPassword);
		} catch (IllegalBlockSizeException | BadPaddingException e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
		password.setData(plainPassword);
	}

	private void loadKeyStore()
	{
		try
		{
			keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
			// The Android key store is loaded with no stream and no password.
			keyStore.load(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			throw new KoscomFingerprintAuthException("키스토어 로딩에 실패했습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_KEYSTORE_LOADING.name(), FingerprintCertManager.ERRORCODE.ERROR_KEYSTORE_LOADING.getErrorCode());
		}
	}

	/**
	 * Reads the entry without a protection parameter; a null entry or one that is not a secret key
	 * throws KoscomFingerprintAuthException with code 0.
	 */
	private void loadMasterKey()
	{
		KeyStore.Entry entry;
		try
		{
			entry = keyStore.getEntry(KEY_STORE_ALIAS, null);
		} catch (NoSuchAlgorithmException | UnrecoverableEntryException
				| KeyStoreException e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("Couldn't get entry", 0);
		}
		
		if(entry == null)
		{
			throw new KoscomFingerprintAuthException("Couldn't get entry", 0);
		}
		
		if (!(entry instanceof KeyStore.SecretKeyEntry))
		{
			throw new KoscomFingerprintAuthException("Unmatched entry", 0);
		}
		
		masterSecretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
	}

	/**
	 * Creates a 128-bit AES/CBC/PKCS7 key inside the key store under the fixed alias, usable
	 * without user authentication; the key is not returned, so loadMasterKey must read it back.
	 */
	private void generateMasterKey()
	{
		byte iv[] = new byte[16];
		random.nextBytes(iv);
		try
		{
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE_TYPE);
			keyGenerator.init(new KeyGenParameterSpec.Builder(
					KEY_STORE_ALIAS,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				.setAlgorithmParameterSpec(new IvParameterSpec(iv))
				.setUserAuthenticationRequired(false)
				.setKeySize(128).build());
			keyGenerator.generateKey();
		}
		catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e)
		{
			e.printStackTrace();
		}
	}

	private void generateEncCipher()
	{
		try
		{
			masterEncCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// No IV is given, so the cipher picks its own; saveIV reads that IV from this same
			// cipher.
			masterEncCipher.init(Cipher.ENCRYPT_MODE, masterSecretKey);
		} 
		catch (NoSuchAlgorithmException | NoSuchPaddingException
				| InvalidKeyException e)
		{
			e.printStackTrace();
		}
	}

	private void saveIV()
	{
		byte iv[] = masterEncCipher.getIV();
		
		try
		{
			writeBinFile(ivFilePath, iv);
		} catch (IOException e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("Couldn't save IV", 0);
		}
	}

	private void generatePassword()
	{
		// The length is 144 + nextInt(128), which gives 144 to 271 bytes; for example, a draw of
		// 10 gives 154 bytes, which PKCS7 pads to 160 bytes of ciphertext.
		int byteLength = PASSWORD_SIZE_MIN + random.nextInt(PASSWORD_SIZE_MAX - PASSWORD_SIZE_MIN);
		byte plainPassword[] = new byte[byteLength];
		random.nextBytes(plainPassword);
		// The plain bytes go to the shared SecureData before the finally block overwrites
		// plainPassword.
		password.setData(plainPassword);
		
		byte[] cryptPassword = null;
		try
		{
			cryptPassword = masterEncCipher.doFinal(plainPassword);
			writeBinFile(passwordFilePath, cryptPassword);
		} 
		catch (IllegalBlockSizeException | BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("Couldn't save password", 0);
		}
		finally
		{
			// overwrite the plain and encrypted password buffers
			if(cryptPassword != null)
				random.nextBytes(cryptPassword);
			random.nextBytes(plainPassword);
		}
	}

	/**
	 * The order is required: the key must exist before it is loaded, the encrypt cipher needs the
	 * loaded key, and the saved IV and the encrypted password both come from that cipher.
	 */
	private void generateAll()
	{
		loadKeyStore();
		generateMasterKey();
		loadMasterKey();
		generateEncCipher();
		saveIV();
		generatePassword();
	}
	
	private byte[] readBinFile(String filePath) throws IOException
	{
		FileInputStream fis = new FileInputStream(new File(filePath));
		// The buffer is sized from the file's channel size and filled by one read call.
		byte[] binFile = new byte[(int)fis.getChannel().size()];
		fis.read(binFile);
		
		fis.close();
		return binFile;
	}
	
	private void writeBinFile(String filePath, byte[] file) throws IOException
	{
		// Creates or truncates the file, then writes the whole array.
		FileOutputStream fos = new FileOutputStream(new File(filePath));
		fos.write(file);
		
		fos.flush();
		fos.close();
	}
}
