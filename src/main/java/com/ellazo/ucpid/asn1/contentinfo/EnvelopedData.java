/*
 * Builds an enveloped PKCS#7 structure for one recipient certificate from raw data and an
 * algorithm name, and opens such structures with a certificate and private key. Each constructor
 * sets cert, data and algorithm, then calls a construct method that stores the generator output in
 * encoded. getEncoded, getDERObject and toString read that stored state afterwards. Construction
 * failures are not thrown but leave cert or encoded null, so callers must check getEncoded for
 * null.
 */
package com.ellazo.ucpid.asn1.contentinfo;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.cms.CMSObjectIdentifiers;
import com.ellazo.security.asn1.util.ASN1Dump;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Utils;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs7.SGEnvelopedData;
import com.sg.welleza.api.pkcs7.SGEnvelopedDataGenerator;
import com.sg.welleza.api.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class EnvelopedData {
	private byte[] data = null;
	private String algorithm = null;
	private SGCertificate cert = null;
	private byte[] encoded = null;
	private String oid = "1.2.840.113549.1.7.2";

	/**
	 * Parses the certificate bytes first. If parsing fails, cert is null and construct still runs
	 * with a null recipient.
	 */
	public EnvelopedData(byte[] signCert, byte[] data, String algorithm) {
		this.data = data;
		this.algorithm = algorithm;
		setSGPKIObject(signCert);
		construct();
	}

	public EnvelopedData(SGCertificate signCert, byte[] data, String algorithm) {
		this.cert = signCert;
		this.data = data;
		this.algorithm = algorithm;
		construct();
	}
	
	/**
	 * When includeSigneddata is true, the encoding comes from the generator overload that takes
	 * the signedData content-type identifier instead of the default one.
	 */
	public EnvelopedData(SGCertificate cert, byte[] data, String algorithm, boolean includeSigneddata) {
		this.cert = cert;
		this.data = data;
		this.algorithm = algorithm;
		construct(includeSigneddata);
	}

	/**
	 * A parse failure is swallowed: the trace is printed and cert becomes null rather than keeping
	 * an earlier value.
	 */
	private void setSGPKIObject(byte[] signCert) {
		try {
			this.cert = SGCertificateFactory.getInstance().generateCertificate(signCert);
		} catch (Exception e) {
			e.printStackTrace();
			this.cert = null;
		}
	}

	/**
	 * The generator is driven in order: recipient added, init, data fed by doFinal, and only then
	 * getEncoded. An SGPkcs7Exception leaves encoded null, while other exceptions escape the
	 * constructor.
	 */
	private void construct() {
		SGEnvelopedDataGenerator sved = null;
		try {
			sved = new SGEnvelopedDataGenerator(this.algorithm);
			sved.addRecipient(this.cert);
			sved.init();
			sved.doFinal(this.data);
			
			this.encoded = sved.getEncoded();
		} catch (SGPkcs7Exception e) {
			this.encoded = null;
			
			e.printStackTrace();
		}
	}
	
	private void construct(boolean includeSigneddata) {
		SGEnvelopedDataGenerator sved = null;
		try {
			sved = new SGEnvelopedDataGenerator(this.algorithm);
			sved.addRecipient(this.cert);
			sved.init();
			sved.doFinal(this.data);
			
			if (includeSigneddata) {
				this.encoded = sved.getEncoded(CMSObjectIdentifiers.signedData);
			} else {
				this.encoded = sved.getEncoded();
			}
		} catch (SGPkcs7Exception e) {
			this.encoded = null;
			
			e.printStackTrace();
		}
	}

	public byte[] getEncoded() { 
		return this.encoded; 
	}

	public SGCertificate getCert() { 
		return this.cert; 
	}

	public byte[] getData() { 
		return this.data; 
	}

	public String getAlgorithm() { 
		return this.algorithm; 
	}

	/**
	 * Replaces only the certificate. encoded is not rebuilt, so it still reflects the recipient
	 * used at construction.
	 */
	public void setCertBytes(byte[] cert) {
		setSGPKIObject(cert);
	}

	public void setCert(SGCertificate cert) {
		this.cert = cert;
	}

	/**
	 * Reads encoded as one ASN.1 sequence. A null encoding, a read error or a non-sequence
	 * top-level object all end as ASN1Exception 1005 wrapping the cause.
	 */
	public DEREncodable getDERObject() throws ASN1Exception {
		DEREncodable obj = null;

		InputStream is = null;
		ASN1InputStream asn1is = null;
		
		try {	
			is = new ByteArrayInputStream(this.encoded);
			asn1is = new ASN1InputStream(is);
			obj = (ASN1Sequence)asn1is.readObject();
			
			// This exception is caught by the catch below and wrapped again with the same code.
			if ( obj == null ) {
				throw new ASN1Exception(1005, 
					new Object[]{getClass().getName()});
			}
		} catch (Exception e) {
			throw new ASN1Exception(1005,
				new Object[]{getClass().getName()}, e);
		} finally {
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
			+"\t1.Content Type: EnvelopedData\n"
			+"\t2.data: %s\n",
			Hex.encode(this.data)));

		String retStr = sb.toString();
		sb.setLength(0);

		return retStr;
	}
	
	/**
	 * The second argument of generatePrivate is the password. An SGCryptoException from either
	 * parse returns null without printing anything.
	 */
	public static byte[] verify(byte[] data, byte[] cert, byte[] prikey, String password) {
		SGCertificate myCert = null;
		SGPrivateKey myPrivKey = null;
		try {
			myCert = SGCertificateFactory.getInstance().generateCertificate(cert);
			myPrivKey = SGKeyFactory.getInstance().generatePrivate(prikey, password);
		} catch (SGCryptoException e) {
			return null;
		}
		return verify(data, myCert, myPrivKey);
	}
	/**
	 * Initialises the library's enveloped-data reader with the certificate and private key, then
	 * returns what doFinal yields for data. Any exception yields null, so a null result cannot
	 * tell bad input from a bad key.
	 */
	public static byte[] verify(byte[] data, SGCertificate cert, SGPrivateKey prikey) {
		try {
			SGEnvelopedData sved = new SGEnvelopedData();
			sved.initAttached(cert, prikey);
			return sved.doFinal(data);
		}
		catch ( SGPkcs7Exception se )
		{
			System.out.println( se.getMessage() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}
}
