/*
 * Verifies CMS SignedData messages in one of two modes, chosen by the type field. In attached
 * mode, update only buffers the whole encoded message, and verify then decodes it, pulls out the
 * encapsulated content and hashes it. In detached mode, initDetached decodes the signature first,
 * so update streams the external content straight into the prepared digesters and verifiers. Both
 * modes share signedData, the digest and verifier maps and their array copies, which initDigesters
 * builds from the signer infos and verify consumes. Calls must run init, then update, then verify;
 * reset clears this state but keeps the mode.
 */
package com.ellazo.ucpid.asn1.contentinfo;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Object;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1Set;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERUTCTime;
import com.ellazo.security.asn1.cms.CMSObjectIdentifiers;
import com.ellazo.security.asn1.cms.IssuerAndSerialNumber;
import com.ellazo.security.asn1.cms.SignerInfo;
import com.ellazo.security.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.pkcs7.SGSignatureInfo;
import com.sg.welleza.api.pkcs7.SGSignedData;
import com.sg.welleza.api.pkcs7.SignedDataCommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import zenvetia.core.provider.ZenveTia;

public class CmsSignedData extends SignedDataCommon {

	// 0: attached, 1: detached
	protected int type = 0;
	//sign message포멧을 encoding/decoding한다.
	private com.ellazo.security.asn1.cms.SignedData signedData = null;
	/**
	 * Holds the encoded message in attached mode; verify decodes it and then empties it.
	 */
	private ByteArrayOutputStream contents = new ByteArrayOutputStream();
	/**
	 * The same digest objects as the values of digestMap, kept as an array so update can feed each
	 * one in turn; null until initDigesters runs.
	 */
	private SGMessageDigest[] digesters = null;
	/**
	 * Maps a digest algorithm name to its digester, with one entry per algorithm used by signers
	 * that carry authenticated attributes.
	 */
	private HashMap digestMap = null;
	/**
	 * Maps a signer's IssuerAndSerialNumber to a verifier already initialised with that signer's
	 * certificate, only for signers without authenticated attributes, whose signature covers the
	 * content itself.
	 */
	private HashMap verifierMap = null;
	/**
	 * Array copy of verifierMap's values, fed the content alongside the digesters.
	 */
	private SGSignVerifier[] signVerifiers = null;

	public CmsSignedData() {
	}

	/**
	 * Takes the encoded SignedData, not the content, and prepares digesters and verifiers, so it
	 * must come before any update of detached content; decoding or setup failures propagate.
	 */
	public void initDetached(byte[] data) throws SGCryptoException, SGException,
			Exception {
		this.type = 1;
		this.doDecode(data);
		this.initDigesters();
	}

	/**
	 * Replaces signedData with the parsed structure; the bytes go straight to
	 * SignedData.getInstance without unwrapping any ContentInfo.
	 */
	private void doDecode(byte[] data) throws SGPkcs7Exception, Exception {
		this.signedData = com.ellazo.security.asn1.cms.SignedData.getInstance(getDEREncodableFromBytes(data));
	}
	
	/**
	 * Reads the first ASN.1 object and requires a non-empty sequence; a null read, an empty
	 * sequence, a non-sequence object failing the cast or an I/O error all end in the same plain
	 * Exception and message, so callers cannot tell these cases apart.
	 */
	public DEREncodable getDEREncodableFromBytes(byte[] bytes) throws Exception
	{
		DEREncodable result = null;
		ASN1InputStream asn1InputStream = null;
		try
		{
			asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(bytes));
			result = (ASN1Sequence)asn1InputStream.readObject();
			
			if(result == null){
				throw new SGPkcs7Exception("converting byte array to der  object!! obj is null");	
			}		
			
			if(		((ASN1Sequence)result).size() == 0 ){
				throw new SGPkcs7Exception("converting byte array to der  object!! obj size = 0");	
			}
			
		}
		catch(SGPkcs7Exception ex)
		{
			throw new Exception("converting byte array to der  object!! obj size = 0");
		}
		catch(Exception ex)
		{
			throw new Exception("converting byte array to der  object!! obj size = 0");
		}
		finally
		{
			
			// The stream is closed on every path; a failure to close is only printed, not thrown.
			if(asn1InputStream != null){
				try{asn1InputStream.close();}catch(Exception ex){ex.printStackTrace();}
			}
		}	
		
