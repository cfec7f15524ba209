/*
 * Derives the cipher key and the MAC key in two separate PBKDF2 runs, each with its own salt
 * getter and key size, instead of splitting one output. initFromPassword derives both through
 * deriveKeySpec. initFromBytes splits caller-supplied bytes by the configured sizes, and
 * initFromKeys adopts keys as given. Only the password path records an iteration value; the other
 * two reset it to -1.
 */
package com.quarira.transkey.pbkdf;

import com.quarira.transkey.pattern.zhanghai.ObjectDecoder;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PbkdfKeyDerivation extends KeyDerivationBase 
{
    /**
     * Private here, unlike the protected field in the 64-byte variant, so subclasses read it only
     * through getIterations.
     */
    private int iterations = -1;
    
    @Override
    public void initFromPassword(String password, int iterations) 
        throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException 
    {
        // Fields are assigned one after another, so if a later step throws, the fields already set
        // stay replaced while the rest keep their earlier values.
        cipher     = Cipher.getInstance(getCipherTransformation());
        cipherKey  = deriveKeySpec(getPrfAlgorithm(), getCipherKeyAlgorithm(), password, getCipherSalt(), iterations, getCipherKeySize());        
        mac        = Mac.getInstance(getMacAlgorithm());
        // Uses the same password, PRF and iteration value as the cipher key, but with the MAC
        // salt, the MAC algorithm and the MAC key size.
        macKey     = deriveKeySpec(getPrfAlgorithm(), getMacAlgorithm(), password, getMacSalt(), iterations, getMacKeySize());
        this.iterations = iterations;
    }
    
    /**
     * Validates the password and iteration value on every call and turns keySize from bits into
     * bytes for PBKDF2; for example, 256 bits gives 32 bytes.
     */
    private static SecretKeySpec deriveKeySpec(String prfAlg, String algorithm, String password, byte[] salt, int iterations, final int keySize) 
        throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException 
    {
        if (password.length() == 0) 
        {
            final String exStr =  decodeString("");
            throw new IllegalArgumentException(exStr);
        }
        // The same accepted ranges as the 64-byte variant: 1 to 30 as exponents of two, and 64 and
        // above as literal counts.
        if (iterations < 1 || (iterations >= 31 && iterations < 64)) 
        {
            final String exStr = ObjectDecoder.decodeString("");
            throw new IllegalArgumentException(exStr);
        }
        
        // values below 31 are an exponent of two, larger values a literal count
        byte[] cipherKeyKey = PBKDF.pbkdf2(prfAlg, password.getBytes( decodeString("")), salt, iterations < 64 ? 1 << iterations : iterations, keySize / 8);
        // The derived bytes become a key tagged with the target algorithm name, not with the PRF
        // name.
        final SecretKeySpec dervKey = new SecretKeySpec(cipherKeyKey, algorithm);
        return dervKey;
    }
    
    @Override
    public int getKeyLength() {
        return (getCipherKeySize() + getMacKeySize()) / 8;
    }

    @Override
    public void initFromBytes(byte[] keyMaterial) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException 
    {
        // With the default 256-bit sizes, exactly 64 bytes are required: bytes 0 to 31 for the
        // cipher key and 32 to 63 for the MAC key.
        final int cipherKeyLen = getCipherKeySize() / 8;
        final int macKeyLen = getMacKeySize() / 8;

        // A wrong length throws before any field is changed.
        if (keyMaterial.length != cipherKeyLen + macKeyLen) {
            final String exStr = ObjectDecoder.decodeString("");
            throw new InvalidKeySpecException(exStr);
        }

        cipher = Cipher.getInstance(getCipherTransformation());
        cipherKey = new SecretKeySpec(keyMaterial, 0, cipherKeyLen, getCipherKeyAlgorithm());        
        mac = Mac.getInstance(getMacAlgorithm());
        macKey = new SecretKeySpec(keyMaterial, cipherKeyLen, macKeyLen, getMacAlgorithm());
        
        iterations = -1;
    }

    /**
     * Adopts the caller's key objects unchanged and does no validation.
     */
    @Override
    public void initFromKeys(SecretKeySpec cipherKey, SecretKeySpec macKey) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException 
    {
        cipher = Cipher.getInstance(getCipherTransformation());
        this.cipherKey = cipherKey;        
        mac = Mac.getInstance(getMacAlgorithm());
        this.macKey = macKey;
        
        iterations = -1;
    }

    @Override
    public KeyDerivationBase newInstance() {
        return new PbkdfKeyDerivation(); 
    }

    public String getPrfAlgorithm() {
        return "";
    }

    @Override
    public String getDescription() {
        return ObjectDecoder.decodeString("");
    }
    
    public String getCipherKeyAlgorithm() 
    {
    		final String key = ObjectDecoder.decodeString("");
    		return key;
    }

    public String getMacAlgorithm() {
        return "";
    }
    
    /**
     * Separate getters let a subclass give the cipher key and the MAC key different salts; both
     * return new zero-length arrays here.
     */
    public byte[] getMacSalt() {
        return new byte[]{};
	}
    public byte[] getCipherSalt() {
        return new byte[]{};
	}

	@Override
	public int getIterations() 
	{
		return iterations;
	}

	/**
	 * Probes only the cipher transformation and, on success, replaces the cipher field; the MAC
	 * algorithm is not checked.
	 */
	@Override
	public boolean isSupported() 
	{
	    try 
	    {
	        cipher = Cipher.getInstance(getCipherTransformation());
	    } 
	    catch (Exception e) 
	    {
	        return false;
	    }
	    return true;		
	}

	public String getCipherTransformation() {
		return decodeString("");
	}

	/**
	 * Sizes are in bits; getKeyLength and initFromBytes divide them by 8.
	 */
	public int getCipherKeySize() 
	{
		return 256;
	}

	public int getMacKeySize() 
	{
		return 256;
	}
}
