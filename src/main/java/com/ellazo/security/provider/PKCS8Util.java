/*
 * Protects an RSA private key with a password by wrapping it in a PKCS#8 EncryptedPrivateKeyInfo,
 * and unwraps such a structure back into the key. An instance is built either from a private key
 * (then one of the encrypt methods fills epki) or from DER bytes (then decrypt fills priv).
 * Encryption re-parses the key encoding as a PrivateKeyInfo, can attach a random-number attribute,
 * and encrypts it either with a provider password-based SEED cipher or with a PBES2 scheme whose
 * PBKDF2 key is derived locally with HMac. Decryption picks the cipher from the algorithm OID,
 * recovers the attribute into randomNum and rebuilds the RSA key. The two inner key-derivation
 * classes are used by the encrypt and decrypt methods only as type tags that choose a path or
 * reject a call.
 */
package com.ellazo.security.provider;

import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Object;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERBitString;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.pkcs.Attribute;
import com.ellazo.security.asn1.pkcs.EncryptedPrivateKeyInfo;
import com.ellazo.security.asn1.pkcs.PBES2Parameters;
import com.ellazo.security.asn1.pkcs.PBKDF2Params;
import com.ellazo.security.asn1.pkcs.PrivateKeyInfo;
import com.ellazo.security.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.crypto.KeyParameter;
import com.ellazo.security.crypto.digests.SHA1Digest;
import com.ellazo.security.crypto.digests.SHA256Digest;
import com.ellazo.security.crypto.macs.HMac;
import com.ellazo.security.util.OID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.javax.crypto.SecretKeyFactory;
import zenvetia.core.javax.crypto.spec.IvParameterSpec;
import zenvetia.core.javax.crypto.spec.PBEParameterSpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;
import zenvetia.core.provider.pbe.PBEKey;
import zenvetia.core.provider.pbe.PBEKeyDerivation;
import zenvetia.core.provider.random.Randomizer;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

public class PKCS8Util
{
    /**
     * Iteration count for the provider password-based cipher path; set to 1024 by both
     * constructors.
     */
    private int ITERATION_COUNT;
    /**
     * Default PBKDF2 iteration count for the PBES2 methods, 2048 unless a caller passes its own
     * count.
     */
    private int ITERATION_COUNT_PBES2;
    /**
     * Default salt length in bytes; each encrypt path draws more random bytes than this and keeps
     * only the first SALT_LENGTH.
     */
    private int SALT_LENGTH;
    /**
     * Encrypted structure shared by the encrypt, decrypt, getEncoded, getKeyEncAlgorithm and
     * generateDerivedKey methods; it stays null after the key constructor until an encrypt call
     * succeeds, so those readers throw NullPointerException before then.
     */
    private EncryptedPrivateKeyInfo epki;
    /**
     * Plain key: the encrypt methods read its encoding, and decrypt overwrites it with the
     * recovered key.
     */
    private RSAPrivateCrtKey priv;
    private byte[] tempencoded;    
    /**
     * Random value carried as a PrivateKeyInfo attribute: set by setRandom, replaced by encrypt
     * when a seed is used, and filled by decrypt when the attribute is present; otherwise null.
     */
    private byte[] randomNum;

    /**
     * The cast requires an RSAPrivateCrtKey; any other PrivateKey type fails with
     * ClassCastException.
     */
    public PKCS8Util(PrivateKey prvKey) 
    {
        this.epki = null;
        this.priv = null;
        this.tempencoded = null;      
        this.ITERATION_COUNT = 1024;
        this.ITERATION_COUNT_PBES2 = 2048;
        this.SALT_LENGTH = 8;
      
        priv = (RSAPrivateCrtKey)prvKey;
    }

    /**
     * Decodes the EncryptedPrivateKeyInfo at once, so malformed bytes fail here rather than in
     * decrypt; priv stays null until decrypt runs.
     */
    public PKCS8Util(byte[] epkiEnc_p7f) {
        this.ITERATION_COUNT = 1024;
        this.ITERATION_COUNT_PBES2 = 2048;
        this.SALT_LENGTH = 8;
      
        tempencoded = epkiEnc_p7f;
        
        try {
            epki = EncryptedPrivateKeyInfo.getInstance(ASN1Object.fromByteArray(epkiEnc_p7f));

        } catch(IOException e) {
            // Parse errors surface as an unchecked IllegalArgumentException that keeps the
            // IOException as its cause.
            throw new IllegalArgumentException("=== PKCS8Util(): Failed to decode the encoded data.", e);
        }
    }

    /**
     * Stored value is the fallback seed used by every encrypt path when its randomSeed argument is
     * null.
     */
    public void setRandom(byte[] randomNum) {
        this.randomNum = randomNum;
    }

    public void encrypt(String password) 
    {
        // String.getBytes() uses the platform default charset, so the same password can give
        // different key bytes on platforms with different defaults.
        encrypt(password.getBytes(), null, new PKCS5KeyDerivation());
    }
    
    public void encryptPBES2(String password, String blockCipherAlgorithm)
    {
      // Uses the default salt length and iteration count, and labels the random attribute with
      // KISAObjectIdentifiers.id_randomNum.
      encryptPBES2(password.getBytes(), null, blockCipherAlgorithm);
    }
    
    public void encryptPBES2(String password, String blockCipherAlgorithm, String nationalOID)
    {
      System.out.println("===  encryptPBES2 password.getBytes(), null, blockCipherAlgorithm, nationalOID ===");
      // nationalOID becomes the attribute type of the embedded random number on the AES path.
      encryptPBES2(password.getBytes(), null, blockCipherAlgorithm, nationalOID, SALT_LENGTH, ITERATION_COUNT_PBES2);
    }

    public void encrypt(String password, DERObjectIdentifier pbes2OID) 
    {
        // pbes2OID, when not null, is written as the algorithm OID while the parameters still come
        // from the provider SEED cipher.
        encrypt(password.getBytes(), null, new PKCS5KeyDerivation(), pbes2OID);
    }
  
