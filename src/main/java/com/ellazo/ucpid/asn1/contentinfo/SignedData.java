/*
 * Produces an attached signature over data with one signer certificate and private key, and checks
 * such encodings to get back the signed content. The signing constructors resolve cert and key,
 * then construct stores the generator output in encoded, while the byte-array constructor just
 * adopts an existing encoding. verify() reads encoded and, once it succeeds, records the first
 * signer's certificate in signCert. Until then getSignCert returns null. Signing and checking
 * errors are printed and become null results.
 */
package com.ellazo.ucpid.asn1.contentinfo;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.util.ASN1Dump;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Utils;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs7.SGSignatureInfo;
import com.sg.welleza.api.pkcs7.SGSignedData;
import com.sg.welleza.api.pkcs7.SGSignedDataGenerator;
import com.sg.welleza.api.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SignedData {
	private byte[] data = null;
	private byte[] encoded = null;
	private String hashAlgorithm = null;
	private String oid = "1.2.840.113549.1.7.3";
	private SGCertificate cert = null;
	private SGPrivateKey key = null;
	private SGCertificate signCert = null;

	public SignedData(byte[] data, SGCertificate signCert, SGPrivateKey signKey, String hashAlgorithm) {
		this.data = data;
		this.cert = signCert;
		this.key = signKey;
		this.hashAlgorithm = hashAlgorithm;
		construct();
	}

	/**
	 * Certificate and key are parsed from bytes, and signAlgorithm goes to generatePrivate as its
	 * second argument.
	 */
	public SignedData(byte[] signCert, byte[] signPrikey, String signAlgorithm, final byte[] data, String hashAlgorithm) {
		this.data = data;
		this.hashAlgorithm = hashAlgorithm;
		setSGPKIObject(signCert, signPrikey, signAlgorithm);
		construct();    
	}

	/**
	 * If either parse fails, both cert and key are cleared, so construct never pairs a parsed
	 * certificate with a missing key.
	 */
	private void setSGPKIObject(byte[] sigCert, byte[] sigPriKey, String signAlg) {
		try {
			this.cert = SGCertificateFactory.getInstance().generateCertificate(sigCert);
			this.key = SGKeyFactory.getInstance().generatePrivate(sigPriKey, signAlg);
		} catch (Exception e) {
			e.printStackTrace();
			this.cert = null;
			this.key = null;
		}
	}

	/**
	 * Leaves data and hashAlgorithm null, so only verify, getEncoded and getDERObject have input
	 * to work on.
	 */
	public SignedData(byte[] encoded) {
		this.encoded = encoded;
	}

	/**
	 * The certificate set only carries cert and key through to the generator. The calls follow the
	 * generator's order: init, add signer, feed content with update, then getEncoded. Every
	 * exception type clears encoded instead of escaping the constructor.
	 */
	private void construct() {
		SGSignedDataGenerator sigedg = null;

		SGCertificateSet certSet = new SGCertificateSet();
		certSet.setSignCertificate(this.cert);
		certSet.setSignPrivateKey(this.key);

    
		try {
			sigedg = new SGSignedDataGenerator(this.hashAlgorithm);
			sigedg.init(2);
			sigedg.addSignerCertificate(certSet.getSignCertificate(), certSet.getSignPrivateKey());
			sigedg.update(this.data);
			this.encoded = sigedg.getEncoded();
		} catch (SGException e) {
			this.encoded = null;
			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			this.encoded = null;
			ie.printStackTrace();
		} catch (Exception e) {  
			this.encoded = null;
			e.printStackTrace();
		}
	}

	/**
	 * Checks encoded as attached signed data and returns what the library's verify yields.
	 * signCert is read only after verify returns and takes just the first signature info. A failed
	 * check leaves any earlier signer certificate in place.
	 */
	public byte[] verify() {
		SGSignedData ssigned = null;

		try {
			ssigned = new SGSignedData(); 
			ssigned.initAttached();
			
			ssigned.update(encoded);
			byte[] ret = ssigned.verify();
			
			signCert = ((SGSignatureInfo) ssigned.getSignatureInfos().get(0)).getSignCertificate();
			
			return ret;
		} catch (SGException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (IllegalArgumentException ie) {
			ie.printStackTrace();
			System.out.println(ie.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}

        return null;
    }

	public byte[] getEncoded() { 
		return this.encoded; 
	}

	public SGCertificate getSignCert() { 
		return this.signCert; 
	}

	public byte[] getData() { 
		return this.data; 
	}

	public String getHashAlgorithm() { 
		return this.hashAlgorithm; 
	}
    
	/**
	 * Reads encoded as one ASN.1 sequence. A null encoding, a read error, a non-sequence top-level
	 * object or an empty stream all become ASN1Exception 1005 with the cause attached.
	 */
	public DEREncodable getDERObject() throws ASN1Exception {
		DEREncodable obj = null;
		InputStream is = null;
		ASN1InputStream asn1is = null;
		
		try {
			is = new ByteArrayInputStream(this.encoded);
			asn1is = new ASN1InputStream(is);
			obj = (ASN1Sequence)asn1is.readObject();

			if ( obj == null ) {
				throw new ASN1Exception(1005, 
					new Object[]{getClass().getName()});
			}		
		} catch (Exception e) {
			throw new ASN1Exception(1005,
				new Object[]{getClass().getName()}, e);
		} finally {
			// A close failure is only printed, so it replaces neither the returned object nor an
			// exception already thrown.
			if ( asn1is != null ) {
				try {
					asn1is.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return obj;
    }
    
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getDecoration(getClass().getName(),
									  ASN1Dump.dumpAsString(this)));

		sb.append(String.format(
			" Structure\n"
			+"\t1.Content Type: SignedData\n"
			+"\t2.data: %s\n",
			Hex.encode(this.data)));

		String retStr = sb.toString();
		sb.setLength(0);

		return retStr;
	}
    
	/**
	 * Works on caller-supplied bytes without touching instance state. It does not record the
	 * signer certificate and returns null on any exception.
	 */
	public static byte[] verify(byte[] content) {
		SGSignedData ssigned = null;

		try {
			ssigned = new SGSignedData();
			ssigned.initAttached();

			ssigned.update(content);
			return ssigned.verify();
        
		} catch (SGException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (IllegalArgumentException ie) {
			ie.printStackTrace();
			System.out.println(ie.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}

		return null;
	}
}
