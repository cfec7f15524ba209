/*
 * Stores byte values in a private SharedPreferences file, encrypting each with AES-GCM under a
 * 256-bit key kept in the Android key store and saving the result as Base64 text. init must be
 * called once to create the singleton before getInstance returns it, and the constructor fetches
 * or creates the key. Reads go through get, which decodes and decrypts; writes go through the
 * inner Transaction, which encrypts, encodes and commits through one editor. The entry under
 * BIO_ENCRYPT_KEY is only Base64-encoded, not encrypted, and getAllBioId leaves it out.
 */
package com.dalronia.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.dalronia.securedata.SecureData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class BioSharedPreferences {
    private final SharedPreferences sharedPref;
    /**
     * Null if getSecretKey failed; every encrypt and decrypt then fails inside its catch and
     * returns null.
     */
    private final SecretKey secretKey;
    
    private static final String KeyStoreName = "AndroidKeyStore";
    private static final String KeyStoreAlias = "Bio Cloud";
    private static final String CipherTransformation = "AES/GCM/NoPadding";
    private static final int KeyStoreKeySize = 256;
    /**
     * The same 12-byte GCM nonce is used for every encrypt and decrypt call, so no nonce is stored
     * with the ciphertext.
     */
    private static final byte[] CipherIV = new byte[]{
        0,0,0,0,
        0,0,0,0,
        0,0,0,0 // 12bytes
    };
	/**
	 * Preference key of the one unencrypted entry, which setBioCrypto writes and getBioCrypto
	 * reads.
	 */
	private final String BIO_ENCRYPT_KEY = "BioCrypto";
    
    private BioSharedPreferences(final Context context) {
        // The class's full name serves as the preferences file name, opened in private mode.
        this.sharedPref = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        
        this.secretKey = getSecretKey();
    }
    
    /**
     * Decrypts with the shared key, the fixed nonce and a 128-bit tag; a wrong key or altered data
     * fails the tag check as a BadPaddingException, which is caught and yields null.
     */
    private byte[] decrypt(byte[] crypt) {
        try {
            final GCMParameterSpec spec = new GCMParameterSpec(128, CipherIV);
            final Cipher cipher = Cipher.getInstance(CipherTransformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            return cipher.doFinal(crypt);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns null when the id has no entry, an empty array when the stored string is empty (as
     * put writes for empty input), and otherwise the decrypted bytes. It also returns null when
     * Base64 decoding fails, decodes to nothing, or decryption fails.
     */
    public byte[] get(final String id) {
        final String bioStr = sharedPref.getString(id, null);
        if (bioStr == null) {
            return null;
        }
        if (bioStr.isEmpty()) {
            return new byte[0];
        }
        return Optional.of(bioStr)
                .filter(s -> s.length() > 0)
                .flatMap(s -> {
                    try { return Optional.ofNullable(Base64.decode(bioStr, Base64.DEFAULT)); } catch(Exception ignore) { return Optional.empty(); }
                })
                .filter(s -> s.length > 0)
                .flatMap(s -> {
                    try { return Optional.ofNullable(decrypt(s)); } catch(Exception ignore) { return Optional.empty(); }
                })
                .orElse(null);
    }
    
    /**
     * Maps the three outcomes of get onto strings: null stays null, an empty array gives "", and
     * other bytes are decoded as UTF-8.
     */
    public String getString(final String id) {
        final byte[] bio = get(id);
        if (bio == null) {
            return null;
        }
        if (bio.length == 0) {
            return "";
        }
        return new String(bio, StandardCharsets.UTF_8);
    }
    
    /**
     * Wraps the decrypted bytes in SecureData and then zeroes the local array in finally, even if
     * the constructor throws; returns null when get does.
     */
    public SecureData getBio(final String id) {
        final byte[] bio = get(id);
        if (bio != null) {
            try {
                return new SecureData(bio);
            } finally {
                Arrays.fill(bio, (byte)0);
            }
        }
        return null;
    }
    
    /**
     * True for any array from get, including the empty one stored for empty input; false for a
     * missing entry or one that fails to decode or decrypt. The bytes are zeroed before returning.
     */
    public boolean hasBio(final String id) {
        final byte[] bio = get(id);
        if (bio != null) {
            Arrays.fill(bio, (byte)0);
            return true;
        }
        return false;
    }
    
    /**
     * Encrypts and commits at once. A null plainBio removes the entry, an empty one stores "", and
     * an encryption failure throws IllegalStateException before the editor is touched.
     */
    public void setBio(final String id, final byte[] plainBio) {
        new Transaction().put(id, plainBio)
                .commit();
    }
    
    public void removeBio(final String id) {
        new Transaction().remove(id)
                .commit();
    }
    
    /**
     * Walks the key set from getAll, which includes the BIO_ENCRYPT_KEY entry, and commits one
     * removal per key.
     */
    public void removeAllBio() {
        for (final String id : sharedPref.getAll().keySet()) {
            removeBio(id);
        }
    }
    
    /**
     * Lists every stored key except BIO_ENCRYPT_KEY.
     */
    public List<String> getAllBioId() {
        return sharedPref.getAll().keySet().stream()
				.filter(bioId -> !bioId.equals(BIO_ENCRYPT_KEY))
				.collect(Collectors.toList());
    }

    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    private static BioSharedPreferences theInstance;
    public static BioSharedPreferences getInstance() {
        return theInstance;
    }
    /**
     * Creation is double-checked under the class lock; only the first call's context is used, and
     * later calls do nothing.
     */
    public static void init(Context context) {
        if (theInstance == null) {
            synchronized(BioSharedPreferences.class){
                if (theInstance == null) {
                    theInstance = new BioSharedPreferences(context);
                }
            }
        }
    }
    
    /**
     * On first use, creates a 256-bit AES-GCM key under the alias with no padding and with
     * randomized encryption turned off, which lets callers supply the fixed nonce, then reads the
     * key back by alias. Any checked failure is printed and returns null.
     */
    private static SecretKey getSecretKey() {
        try {
            final KeyStore keyStore = KeyStore.getInstance(KeyStoreName);
            keyStore.load(null);
            if (!keyStore.containsAlias(KeyStoreAlias)) {
                final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        KeyStoreAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(KeyStoreKeySize)
                        .setRandomizedEncryptionRequired(false)
                        .build();

                final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KeyStoreName);
                generator.init(spec);
                generator.generateKey();
            }
            return ((KeyStore.SecretKeyEntry)keyStore.getEntry(KeyStoreAlias, null)).getSecretKey();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
    /**
     * Stores bioCrypto Base64-encoded but not encrypted; a null argument removes the entry and an
     * empty one stores "". Returns false only if building or committing the edit throws.
     */
    public boolean setBioCrypto(byte[] bioCrypto) {
		try {
			new BioSharedPreferences.Transaction().putBioCrypto(BIO_ENCRYPT_KEY, bioCrypto)
					.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    
    /**
     * Returns null when nothing is stored, and an empty array when the stored string is empty or
     * decodes to no bytes or fails to decode; otherwise it returns the decoded bytes with no
     * decryption.
     */
    public byte[] getBioCrypto() {
		String data = sharedPref.getString(BIO_ENCRYPT_KEY, null);
		if (data == null) {
			return null;
		}
		return Optional.of(data).filter(str -> str.length() > 0)
				.flatMap(str -> {
					try {
						return Optional.ofNullable(Base64.decode(data, Base64.DEFAULT));
					} catch (Exception ignore) {
						return Optional.empty();
					}
				})
				.filter(bytes1 -> bytes1.length > 0)
				.orElseGet(() -> new byte[0]);
	}
    
    /**
     * Gathers edits on one editor of the outer instance; nothing is saved until commit, and calls
     * chain because each returns this.
     */
    public class Transaction {
        private final SharedPreferences.Editor editor;
        
        public Transaction() {
            this.editor = BioSharedPreferences.this.sharedPref.edit();
        }
        
        /**
         * Mirrors decrypt with the same key, nonce and 128-bit tag, so the output is the input
         * length plus 16 tag bytes; for example, 20 bytes in gives 36 out. Returns null on any
         * caught failure.
         */
        private byte[] encrypt(byte[] plain) {
            try {
                final GCMParameterSpec spec = new GCMParameterSpec(128, CipherIV);
                final Cipher cipher = Cipher.getInstance(CipherTransformation);
                cipher.init(Cipher.ENCRYPT_MODE, BioSharedPreferences.this.secretKey, spec);
                return cipher.doFinal(plain);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A null value removes the id; an empty array skips encryption and stores "", which get
         * maps back to an empty array. Any other value is stored as ciphertext in Base64 without
         * line breaks.
         */
        public BioSharedPreferences.Transaction put(final String id, final byte[] plainBio) {
            if (plainBio == null) {
                editor.remove(id);
                return this;
            }
            final String bioStr = Optional.of(plainBio)
                    .filter(s -> s.length > 0)
                    .map(s -> Optional.ofNullable(encrypt(s)).orElseThrow(() -> new IllegalStateException("Unable to encrypt data")))
                    .map(s -> Base64.encodeToString(s, Base64.NO_WRAP))
                    .orElse("");
            editor.putString(id, bioStr);
            return this;
        }

        public BioSharedPreferences.Transaction remove(final String id) {
            editor.remove(id);
            return this;
        }

        public BioSharedPreferences.Transaction commit() {
            // editor.commit writes synchronously.
            editor.commit();
            return this;
        }

		/**
		 * Handles null and empty input the same way as put, but the bytes are only Base64-encoded,
		 * not encrypted.
		 */
		public BioSharedPreferences.Transaction putBioCrypto(final String key, final byte[] bioCrypto) {
			if (bioCrypto == null) {
				editor.remove(key);
				return this;
			}
			final String bioStr = Optional.of(bioCrypto)
					.filter(s -> s.length > 0)
					.map(s -> Base64.encodeToString(s, Base64.NO_WRAP))
					.orElse("");
			editor.putString(key, bioStr);
			return this;
		}
    }
}
