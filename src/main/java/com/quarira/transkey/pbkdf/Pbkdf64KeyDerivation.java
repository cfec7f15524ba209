/*
 * Runs PBKDF2 once for 64 bytes and splits the result into a 32-byte cipher key and a 32-byte MAC
 * key; it can also take ready keys or raw key bytes instead. Algorithm names, the transformation,
 * sizes and salt come from overridable getters, so a subclass can change just the MAC algorithm
 * and description. The iterations field keeps the password-based count, and the other two init
 * paths reset it to -1.
 */
package com.quarira.transkey.pbkdf;

import com.quarira.transkey.Utils;
import com.quarira.transkey.crypto.SecurityProvider;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf64KeyDerivation extends KeyDerivationBase 
{
	/**
	 * -1 means the current keys did not come from a password.
	 */
	protected int iterations = -1;

	@Override
    public void initFromPassword(String password, int iteration) 
        throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException 
    {
        // An empty password is rejected before any derivation work.
        if (password.length() == 0) 
        {
            final String _ex = SecurityProvider.decode("");
            throw new IllegalArgumentException(_ex);
        }
        // Values 1 to 30 are read as exponents of two and values from 64 up as literal round
        // counts. 0, negatives and 31 to 63 throw; 1 << 31 would already be negative. Example: 10
        // gives 1 << 10 = 1024 rounds, while 100 gives 100 rounds.
        if (iteration < 1 || (iteration >= 31 && iteration < 64)) 
        {
            final String _ex = SecurityProvider.decode("");
            throw new IllegalArgumentException(_ex);
        }
        
        // one 64-byte derivation: first half cipher key, second half MAC key
        final byte[] cipherKeyKey   = 
            PBKDF.pbkdf2(
                    getPrfAlgorithm(), 
                    password.getBytes(SecurityProvider.decode("")), 
                    getSalt(), 
                    iteration < 64 ? 1 << iteration : iteration, 
                    64);
        
        // Cipher and Mac objects are only instantiated here; the keys are kept in separate fields
        // for callers to use with them.
        cipher = Cipher.getInstance(getCipherTransformation());
        // Bytes 0 to 31 of the derived output become the cipher key and bytes 32 to 63 the MAC
        // key.
        cipherKey = new SecretKeySpec(Utils.copyOfRange(cipherKeyKey, 0, 32), getCipherKeyAlgorithm());        
        mac = Mac.getInstance(getMacAlgorithm());
        macKey = new SecretKeySpec(Utils.copyOfRange(cipherKeyKey, 32, 64), getMacAlgorithm());
        
        // Stores the value as given, exponent or literal count, not the expanded number of rounds.
        iterations = iteration;
    }
    
	/**
	 * Adopts the caller's key objects as they are, with no length or algorithm check.
	 */
	@Override
	public void initFromKeys(SecretKeySpec cipherKey, SecretKeySpec macKey) 
	    throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException 
	{
        cipher = Cipher.getInstance(getCipherTransformation());
        this.cipherKey = cipherKey;        
        mac = Mac.getInstance(getMacAlgorithm());
        this.macKey = macKey;
        
        iterations = -1;
	}

    @Override
	public void initFromBytes(byte[] keyMaterial) 
	    throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException
    {
        // Sizes are in bits; with the default 256 each, the key material must be exactly 32 + 32 =
        // 64 bytes.
        final int cipherKeyLen = getCipherKeySize() / 8;
        final int macKeyLen = getMacKeySize() / 8;

        if (keyMaterial.length != cipherKeyLen + macKeyLen) 
        {
            final String _ex = SecurityProvider.decode("");
            throw new InvalidKeySpecException(_ex);
        }

        cipher = Cipher.getInstance(getCipherTransformation());
        // The first cipherKeyLen bytes form the cipher key and the next macKeyLen bytes the MAC
        // key.
        cipherKey = new SecretKeySpec(keyMaterial, 0, cipherKeyLen, getCipherKeyAlgorithm());        
        mac = Mac.getInstance(getMacAlgorithm());
        macKey = new SecretKeySpec(keyMaterial, cipherKeyLen, macKeyLen, getMacAlgorithm());
        
        iterations = -1;
	}

    /**
     * A subclass can override this to supply a salt; this one returns a new zero-length array on
     * each call.
     */
    public byte[] getSalt() 
    {
        return new byte[]{};
	}

	public String getCipherKeyAlgorithm() 
	{
		return  SecurityProvider.decode("");
	}

	@Override
    public KeyDerivationBase newInstance() 
    {
        return new Pbkdf64KeyDerivation();
    }

	public String getCipherTransformation() 
	{
		return  SecurityProvider.decode("");
	}

	/**
	 * Only the cipher transformation is probed, and a successful probe replaces the cipher field;
	 * the MAC algorithm is not checked.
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

	@Override
	public int getKeyLength() 
	{
		// Bits to bytes: (256 + 256) / 8 = 64.
		return (getMacKeySize() + getCipherKeySize()) / 8;
	}

	public String getMacAlgorithm() 
	{
		return "";
	}

	@Override
	public int getIterations() 
	{
		// Returns the value passed to initFromPassword, or -1 after initFromKeys or initFromBytes.
		return iterations;
	}

	@Override
	public String getDescription() 
	{
		return  SecurityProvider.decode("");
	}

    public String getPrfAlgorithm() 
    {
		return  SecurityProvider.decode("");
	}

	public int getCipherKeySize() 
	{
		return 256;
	}

	public int getMacKeySize() 
	{
		return 256;
	}
}
