/*
 * Installs a software authenticator into two stores. installAuthenticatorInfo looks the AAID up in
 * AUTHENTICATORS and creates its auth DB entry once, with metadata, an attestation key, a
 * self-signed certificate and a device-wrapped wrap key. It then derives the authenticator index
 * from the auth DB order and records the ASM DB description under that index.
 * uninstallAuthenticatorInfo deletes the entry from both stores.
 */
package com.alnolia.dorvelix.authenticator.common.asm.authinfo;

import android.content.Context;

import com.alnolia.fido.uaf.metadata.MetadataStatement;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMAuthenticator;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.Authenticator;
import com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Date;

/**
 * Installs one of the ASM's software authenticators by AAID: its metadata, a fresh attestation
 * key with a self-signed attestation certificate and a wrap key (stored wrapped by the device) go
 * into the auth DB, and its description into the ASM DB under the next authenticator index.
 */
public class ASMInstallAuth {

	/** AAID, signature algorithm, public key encoding, user verification. */
	private static final Object[][] AUTHENTICATORS = {
			{"0043#0001", 1, 256, 2},
			{"0043#0002", 1, 257, 4},
			{"0043#0003", 2, 256, 8},
			{"0043#0004", 2, 257, 1024},
			{"0043#0005", 5, 256, 4},
			{"0043#0006", 5, 257, 4},
			{"0043#0007", 6, 256, 4},
			{"0043#1001", 6, 257, 4},
			{"0043#0009", 3, 258, 4},
			{"0043#0010", 3, 259, 4},
			{"0043#0011", 4, 258, 4},
	};