		return result;
	}

	/**
	 * Only switches the mode; buffered bytes and decoded state from an earlier message stay until
	 * reset.
	 */
	public void initAttached() {
		this.type = 0;
	}

	public void update(byte[] data) throws SGPkcs7Exception {
		this.update(data, 0, data.length);
	}

	/**
	 * In attached mode chunks are appended to contents, so a message can arrive in pieces. In
	 * detached mode they go to every digester and verifier; if initDetached has not run, both
	 * arrays are null and the bytes are ignored.
	 */
	public void update(byte[] data, int off, int len) throws SGPkcs7Exception {
		if (this.type == 0) {
			this.contents.write(data, off, len);
		} else {
			if (this.digesters != null) {
				for (int i = 0; i < this.digesters.length; i++) {
					this.digesters[i].update(data, off, len);
				}
			}

			if (this.signVerifiers != null) {
				try {
					for (int i = 0; i < this.signVerifiers.length; i++) {
						this.signVerifiers[i].update(data, off, len);
					}
				} catch (SGCryptoException ex) {
					throw new SGPkcs7Exception(ex);
				} catch (SGException ex) {
					throw new SGPkcs7Exception(ex);
				}
			}
		}
	}

	/**
	 * Checks every signer in turn; the first failing signer throws, so a returned value means all
	 * signers passed. Attached mode first does the decode and hashing that detached mode did
	 * during initDetached and update.
	 */
	public byte[] verify() throws SGPkcs7Exception, Exception {
		if (this.type == 0) {
			// Decoding waits until now because the whole message must be buffered first; contents
			// is emptied right after so a later update starts fresh.
			this.doDecode(this.contents.toByteArray());
			this.contents.reset();
			this.initDigesters();
			// contentData is inherited; in detached mode this method never assigns it, so the
			// return value is whatever it already holds.
			this.contentData = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();


			if (this.contentData == null) {
				throw new IllegalArgumentException("Illegal SignedData: Content is null!!");
			}

			if (this.digesters != null) {
				for (int i = 0; i < this.digesters.length; i++) {
					this.digesters[i].update(this.contentData);
				}
			}

			if (this.signVerifiers != null) {
				try {
					for (int i = 0; i < this.signVerifiers.length; i++) {
						this.signVerifiers[i].update(this.contentData);
					}
				} catch (SGCryptoException ex) {
					throw new SGPkcs7Exception(ex);
				} catch (SGException ex) {
					throw new SGPkcs7Exception(ex);
				}
			}
		}

		// Caches digest results by algorithm name: digest() is called once per algorithm and the
		// bytes are reused, so two signers sharing an algorithm compare against the same hash.
		HashMap digests = new HashMap();
		Enumeration signerInfos = signedData.getSignerInfos().getObjects();
		while (signerInfos.hasMoreElements()) {
			SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.nextElement());
			String digestAlg = OID.getAlgName(signerInfo.getDigestAlgorithm().getObjectId().getId());
			// Found only for signers without authenticated attributes; for the others the branch
			// below replaces it.
			SGSignVerifier verifier = (SGSignVerifier) this.verifierMap.get(IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()));

			// With authenticated attributes, the signature covers the DER encoding of the
			// attribute set, and the content is bound to it through the messageDigest attribute,
			// which must equal the content hash computed under the signer's digest algorithm.
			if (signerInfo.getAuthenticatedAttributes() != null) {
				if (!digests.containsKey(digestAlg)) {
					digests.put(digestAlg, ((SGMessageDigest) this.digestMap.get(digestAlg)).digest());
				}
				byte[] messageDigest = null;
				Enumeration authenticatedAttributes = signerInfo.getAuthenticatedAttributes().getObjects();
				while (authenticatedAttributes.hasMoreElements()) {
					AttributeTypeAndValue attribute = AttributeTypeAndValue.getInstance(authenticatedAttributes.nextElement());
					// If the attribute is repeated, the last value wins; if it is absent,
					// messageDigest stays null and cannot match a computed digest.
					if (attribute.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
						messageDigest = ASN1OctetString.getInstance(ASN1Set.getInstance(attribute.getValue()).getObjectAt(0)).getOctets();
					}
				}
				SGCertificate cert = this.findCertificate(signerInfo);
				// A missing certificate and a digest mismatch are reported with the same message
				// key.
				if (cert == null || !Arrays.equals((byte[]) digests.get(digestAlg), messageDigest)) {
					throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
				}
				// Concatenation builds the signature algorithm name; for example, digest name
				// SHA256 and key algorithm RSA give SHA256withRSA.
				verifier = new SGSignVerifier(digestAlg + "with" + cert.getKeyAlgorithm());
				verifier.init(cert);
				verifier.update(signerInfo.getAuthenticatedAttributes().getDEREncoded());
			}

			// The encrypted digest is the signature value, checked against what the verifier was
			// fed: the content for direct signers, the attributes otherwise.
			if (!verifier.verify(signerInfo.getEncryptedDigest().getOctets())) {
				throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
			}
		}

		return this.contentData;
	}

	/**
	 * Needs a prior decode; wraps signedData in a ContentInfo of the signedData type and returns
	 * its DER encoding.
	 */
	public byte[] getEncoded() throws SGPkcs7Exception {
		if (this.signedData == null) {
			throw new IllegalStateException("is not verified SignedData.");
		}

		return new com.ellazo.security.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData, this.signedData).getDEREncoded();
	}

	/**
	 * 이전에 사용했던 메시지를 사용하지 않고 재사용할 수 있도록 리셋할 때 사용된다. 즉, 서명 메시지에 관한 정보가 모두 삭제된다.
	 */
	public void reset() {
		// type is left unchanged, so a detached object needs initDetached again before update has
		// anything to feed.
		this.contents.reset();
		this.signedData = null;
		this.digesters = null;
		this.digestMap = null;
		this.signVerifiers = null;
		this.verifierMap = null;
		this.contentData = null;
	}

	/**
	 * One-shot attached verification: returns the content, or null after printing the error for
	 * any failure, so callers must treat null as failure.
	 */
	public static byte[] verify(byte[] data) {
		try {
			CmsSignedData signedData = new CmsSignedData();
			signedData.initAttached();
			signedData.update(data);
			return signedData.verify();
		} catch (SGException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}

		return null;
	}

	/**
	 * Walks the signer infos once. Signers with authenticated attributes need only a content
	 * digest per algorithm; signers without them get a verifier keyed by IssuerAndSerialNumber and
	 * initialised with the matching embedded certificate, and a missing certificate aborts setup.
	 */
	private void initDigesters() throws SGPkcs7Exception {
		this.verifierMap = new HashMap();
		this.digestMap = new HashMap();

		Enumeration signerInfos = signedData.getSignerInfos().getObjects();

		while (signerInfos.hasMoreElements()) {
			try {
				SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.nextElement());

				if (signerInfo.getAuthenticatedAttributes() != null) {
					SGMessageDigest digester = new SGMessageDigest(OID.getAlgName(signerInfo.getDigestAlgorithm().getObjectId().getId()));
					// A later signer with the same algorithm name replaces the entry, leaving one
					// digester per algorithm.
					this.digestMap.put(OID.getAlgName(signerInfo.getDigestAlgorithm().getObjectId().getId()), digester);
				} else {
					SGCertificate cert = this.findCertificate(signerInfo);
					if (cert != null) {
						SGSignVerifier verifier = new SGSignVerifier(OID.getAlgName(signerInfo.getDigestAlgorithm().getObjectId().getId()) + "with" + cert.getKeyAlgorithm());
						
						
						try {
							verifier.init(cert);
						} catch (SGException ex) {
							throw new SGPkcs7Exception(ex);
						}

						this.verifierMap.put(IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()), verifier);
					} else {
						throw new SGPkcs7Exception("cannot find certificate with (issuer = " + IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()).getName().toString() + ", sn = " + IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()).getSerialNumber().getValue().intValue());
					}
				}
			} catch (SGCryptoException ex) {
				// Crypto failures while creating digesters or verifiers are rethrown as a
				// verification failure with the cause attached.
				throw new SGPkcs7Exception("sg.pkcs7.verifyFail", ex);
			}
		}

		// The arrays are filled from the map values so update can iterate without lookups; their
		// order follows the map's iteration order.
		this.digesters = new SGMessageDigest[this.digestMap.size()];
		this.digestMap.values().toArray(this.digesters);

		this.signVerifiers = new SGSignVerifier[this.verifierMap.size()];
		this.verifierMap.values().toArray(this.signVerifiers);
	}

	/**
	 * Returns the embedded certificate whose issuer DN, compared as upper-cased strings, and whose
	 * serial both match the signer's IssuerAndSerialNumber. Returns null when the message has no
	 * certificate set or none matches; each candidate is parsed by the certificate factory, and a
	 * parse failure propagates.
	 */
	private SGCertificate findCertificate(SignerInfo signerInfo) throws SGCryptoException {
		
		ASN1Set certificates = signedData.getCertificates();
		SGCertificate certificate = null;
		if (certificates == null) {
			return null;
		}
		
		IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId());
		
		String issuer = issuerAndSerial.getName().toString().toUpperCase();
		BigInteger serial = issuerAndSerial.getSerialNumber().getValue();

		Enumeration objects = certificates.getObjects();
		while(objects.hasMoreElements()) {
			
			certificate = SGCertificateFactory.getInstance().generateCertificate(((ASN1Object)objects.nextElement()).getDEREncoded());
			
			if(certificate.getIssuerDN().toUpperCase().equals(issuer) == true && serial.compareTo(new BigInteger(certificate.getSerialNumber())) == 0) {
				return certificate;
			}
		}
		
		return null;
	}

	/**
	 * Uses the same match as findCertificate but over a set passed in, wrapping parse failures in
	 * SGPkcs7Exception; the set must be non-null.
	 */
	private SGCertificate getCertificate(ASN1Set certificates, IssuerAndSerialNumber issuerAndSerial) throws SGPkcs7Exception {
		String issuer = issuerAndSerial.getName().toString().toUpperCase();
		BigInteger serial = issuerAndSerial.getSerialNumber().getValue();

		Enumeration objects = certificates.getObjects();
		while(objects.hasMoreElements()) {
			try {
				SGCertificate certificate = SGCertificateFactory.getInstance().generateCertificate(((ASN1Object)objects.nextElement()).getDEREncoded());
				if(certificate.getIssuerDN().toUpperCase().equals(issuer) && serial.compareTo(new BigInteger(certificate.getSerialNumber())) == 0) {
					return certificate;
				}
			} catch (SGCryptoException ex) {
				throw new SGPkcs7Exception(ex);
			}
		}

		return null;
	}

	public com.ellazo.security.asn1.cms.SignedData getSignedData() {
		return signedData;
	}

	/**
	 * Lists one SGSignatureInfo per signer, pairing its certificate (null if not embedded) with
	 * the signingTime value, or with null when that attribute is absent. Only
	 * IssuerAndSerialNumber identifiers are handled, and signedData must already be decoded.
	 */
	public List getSignatureInfos() throws SGPkcs7Exception {

		Enumeration signerInfos = signedData.getSignerInfos().getObjects();

		List result = new ArrayList();

		while (signerInfos.hasMoreElements()) {

			SGSignatureInfo info = null;

			SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.nextElement());
			if(signerInfo.getSID().isTagged()) {
				throw new SGPkcs7Exception("not supported signed message because SignerIdentifier is not IssuerAndSerialNumber!");
			}

			SGCertificate certificate = getCertificate(signedData.getCertificates(),  IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId()));

			if (signerInfo.getAuthenticatedAttributes() != null) {
				Enumeration authenticatedAttributes = signerInfo.getAuthenticatedAttributes().getObjects();

				while (authenticatedAttributes.hasMoreElements()) {
					AttributeTypeAndValue attribute = AttributeTypeAndValue.getInstance(authenticatedAttributes.nextElement());

					// If signingTime is repeated, the last one wins; the first element of its
					// value set is read as a UTCTime.
					if(attribute.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {

						ASN1Set attValue = ASN1Set.getInstance(attribute.getValue());
						DERUTCTime time = DERUTCTime.getInstance(attValue.getObjectAt(0));
						info = new SGSignatureInfo(certificate, time.getTime());
					}
				}
			}
			if(info == null) {
				info = new SGSignatureInfo(certificate, null);
			}

			result.add(info);
		}

		return result;
	}

	/**
	 * Works through SGSignedData rather than this class, registering the provider first and
	 * verifying fully, so a bad signature throws instead of returning a list.
	 */
	public static List getSignatureInfos(byte[] signedData) throws SGCryptoException, SGException {
		ZenveTia.addProvider();
		SGSignedData data = new SGSignedData();
		data.initAttached();
		data.update(signedData);
		data.verify();
		return data.getSignatureInfos();
	}
}