    public void encrypt(String password, byte[] randomSeed) 
    {
        encrypt(password.getBytes(), randomSeed, new PKCS5KeyDerivation());
    }

    public void encrypt(byte[] password) 
    {
        encrypt(password, null, new PKCS5KeyDerivation());
    }

    public void encrypt(byte[] password, byte[] randomSeed) 
    {
        encrypt(password, randomSeed, new PKCS5KeyDerivation());
    }
  
    /**
     * Draws len bytes from SHA1PRNG, reseeds it with the genSeed counter and draws again into the
     * same array, so only the second draw is returned.
     */
    public byte[] generateRandom(int len)
    {          
        try{
            SecureRandom       rand = SecureRandom.getInstance("SHA1PRNG");                        
            byte[]             rValue = new byte[len]; 
            rand.nextBytes(rValue);
            rand.setSeed(genSeed(100));
            rand.nextBytes(rValue);
            
            return rValue;
        } catch (NoSuchAlgorithmException e) {            
            // The missing-algorithm case becomes an unchecked exception that keeps only the
            // message.
            throw new IllegalStateException(e.getMessage());            
        }
    }  
  
    /**
     * Starts a Randomizer thread and counts yielding loop passes until it ends; the count depends
     * on thread scheduling and is returned as the seed value, and the caller blocks until the
     * thread finishes.
     */
    public int genSeed(int seedCount)
    {
        int value = 0;
        
        Thread r = new Randomizer(seedCount);
        
        r.start();
  
        while (r.isAlive())
        {
          ++value;
          
          Thread.yield();
        }
        
        return value;
    }
  
    /**
     * The kdf argument is checked only for its type; the actual key derivation is done by the
     * provider cipher from the password and pbeParamSpec.
     */
    public void encrypt(byte[] password, byte[] randomSeed, PBEKeyDerivation kdf) 
    {
        try
        {
            // 20 random bytes are drawn and the first SALT_LENGTH (8 by default) become the salt.
            byte[] salt = generateRandom(20);                                
            byte[] funSalt = new byte[SALT_LENGTH];

            System.arraycopy(salt, 0, funSalt, 0, SALT_LENGTH);

            PBEKey pbeKey = new PBEKey(password);
            
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(funSalt, ITERATION_COUNT);
            
            if(kdf instanceof PKCS5KeyDerivation)
            {
                // The parameters object is initialised with the same spec as the cipher, so its
                // encoding records the salt and count the cipher really used and decrypt can
                // rebuild them.
                AlgorithmParameters params = AlgorithmParameters.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                
                Cipher ciph = Cipher.getInstance("PBEwithSHA1andSEED-CBC2", "ZenveTia_advance");
                
                params.init(pbeParamSpec);
                
                ciph.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
                
                // An explicit seed wins; otherwise the value from setRandom or an earlier
                // encrypt/decrypt is embedded.
                if(randomSeed == null)
                {
                    randomSeed = this.randomNum;
                }
                
                // Re-parsing the key's own encoding gives a PrivateKeyInfo whose attributes can be
                // set before it is encrypted.
                PrivateKeyInfo pKeyInfo = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(priv.getEncoded()));

                if(randomSeed != null)
                {
                    Attribute attr = new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(randomSeed)));
                    
                    // The attribute set holds only this one attribute, wrapping the seed as a BIT
                    // STRING.
                    pKeyInfo.setAttributes(new DERSet(attr));
                    
                    this.randomNum = randomSeed;
                }
                
                byte[] priKeyData = pKeyInfo.getDEREncoded();
                
                byte[] encPriKey = ciph.doFinal(priKeyData);
                
                // Provider parameter bytes are parsed back into an ASN.1 object so they can sit
                // inside the AlgorithmIdentifier.
                ASN1Object seedAlgoParam = ASN1Object.fromByteArray(params.getEncoded());
                
                epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBCWithSHA1, seedAlgoParam), encPriKey);
            }
            else
            {
                throw new Exception("Unsupported PBEKeyDerivation style");
            }
        }
        catch(Exception e)
        {
            // Every failure, including an unsupported kdf type, is rethrown as
            // IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException("PKCS8Util.encrypt(): Failed to encrypt the private key by the password.", e);
        }
    }

    /**
     * Runs the same steps as the three-argument encrypt and records id_seedCBCWithSHA1 as the
     * algorithm.
     */
    public void encrypt(byte[] password, byte[] randomSeed, PBEKeyDerivation kdf, String pbeEncOID)
    {
        try
        {
            byte[] salt = generateRandom(20);                                
            byte[] funSalt = new byte[SALT_LENGTH];

            System.arraycopy(salt, 0, funSalt, 0, SALT_LENGTH);

            PBEKey pbeKey = new PBEKey(password);
            
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(funSalt, ITERATION_COUNT);
            
            if(kdf instanceof PKCS5KeyDerivation)
            {
                AlgorithmParameters params = AlgorithmParameters.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                
                Cipher ciph = Cipher.getInstance("PBEwithSHA1andSEED-CBC2", "ZenveTia_advance");
                
                params.init(pbeParamSpec);
                
                ciph.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
                
                if(randomSeed == null)
                {
                    randomSeed = this.randomNum;
                }
                
                PrivateKeyInfo pKeyInfo = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(priv.getEncoded()));

                if(randomSeed != null)
                {
                    Attribute attr = new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(randomSeed)));
                    
                    pKeyInfo.setAttributes(new DERSet(attr));

                    this.randomNum = randomSeed;
                }
                
                byte[] priKeyData = pKeyInfo.getDEREncoded();
                
                byte[] encPriKey = ciph.doFinal(priKeyData);
                
                ASN1Object seedAlgoParam = ASN1Object.fromByteArray(params.getEncoded());
                
                epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBCWithSHA1, seedAlgoParam), encPriKey);
            }
            
            else
            {
                throw new Exception("Unsupported PBEKeyDerivation style");
            }
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException("PKCS8Util.encrypt(): Failed to encrypt the private key by the password.", e);
        }
    }

    /**
     * Same steps as the three-argument encrypt; only the algorithm OID written into the result can
     * differ.
     */
    public void encrypt(byte[] password, byte[] randomSeed, PBEKeyDerivation kdf, DERObjectIdentifier pbes2OID) 
    {
        try
        {
            byte[] salt = generateRandom(20);                                
            byte[] funSalt = new byte[SALT_LENGTH];

            System.arraycopy(salt, 0, funSalt, 0, SALT_LENGTH);

            PBEKey pbeKey = new PBEKey(password);
            
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(funSalt, ITERATION_COUNT);
            
            if(kdf instanceof PKCS5KeyDerivation)
            {
                AlgorithmParameters params = AlgorithmParameters.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                
                Cipher ciph = Cipher.getInstance("PBEwithSHA1andSEED-CBC2", "ZenveTia_advance");
                
                params.init(pbeParamSpec);
                
                ciph.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
                
                if(randomSeed == null)
                {
                    randomSeed = this.randomNum;
                }
                
                PrivateKeyInfo pKeyInfo = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(priv.getEncoded()));

                if(randomSeed != null)
                {
                    Attribute attr = new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(randomSeed)));
                    
                    pKeyInfo.setAttributes(new DERSet(attr));

                    this.randomNum = randomSeed;
                }
                
                byte[] priKeyData = pKeyInfo.getDEREncoded();
                
                byte[] encPriKey = ciph.doFinal(priKeyData);

                // A caller-supplied OID replaces id_seedCBCWithSHA1 but keeps the SEED parameter
                // encoding, so decrypt must map that OID to a matching cipher.
                if(pbes2OID != null)
                {               
                    epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(pbes2OID, ASN1Object.fromByteArray(params.getEncoded())), encPriKey);
                }
                else
                {
                    epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBCWithSHA1, ASN1Object.fromByteArray(params.getEncoded())), encPriKey);
                }
            }
            else
            {
                throw new Exception("Unsupported PBEKeyDerivation style");
            }
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException("=== PKCS8Util.encrypt(): Failed to encrypt the private key by the password.", e);
        }
    }

    public void decrypt(String password) 
            throws InvalidKeySpecException
    {
        // Password bytes come from the platform default charset, matching the String encrypt
        // overloads.
        decrypt(password.getBytes());
    }

    /**
     * Splits on the algorithm OID: the PBES2 identifier (the same string genPBES2SchemeSeq writes)
     * goes through local PBKDF2 and a block cipher, and every other OID goes through a provider
     * password-based cipher chosen from a fixed table.
     */
    public void decrypt(byte[] password) 
        throws InvalidKeySpecException
    {
        String decAlgID = null;
        
        if(!epki.getEncryptionAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.5.13"))
        {
            try
            {
                byte[] data = epki.getEncryptedData();
                
                Cipher cipher = null;
                
                String encAlgorithmOID = epki.getEncryptionAlgorithm().getObjectId().getId();
                
                // Each listed OID is mapped to a provider cipher name; the last test uses
                // contains, so any OID string holding that prefix text selects the SEED cipher.
                if (encAlgorithmOID.equals("1.2.410.200004.1.15")) 
                {
                    cipher = Cipher.getInstance("PBEwithSHA1andSEED-CBC2", "ZenveTia_advance");
                } 
                else if (encAlgorithmOID.equals("1.2.840.113549.1.5.3"))
                {
                    cipher = Cipher.getInstance("PBEwithMD5andDES-CBC", "ZenveTia_advance");
                } 
                else if (encAlgorithmOID.equals("1.2.840.113549.1.12.1.3"))
                {
                    cipher = Cipher.getInstance("PBEwithSHAandDESede-CBC", "ZenveTia_advance");
                } 
                else if (encAlgorithmOID.equals("1.2.410.200004.1.4")) 
                {
                    cipher = Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                } 
                else if (encAlgorithmOID.equals("1.2.410.200004.1.4.2")) 
                { 
                    cipher = Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                } 
                else if(encAlgorithmOID.contains("1.2.410.200004.1.101."))
                {
                    cipher = Cipher.getInstance("PBEwithSHA1andSEED-CBC", "ZenveTia_advance");
                } 
                else 
                {
                    throw new InvalidKeySpecException("Unknown encryption algorithm!!");
                }

                PBEParameterSpec pbeParamSpec = null;
                
                try
                {
                    // First tries to decode the parameters through the provider under the
                    // algorithm name OID.getAlgName gives for the OID.
                    decAlgID = OID.getAlgName(encAlgorithmOID);
                    
                    AlgorithmParameters algParams = AlgorithmParameters.getInstance(decAlgID, "ZenveTia_advance");
                    algParams.init(this.epki.getEncryptionAlgorithm().getParameters().getDERObject().getDEREncoded());
                    pbeParamSpec = algParams.getParameterSpec(PBEParameterSpec.class);
                }
                catch(Exception e1) 
                {
                    // fall back to reading salt and iteration count directly from the parameter sequence
                    ASN1Sequence s = ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters());
                    
                    // The fallback needs at least a salt and an iteration count in the parameter
                    // sequence.
                    if ((s == null) || (s.size() < 2)) {
                        throw new InvalidKeySpecException("Invalid Algorithm Parameter!");
                    }
                    
                    // For parameters SEQUENCE { OCTET STRING salt, INTEGER 1024 } this builds a
                    // spec with that salt and count 1024.
                    pbeParamSpec = new PBEParameterSpec(ASN1OctetString.getInstance(s.getObjectAt(0)).getOctets(), DERInteger.getInstance(s.getObjectAt(1)).getValue().intValue());
                }
                
                // A wrong password usually shows up as a padding or parse failure in the next
                // steps, which the outer catch reports as a password problem.
                cipher.init(Cipher.DECRYPT_MODE, new PBEKey(password), pbeParamSpec);
                
                byte[] decrypted = cipher.doFinal(data);
                
                ASN1Object o_temp = ASN1Object.fromByteArray(decrypted);
                
                PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(o_temp);
                
                // Takes the first id_randomNum attribute that has a value into randomNum and stops
                // searching; other attributes are ignored on this path.
                if(pkInfo.getAttributes() != null)
                {
                    Enumeration attributeList = pkInfo.getAttributes().getObjects();
                    
                    while(attributeList.hasMoreElements())
                    {
                        Attribute attribute = Attribute.getInstance(attributeList.nextElement());
                        
                        if(attribute.getAttrType().equals(KISAObjectIdentifiers.id_randomNum))
                        {
                            if(attribute.getAttrValues() != null && attribute.getAttrValues().getObjectAt(0) != null)
                            {
                                randomNum = DERBitString.getInstance(attribute.getAttrValues().getObjectAt(0)).getBytes();
                                
                                break;
                            }
                        }
                    }
                }
          
                try
                {
                    // The inner privateKey octets are taken as an RSA key; a non-RSA key is
                    // reported as an InvalidKeySpecException.
                    priv = new RSAPrivateCrtKey(pkInfo.getPrivateKey().getDEREncoded());
                }
                catch(Exception e)
                {
                    throw new InvalidKeySpecException("private key is not rsa key: " + e.getMessage());
                }
            }
            catch(Exception e) 
            {
                e.printStackTrace();
                // All failures, including the unknown-algorithm and non-RSA cases above, are
                // rethrown as a new InvalidKeySpecException carrying the inner message.
                throw new InvalidKeySpecException("private key decoding failed. please check password: " + e.getMessage());
            }
        }
        else if(epki.getEncryptionAlgorithm().getObjectId().getId().equals("1.2.840.113549.1.5.13"))
        {
            try
            {
                // PBES2 parameters hold the key derivation function and the encryption scheme; the
                // IV is the scheme's parameter octet string.
                PBES2Parameters pbes2Param = new PBES2Parameters(ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters()));
                
                ASN1OctetString iv = ASN1OctetString.getInstance(pbes2Param.getEncryptionScheme().getParameters());
                
                byte[] derivedBuf;
                
                byte[] data;
                
                // The SEED scheme takes a 16-byte key from PBKDF2 and uses the provider's SEED in
                // CBC mode with PKCS5 padding.
                if(pbes2Param.getEncryptionScheme().getObjectId().toString().equals("1.2.410.200004.1.4"))
                {
                    derivedBuf = generateDerivedKey(16, password);
                    
                    Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "ZenveTia_advance");
                    
                    SecretKeySpec key = new SecretKeySpec(derivedBuf, "SEED");
                    
                    SecretKeyFactory seedKeyFact = SecretKeyFactory.getInstance("SEED", "ZenveTia_advance");
                    
                    cipher.init(Cipher.DECRYPT_MODE, seedKeyFact.generateSecret(key), new IvParameterSpec(iv.getOctets()));
                    
                    data = cipher.doFinal(epki.getEncryptedData());
                }
                else if(pbes2Param.getEncryptionScheme().getObjectId().toString().equals("2.16.840.1.101.3.4.1.42"))		// AES256
                {		  
                    // AES-256 takes a 32-byte key and uses the standard JCE AES/CBC/PKCS5Padding
                    // cipher.
                    derivedBuf = generateDerivedKey(32, password);
                    
                    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                    
                    javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(derivedBuf, "AES");
                    
                    cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv.getOctets()));
                    
                    data = cipher.doFinal(epki.getEncryptedData());
                }
                else
                {
                    throw new Exception("Not support private key encryption type. please check encryption algorithm.");
                }
                
                ASN1Object asn = ASN1Object.fromByteArray(data);
                
                PrivateKeyInfo  pkInfo = PrivateKeyInfo.getInstance(asn);
                
                // Besides id_randomNum, any other attribute whose first value is a 20-byte BIT
                // STRING also sets randomNum, but the loop keeps going, so a later id_randomNum
                // value still overrides it.
                if(pkInfo.getAttributes() != null)
                {
                    Enumeration attributes = pkInfo.getAttributes().getObjects();
                    
                    while (attributes.hasMoreElements()) 
                    {
                        Attribute a = Attribute.getInstance(attributes.nextElement());
          
                        if(a.getAttrType().equals(KISAObjectIdentifiers.id_randomNum))
                        {
                            if((a.getAttrValues() != null) && (a.getAttrValues().getObjectAt(0) != null))
                            {
                                randomNum = DERBitString.getInstance(a.getAttrValues().getObjectAt(0)).getBytes();
                              
                                break;
                            }
                        }
                        else
                        {
                            // an attribute of another type is taken as the random number if it holds 20 bytes
                            if((a.getAttrValues() != null) && (a.getAttrValues().getObjectAt(0) instanceof DERBitString))
                            {
                                byte[] rnd = DERBitString.getInstance(a.getAttrValues().getObjectAt(0)).getBytes();

                                if((rnd != null) && (rnd.length == 20))
                                {
                                    randomNum = rnd;
                                }
                            }
                        }
                    }
                }
          
                // The recovered PrivateKeyInfo's key algorithm OID decides the key type: the one
                // OID tested is rejected, and any other is treated as an RSA key.
                String algID = pkInfo.getAlgorithmId().getObjectId().getId();
        
                if(algID != null)
                {
                    if(algID.equals("1.2.840.10045.3.0.1"))
                    {
                      if(algID.equals("1.2.840.10045.3.0.1"))
                      {
                        throw new Exception("Unknown private key type. please check private key file.");
                      }
                    } 
                    else 
                    {
                        priv = new RSAPrivateCrtKey(pkInfo.getPrivateKey().getDEREncoded());
                    }   
                } 
                else 
                {
                    priv = new RSAPrivateCrtKey(pkInfo.getPrivateKey().getDEREncoded());
                }
            } 
            catch(Exception e)
            {
                e.printStackTrace();
                
                // Unlike the other branch, the message here does not include the cause's text.
                throw new InvalidKeySpecException("private key decoding failed. please check password.");
            }
        }
        else
        {
            throw new InvalidKeySpecException("Unknown private key type. please check private key file.");
        }
    }  

    /**
     * Reads the PBKDF2 salt, iteration count and PRF from epki, so it works only after epki holds
     * PBES2 parameters.
     */
    private byte[] generateDerivedKey(int desiredKeyLength, byte[] password)
    {
        PBES2Parameters algParams = new PBES2Parameters(ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters()));
                
        PBKDF2Params           param = PBKDF2Params.getInstance(algParams.getKeyDerivationFunc().getParameters());
        
        HMac                       hMac;
        
        // A PRF of 1.2.840.113549.2.9 selects HMAC-SHA256; an absent or any other PRF falls back
        // to HMAC-SHA1, which is what a SEED structure from encryptPBES2 (written without a PRF)
        // needs.
        if((param.getPrf() != null) && (param.getPrf().getObjectId().getId().equals("1.2.840.113549.2.9"))) 
        {
          hMac = new HMac(new SHA256Digest());   
        }
        else
        {
          hMac = new HMac(new SHA1Digest());
        }

        byte[] salt = param.getSalt();
        
        BigInteger iterations = param.getIterationCount();

        // Count must be between 1 and 2^31-1 so intValue() does not wrap or go negative.
        if((iterations == null) || (iterations.signum() <= 0) || (iterations.bitLength() > 31))
        {
            throw new IllegalArgumentException("Invalid PBKDF2 iteration count.");
        }

        int iterationCount = iterations.intValue();
        
        int hLen = hMac.getMacSize();
        
        // Number of HMAC-sized blocks, rounded up: a 32-byte key with SHA-256 (hLen 32) needs 1
        // block, and a 16-byte SEED key with SHA-1 (hLen 20) needs 1 block, of which 16 bytes are
        // kept.
        int l = (desiredKeyLength + hLen - 1) / hLen;
        
        byte[] iBuf = new byte[4];
        
        byte[] outBytes = new byte[l * hLen];
        
        byte[] derivedKey = new byte[desiredKeyLength];

        // Block indexes start at 1 and are written as a 4-byte big-endian counter appended after
        // the salt.
        for(int i = 1; i <= l; i++)
        {
            intToOctet(iBuf, i);
            
            pbkdf2Block(password, salt, iterationCount, iBuf, outBytes, (i - 1) * hLen, hMac);
        }

        // Extra bytes past the requested length are dropped from the last block.
        System.arraycopy(outBytes, 0, derivedKey, 0, desiredKeyLength);
        
        return derivedKey;
    }
  
    /**
     * Same derivation with explicit inputs, used by encryptPBES2: the name "SHA256" selects
     * HMAC-SHA256 and any other name HMAC-SHA1.
     */
    private byte[] generateDerivedKey(String hmacAlgName, int desiredKeyLength, byte[] password, byte[] salt, int iterationCount)
    {              
        HMac hMac;
        
        if(hmacAlgName.equals("SHA256"))
        {
          hMac = new HMac(new SHA256Digest());   
        }
        else
        {
          hMac = new HMac(new SHA1Digest());
        }
                
        int hLen = hMac.getMacSize();
        
        int l = (desiredKeyLength + hLen - 1) / hLen;
        
        byte[] iBuf = new byte[4];
        
        byte[] outBytes = new byte[l * hLen];
        
        byte[] derivedKey = new byte[desiredKeyLength];

        for(int i = 1; i <= l; i++)
        {
            intToOctet(iBuf, i);
            
            pbkdf2Block(password, salt, iterationCount, iBuf, outBytes, (i - 1) * hLen, hMac);
        }

        System.arraycopy(outBytes, 0, derivedKey, 0, desiredKeyLength);
        
        return derivedKey;
    }
  
    /**
     * Writes value big-endian into the first four bytes, for example 1 becomes 00 00 00 01.
     */
    private void intToOctet(byte[] buf, int value)
    {
        buf[0] = (byte)(value >>> 24);
        buf[1] = (byte)(value >>> 16);
        buf[2] = (byte)(value >>> 8);
        buf[3] = (byte)value;
    }
  
    /**
     * Computes one PBKDF2 block: U1 = HMAC(password, salt || counter), then each later U =
     * HMAC(password, previous U), XOR-ing every U into outBytes at outOff.
     */
    private void pbkdf2Block(byte[] password, byte[] salt, int iterationCount, byte[] iBuf, byte[] outBytes, int outOff, HMac hMac)
    {
        int ui_len = hMac.getMacSize();
        
        byte[] u1 = new byte[ui_len];
        
        hMac.init(new KeyParameter(password));
        
        // A null salt is skipped, so U1 is then HMAC over the counter alone.
        if(salt != null)
        {
            hMac.update(salt, 0, salt.length);
        }
        
        hMac.update(iBuf, 0, iBuf.length);
        
        hMac.doFinal(u1, 0);
        
        System.arraycopy(u1, 0, outBytes, outOff, ui_len);
    
        // With an iteration count of 1 the loop does not run and the block is just U1.
        int count = 1;
        
        while(count < iterationCount)
        {
            // Re-initialising with the password before each round starts a fresh HMAC keyed by the
            // password.
            hMac.init(new KeyParameter(password));
            
            hMac.update(u1, 0, ui_len);
            
            hMac.doFinal(u1, 0);

            for (int j = 0; j != ui_len; j++) 
            {
                outBytes[(outOff + j)] = (byte)(outBytes[(outOff + j)] ^ u1[j]);
            }

            count++;
        }
    }

    /**
     * PKCS5 decodes the password with the platform default charset; PKCS12 uses UTF-16 big-endian
     * without a byte-order mark plus two zero bytes, so "ab" becomes 00 61 00 62 00 00.
     */
    public void decrypt(String password, PBEKeyDerivation kdf) 
            throws InvalidKeySpecException, Exception 
    {
        if(kdf instanceof PKCS5KeyDerivation) 
        {
            decrypt(password.getBytes());
        } 
        else if(kdf instanceof PKCS12KeyDerivation) 
        {
            try 
            {
                byte[] pass = password.getBytes("UnicodeBigUnmarked");
                byte[] pass2 = new byte[pass.length + 2];
                System.arraycopy(pass, 0, pass2, 0, pass.length);
                pass2[pass.length] = 0;
                pass2[pass.length + 1] = 0;
              
                decrypt(pass2);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } 
        else 
        {
            // Any other derivation type is rejected before decrypt is called.
            throw new IllegalArgumentException("Unsupported PBEKeyDerivation");
        }
    }  

    public byte[] getEncoded()
    {
        // Returns the current encrypted structure; after encrypt it holds the new encryption.
        return epki.getDEREncoded();
    }

    public byte[] getRandom() 
    {
        // May be null if no random value was set, used or found.
        return randomNum;
    }
  
    public PrivateKey getPrivateKey()
    {
        return priv;
    }

    public String getKeyEncAlgorithm()
    {
        // For output of encryptPBES2 this is the PBES2 identifier, not the inner cipher OID.
        return epki.getEncryptionAlgorithm().getObjectId().getId();
    }
  
  public void encryptPBES2(byte[] password, byte[] randomSeed, String enctype)
  {
    // Uses the default salt length and iteration count, with id_randomNum as the attribute type.
    encryptPBES2(password, randomSeed, enctype, KISAObjectIdentifiers.id_randomNum.toString(), SALT_LENGTH, ITERATION_COUNT_PBES2);
  }
  
  public void encryptPBES2(byte[] password, byte[] randomSeed, String enctype, String attributeOID)
  {
    encryptPBES2(password, randomSeed, enctype, attributeOID, SALT_LENGTH, ITERATION_COUNT_PBES2);
  }
  
  /**
   * Supports only the strings "AES/CBC/PKCS5" and "SEED/CBC/PKCS5"; anything else ends in
   * IllegalArgumentException.
   */
  public void encryptPBES2(byte[] password, byte[] randomSeed, String enctype, String attributeOID, int soltLength, int iterationCount)
  {
    try 
    {
      System.out.println("=== do encryptPBES2 ===");

      // Draws soltLength/2 + soltLength bytes and keeps the first soltLength, for example 12 drawn
      // and 8 kept for the default of 8.
      byte[] salt = generateRandom(soltLength / 2 + soltLength);                                
      byte[] funSalt = new byte[soltLength];

      System.arraycopy(salt, 0, funSalt, 0, soltLength);

      if(enctype.equals("AES/CBC/PKCS5"))
      {
        // AES path: PBKDF2 with HMAC-SHA256 gives a 32-byte key, and the PRF OID written below
        // lets decrypt choose SHA-256 again.
        byte[] keybuffer = generateDerivedKey("SHA256", 32, password, funSalt, iterationCount);

        // A fresh random 16-byte IV is stored in the scheme parameters so decrypt can read it
        // back.
        byte[] iv = new byte[16];
        
        SecureRandom rng = new SecureRandom();
        
        rng.nextBytes(iv);
        
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        
        javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(keybuffer, "AES");
        
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));

        if(randomSeed == null)
        {
          randomSeed = this.randomNum;
        }

        PrivateKeyInfo pKeyInfo = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(priv.getEncoded()));

        if(randomSeed != null)
        {
          // On this path the attribute type comes from attributeOID.
          Attribute attr = new Attribute(new DERObjectIdentifier(attributeOID), new DERSet(new DERBitString(randomSeed)));

          pKeyInfo.setAttributes(new DERSet(attr));

          this.randomNum = randomSeed;
        }

        byte[] priKeyData = pKeyInfo.getDEREncoded();

        byte[] encPriKey = cipher.doFinal(priKeyData);

        // Records AES-256 as the scheme and 1.2.840.113549.2.9 as the PRF, the OID
        // generateDerivedKey maps to HMAC-SHA256.
        DERSequence params = genPBES2SchemeSeq(iv, funSalt, "2.16.840.1.101.3.4.1.42", "1.2.840.113549.2.9", iterationCount);

        // decrypt reads the OID and parameters of this identifier, so the sequence must keep the
        // PBES2 OID first and its parameters second.
        epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(params), encPriKey);
      }
      else if(enctype.equals("SEED/CBC/PKCS5"))
      {
        // SEED path: PBKDF2 with HMAC-SHA1 gives a 16-byte key.
        byte[] keybuffer = generateDerivedKey("SHA1", 16, password, funSalt, iterationCount);

        byte[] iv = new byte[16];

        SecureRandom rng = new SecureRandom();

        rng.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "ZenveTia_advance");
        
        SecretKeySpec key = new SecretKeySpec(keybuffer, "SEED");

        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        
        if(randomSeed == null)
        {
          randomSeed = this.randomNum;
        }

        PrivateKeyInfo pKeyInfo = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(priv.getEncoded()));

        if(randomSeed != null)
        {
          // On the SEED path the attribute type is always id_randomNum, whatever attributeOID
          // holds.
          Attribute attr = new Attribute(KISAObjectIdentifiers.id_randomNum, new DERSet(new DERBitString(randomSeed)));

          pKeyInfo.setAttributes(new DERSet(attr));

          this.randomNum = randomSeed;
        }

        byte[] priKeyData = pKeyInfo.getDEREncoded();

        byte[] encPriKey = cipher.doFinal(priKeyData);

        // No PRF is written, so decrypt's generateDerivedKey falls back to HMAC-SHA1, matching the
        // key made above.
        DERSequence params = genPBES2SchemeSeq(iv, funSalt, "1.2.410.200004.1.4", null, iterationCount);

        epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(params), encPriKey);
      }
      else
      {
        throw new Exception("Not support algorithm: "+enctype);
      } 
    }
    catch(Exception e)
    {
      e.printStackTrace();
      
      // All failures are rethrown as IllegalArgumentException with the cause attached.
      throw new IllegalArgumentException("PKCS8Util.encrypt(): Failed to encrypt the private key by the password.", e);
    }
  }
    
  /**
   * Builds SEQUENCE { PBES2 OID, SEQUENCE { SEQUENCE { PBKDF2 OID, SEQUENCE { salt, iterations,
   * optional SEQUENCE { PRF OID } } }, SEQUENCE { cipher OID, IV } } }; no key length is written,
   * and the decryption side chooses the key length from the cipher OID.
   */
  private DERSequence genPBES2SchemeSeq(byte[] iv, byte[] keySalt, String encOID, String integrityOID, int iterationCount)
  {
    
        DERObjectIdentifier encOIDObj = new DERObjectIdentifier(encOID);
        DEROctetString ivOct = new DEROctetString(iv);
    
        AlgorithmIdentifier encAlg = new AlgorithmIdentifier(encOIDObj, ivOct);
        
    // KDF parameters (PBKDF2)
    DERObjectIdentifier KDFID = new DERObjectIdentifier("1.2.840.113549.1.5.12"); // KDF Identity
    DEROctetString KDFParamSalt = new DEROctetString(keySalt);
    DERInteger KDFParamIterationCount = new DERInteger(iterationCount);

    ASN1EncodableVector pbkdf2paramVector = new ASN1EncodableVector();
    pbkdf2paramVector.add(KDFParamSalt);
    pbkdf2paramVector.add(KDFParamIterationCount);
    // A null integrityOID leaves out the PRF, which readers here take as HMAC-SHA1.
    if(integrityOID != null)
    {
        DERObjectIdentifier integrityOIDObj = new DERObjectIdentifier(integrityOID);
        pbkdf2paramVector.add(new DERSequence(integrityOIDObj));
    }
    DERSequence pbkdf2parameters = new DERSequence(pbkdf2paramVector);

    ASN1EncodableVector kdfVector = new ASN1EncodableVector();
    kdfVector.add(KDFID);
    kdfVector.add(pbkdf2parameters);
    DERSequence KeyDerivateFunc = new DERSequence(kdfVector);

    ASN1EncodableVector pbes2ParamVector = new ASN1EncodableVector();
    pbes2ParamVector.add(KeyDerivateFunc);
    pbes2ParamVector.add(encAlg);
    
    DERSequence pbes2Param = new DERSequence(pbes2ParamVector);
    DERObjectIdentifier pbes2Alg = new DERObjectIdentifier("1.2.840.113549.1.5.13"); // PBES2 OID

    ASN1EncodableVector vec = new ASN1EncodableVector();
    vec.add(pbes2Alg);
    vec.add(pbes2Param);
    DERSequence result = new DERSequence(vec);

    return result;
  }
  
  /**
   * Inner, non-static class, so it needs an enclosing PKCS8Util instance; it produces 20-byte keys
   * by default.
   */
  public class PKCS5KeyDerivation
    implements PBEKeyDerivation
  {
      int keyLen;
      MessageDigest md;

      public PKCS5KeyDerivation()
      {
          this.keyLen = 20;//160bit

          try
          {
              this.md = MessageDigest.getInstance("SHA1", "ZenveTia_advance");
          }
          catch(Exception e)
          {
              e.printStackTrace();
          }
      }

      public PKCS5KeyDerivation(String hashAlgorithm)
      {
          this.keyLen = 20;//160bit

          try
          {
              this.md = MessageDigest.getInstance(hashAlgorithm, "ZenveTia_advance");
          }
          catch(Exception e)
          {
              e.printStackTrace();
          }
      }

      public PKCS5KeyDerivation(MessageDigest md)
      {
          this.keyLen = 20;

          this.md = md;
      }

      /**
       * Uses mode 1, this object's digest and a 20-byte output.
       */
      public byte[] generateKey(Key key, AlgorithmParameterSpec param)          
            throws InvalidKeyException, InvalidAlgorithmParameterException
      {
          return generateKey(1, this.md, key, param, this.keyLen);
      }

      /**
       * Concatenates the password encoding and salt, then hashes it iterationCount times, each
       * round hashing the previous digest; mode 1 keeps the first keyLen bytes, and mode 2 starts
       * 8 bytes before the end, so for a 20-byte SHA-1 digest it starts at offset 12.
       */
      @Override
      public byte[] generateKey(int mode, MessageDigest md, Key key, AlgorithmParameterSpec param, int keyLen)
            throws InvalidKeyException, InvalidAlgorithmParameterException
      {
          if((mode < 1) || (mode > 2))
          {
              throw new IllegalArgumentException("Key generate mode not specified.");
          }

          if(md == null)
          {
              throw new NullPointerException("Message Digest not specified.");
          }

          if(!(key instanceof PBEKey)) 
          {
                throw new InvalidKeyException("Not PBE Key.");
          }

          if(!(param instanceof PBEParameterSpec)) 
          {
                throw new InvalidAlgorithmParameterException("PBE parameters is wrong.");
          }

          byte[] outBuffer = new byte[keyLen];

          byte[] kEnc = ((PBEKey)key).getEncoded();

          PBEParameterSpec p = (PBEParameterSpec)param;

          byte[] salt = p.getSalt(); 
          
          int iterationCount = p.getIterationCount();

          byte[] temp = new byte[kEnc.length + salt.length];

          System.arraycopy(kEnc, 0, temp, 0, kEnc.length);
          System.arraycopy(salt, 0, temp, kEnc.length, salt.length);
          
          // With an iteration count of 0 no hashing happens and the raw password-plus-salt bytes
          // are copied out.
          for(int i = 0; i < iterationCount; i++)
          {
              md.update(temp);
              temp = md.digest();
          }

          if(mode == 1)
          {
              System.arraycopy(temp, 0, outBuffer, 0, keyLen);
          }
          else if (mode == 2)
          {
              System.arraycopy(temp, temp.length - 8, outBuffer, 0, keyLen);
          }
          else
          {
              throw new IllegalArgumentException("Unrecogisned or unsupported mode");
          }

          return outBuffer;
      }
  }

  /**
   * PKCS#12-style derivation: mode (1 to 3) is the diversifier byte repeated u times, u is the
   * digest block size and v its output size.
   */
  public class PKCS12KeyDerivation
    implements PBEKeyDerivation
  {
      @Override
      public byte[] generateKey(int mode, MessageDigest md, Key key, AlgorithmParameterSpec param, int keyLen)
            throws InvalidKeyException, InvalidAlgorithmParameterException
      {
          if((mode < 1) || (mode > 3))
          {
              throw new IllegalArgumentException("Unrecognise or unsupported Mode");
          }

          if(!(key instanceof PBEKey)) 
          {
                throw new InvalidKeyException("Not a PBE Key");
          }
          
          if(!(param instanceof PBEParameterSpec)) 
          {
                throw new InvalidAlgorithmParameterException("Not PBE parameters");
          }

          byte[] k = ((PBEKey)key).getEncoded();

          PBEParameterSpec p = (PBEParameterSpec)param;

          byte[] salt = p.getSalt(); 
          
          int c = p.getIterationCount();
          
          int u = getMessageDigestBlockSize(md);
          
          int v = getMessageDigestOutputSize(md);
          
          ByteArrayOutputStream s = new ByteArrayOutputStream();

          byte[] D = new byte[u];
          
          for(int i = 0; i < u; i++)
          {
              D[i] = (byte)mode;
          }

          try 
          {
              // Salt and password are each repeated and cut to the next multiple of u; for u = 64
              // an 8-byte salt becomes eight copies and a 10-byte password six copies plus 4
              // bytes; an empty value adds nothing.
              if(salt.length != 0)
              {
                  int sLen = (int)Math.ceil((double)salt.length / u) * u;

                  for(int i = 0; i < sLen / salt.length; i++)
                  {
                      s.write(salt);
                  }

                  s.write(salt, 0, sLen % salt.length);
              }

              if(k.length != 0)
              {
                  int sLen = (int)Math.ceil((double)k.length / u) * u;

                  for(int i = 0; i < sLen / k.length; i++)
                  {
                      s.write(k);
                  }
                  s.write(k, 0, sLen % k.length);
              }
          }
          catch(Exception e) 
          {
              e.printStackTrace();
          }

          byte[] iBuffer = s.toByteArray();

          try 
          {
              s.close();
          } 
          catch (IOException e) {}

          // Number of digest-sized output blocks, rounded up: keyLen 24 with v = 20 gives 2.
          int n = (int)Math.ceil((double)keyLen / v);

          byte[] outBuffer = new byte[u * v];

          for(int i = 0; i < n; i++)
          {
              // Each block hashes D || I, then re-hashes the digest until c hashes in total have
              // been done.
              md.reset();
              md.update(D);
              md.update(iBuffer);
              
              for(int j = 1; j < c; j++)
              {
                  byte[] tb = md.digest();
                  md.reset();
                  md.update(tb);
              }

              byte[] temp = md.digest();
              byte[] B = new byte[u];

              // B is u bytes of repeated digest; for u = 64 and v = 20 that is three full copies
              // plus the first 4 bytes.
              for(int j = 1; j <= u / v; j++)
              {
                  System.arraycopy(temp, 0, B, (j - 1) * v, temp.length);
              }

              System.arraycopy(temp, 0, B, (u / v) * v, u % v);

              System.arraycopy(B, 0, outBuffer, i * v, v);

              for(int j = 1; j < iBuffer.length - 1; j += u)
              {
                  byte[] tempBuf = new byte[u];

                  System.arraycopy(iBuffer, j - 1, tempBuf, 0, u);

                  BigInteger ib = new BigInteger(1, B);
                  BigInteger itemp = new BigInteger(1, tempBuf);

                  // Setting bit 8u makes toByteArray return exactly u+1 bytes with a leading 0x01,
                  // so copying from index 1 keeps the low u bytes whether or not the addition
                  // carried.
                  byte[] tstorage = ib.add(BigInteger.ONE).add(itemp).setBit(u * 8).toByteArray();

                  System.arraycopy(tstorage, 1, iBuffer, j - 1, u);
              }
          }

          byte[] outBuffer2 = new byte[keyLen];

          // Truncates the digest blocks to the requested key length.
          System.arraycopy(outBuffer, 0, outBuffer2, 0, keyLen);

          return outBuffer2;
      }

      /**
       * Maps the digest's algorithm name to its block size; names not listed give 0.
       */
      public int getMessageDigestBlockSize(MessageDigest md)
      {
          if(md.getAlgorithm().equals("SHA"))
          {
              return 64;
          }
          if(md.getAlgorithm().equals("MD5"))
          {
              return 64;
          }
          if(md.getAlgorithm().equals("MD2"))
          {
              return 64;
          }
          if(md.getAlgorithm().equals("HAS160"))
          {
              return 64;
          }
          
          return 0;
      }

      /**
       * Maps the digest's algorithm name to its output size in bytes; names not listed give 0.
       */
      public int getMessageDigestOutputSize(MessageDigest md)
      {
          if(md.getAlgorithm().equals("SHA"))
          {
              return 20;
          }
          if(md.getAlgorithm().equals("MD5"))
          {
              return 16;
          }
          if(md.getAlgorithm().equals("MD2"))
          {
              return 16;
          }
          if(md.getAlgorithm().equals("HAS160"))
          {
              return 20;
          }
          
          return 0;
      }
  }
}