	public static boolean installAuthenticatorInfo(Context context, String aaid) {
		Object[] spec = null;
		// This is a linear search of the table; an AAID that is not listed leaves spec null, and
		// the install fails.
		for (Object[] s : AUTHENTICATORS) {
			if (s[0].equals(aaid))
				spec = s;
		}
		if (spec == null) {
			CustomLog.logError("FIDO", "installAuthenticatorInfo : unknown AAID " + aaid);
			return false;
		}
		short alg = ((Integer) spec[1]).shortValue();
		short keyFormat = ((Integer) spec[2]).shortValue();
		short userVerification = ((Integer) spec[3]).shortValue();
		AuthDBHelper authDb = AuthDBHelper.getInstance(context);
		ASMDBHelper asmDb = ASMDBHelper.getInstance(context);
		try {
			// An authenticator already in the auth DB keeps its keys; only the index and the ASM
			// entry are written again.
			if (authDb.getAuthenticator(aaid.getBytes()) == null) {
				// The metadata JSON is assembled from the AAID and the table values, and it
				// declares only attestation type 15879.
				MetadataStatement md = MetadataStatement.fromJSON("{\"aaid\":\"" + aaid + "\",\"authenticatorVersion\":1,"
						+ "\"authenticationAlgorithm\":" + alg + ",\"publicKeyAlgAndEncoding\":" + keyFormat + ","
						+ "\"attestationTypes\":[15879],\"keyProtection\":1,\"tcDisplay\":1,\"tcDisplayContentType\":\"text/plain\"}");
				KeyPair attestation = CryptoHelper.generateKeyPair(alg);
				byte[] cert = selfSignedCertificate(attestation, aaid, alg);
				// The new wrap key is stored only in encrypted form; a failed encryption aborts
				// the install before any DB write.
				byte[] wrapKey = WrapKey.encryptWithWrapkey(context, CryptoHelper.generateWrapKey());
				if (wrapKey == null)
					return false;
				// When the insert fails, the early return skips setTransactionSuccessful, while
				// the finally block still ends the transaction.
				authDb.beginTransaction();
				try {
					if (!authDb.insertAuthenticatorInfo(md, attestation.getPrivate().getEncoded(), new byte[][]{cert}, wrapKey,
							(short) 0, (byte) 10, userVerification))
						return false;
					authDb.setTransactionSuccessful();
				} finally {
					authDb.endTransaction();
				}
			}
			Authenticator[] all = authDb.getAllAuthenticators();
			// The index is the AAID's position in getAllAuthenticators order, so the third entry
			// gives 2; the index stays 0 if the AAID is not found.
			byte index = 0;
			for (int i = 0; all != null && i < all.length; i++) {
				if (aaid.equals(new String(all[i].getAAID())))
					index = (byte) i;
			}
			// The auth DB and the ASM entry below both receive this same index.
			authDb.updateAuthenticatorIndex(aaid.getBytes(), index);

			ASMAuthenticator asm = new ASMAuthenticator();
			asm.setAAID(aaid);
			asm.setAuthenticatorIndex(index);
			asm.setAsmVersions("[{\"major\":1,\"minor\":0}]");
			asm.setUserEnrolled(true);
			asm.setAssertionscheme("UAFV1TLV");
			asm.setAuthenticationAlg(alg);
			asm.setAttestationTypes("[15879]");
			asm.setUserVerification(userVerification);
			asm.setKeyProtection((short) 1);
			asm.setMatcherProtection((short) 1);
			asm.setAttachmentHint(1);
			asm.setTCDisplay((short) 1);
			asm.setTCContentType("text/plain");
			asm.setTitle("FIDO " + aaid);
			asm.setDescription("Software authenticator " + aaid);
			asm.setIcon("");
			// The result is that of the ASM DB insert; any exception in the steps above returns
			// false.
			return asmDb.insertAuthenticator(asm);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean uninstallAuthenticatorInfo(Context context, String aaid) {
		// Both deletes always run, and the method reports true if either store removed an entry.
		boolean auth = AuthDBHelper.getInstance(context).deleteAuthenticator(aaid.getBytes());
		boolean asm = ASMDBHelper.getInstance(context).deleteAuthenticator(aaid);
		return auth || asm;
	}

	/** A DER X.509 certificate for the attestation key, issued by itself, valid for 20 years. */
	private static byte[] selfSignedCertificate(KeyPair keyPair, String aaid, short alg) throws Exception {
		// Algorithms 3 and 4 are treated as RSA and every other value as ECDSA, for both the OID
		// and the signer.
		boolean rsa = alg == 3 || alg == 4;
		ASN1ObjectIdentifier sigOid = rsa ? PKCSObjectIdentifiers.sha256WithRSAEncryption : X9ObjectIdentifiers.ecdsa_with_SHA256;
		// RSA algorithm identifiers carry explicit NULL parameters, while ECDSA ones omit them.
		AlgorithmIdentifier sigAlg = rsa ? new AlgorithmIdentifier(sigOid, org.bouncycastle.asn1.DERNull.INSTANCE) : new AlgorithmIdentifier(sigOid);
		X500Name name = new X500Name("CN=FIDO Attestation " + aaid);
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
		gen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
		gen.setIssuer(name);
		gen.setSubject(name);
		// The start date lies one minute in the past, so the certificate is already valid for a
		// verifier whose clock runs slightly behind.
		gen.setStartDate(new Time(new Date(now - 60000L)));
		// The 20 years are counted as 20 × 365 days in milliseconds, and the 20L keeps the product
		// in long arithmetic so it does not overflow an int.
		gen.setEndDate(new Time(new Date(now + 20L * 365 * 24 * 3600 * 1000)));
		gen.setSignature(sigAlg);
		gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
		TBSCertificate tbs = gen.generateTBSCertificate();
		Signature signer = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA", "BC");
		signer.initSign(keyPair.getPrivate());
		signer.update(tbs.getEncoded());
		// The result is the X.509 Certificate sequence: the TBS part, the same algorithm
		// identifier used inside it, and the signature bits.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(sigAlg);
		v.add(new DERBitString(signer.sign()));
		return new DERSequence(v).getEncoded();
	}
}
