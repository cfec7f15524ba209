/*
 * Checks FIDO UAF assertion signatures against a public key, choosing the verification routine
 * from a numeric signature algorithm code. Authentication assertions are checked over their signed
 * data with key bytes the caller supplies. Registration assertions are checked over their KRD
 * bytes with a key taken either from the first attestation certificate or from the assertion
 * itself. Both overloads map codes 1 to 6 onto the same six CryptoCommon routines and throw
 * AuthException for any other code.
 */
package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import com.alnolia.fido.uaf.auth.assertion.AuthAssertion;
import com.alnolia.fido.uaf.auth.assertion.RegAssertion;
import com.alnolia.fido.uaf.auth.common.AuthException;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class SignatureVerifier {

	/**
	 * The key bytes are decoded with both encoding codes, so the caller must pass the same pair
	 * the key was registered with; the result is whatever the selected CryptoCommon routine
	 * reports.
	 */
	public static boolean verifySignature(AuthAssertion assertion, byte[] publicKeyBytes,
                                          short publicKeyAlgAndEncoding, short signatureAlgAndEncoding) throws AuthException {
		byte[] authenticatorSignedData = assertion.getSignedData();
		byte[] signature = assertion.getSignature();
		
		PublicKey publicKey;
        publicKey = CryptoHelper.getPublicKeyfromBytes(publicKeyBytes, publicKeyAlgAndEncoding,
                signatureAlgAndEncoding);
		
		// Codes 1 and 2 are SECP256R1 ECDSA, 3 and 4 RSASSA-PSS, and 5 and 6 SECP256K1 ECDSA; odd
		// codes take raw signatures and even codes take DER-encoded ones, so code 4, for example,
		// verifies a DER RSASSA-PSS signature.
		switch (signatureAlgAndEncoding) {
		case 1:
			return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(authenticatorSignedData, signature, publicKey);
		case 2:
			return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_DER_Signature(authenticatorSignedData, signature, publicKey);
		case 3:
			return CryptoCommon.verify_RSASSA_PSS_SHA256_RAW_Signature(authenticatorSignedData, signature, publicKey);
		case 4:
			return CryptoCommon.verify_RSASSA_PSS_SHA256_DER_Signature(authenticatorSignedData, signature, publicKey);
		case 5:
			return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_RAW_Signature(authenticatorSignedData, signature, publicKey);
		case 6:
			return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_DER_Signature(authenticatorSignedData, signature, publicKey);
		default:
			throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
		}
	}

    /**
     * Verify signature of Registration Response
     */
    public static boolean verifySignature(RegAssertion assertion) throws AuthException {

        /**
         * 	Attestation Basic Full인 경우는 첫번째 인증서의 공개키로 검증하고,
         * 	그 외에는 assertion에 담긴 공개키로 검증한다.
         */
        PublicKey publicKey;
        // For Basic Full attestation, a null certificate chain is rejected with an AuthException
        // that carries no message.
        if(assertion.isAttestationBasicFull()) {
            byte[][] certChain = assertion.getCertificates();
            if(certChain == null){
                throw new AuthException();
            }
            // 첫번재 엔티티 인증서에 있는 공개키를 쓴다.
            X509Certificate entityCert = CryptoHelper.getX509Certificate(certChain[0]);
            publicKey = entityCert.getPublicKey();
        } else {
            // assertion에 담긴 공개키를 써서 검증.
            publicKey = CryptoHelper.getPublicKeyfromBytes(assertion.getPublicKey(), assertion.getPublicKeyAlgAndEncoding(),assertion.getSignatureAlgAndEncoding());
        }

        byte[] krd = assertion.getKRD();
        byte[] signature = assertion.getSignature();

        // The algorithm code comes from the assertion itself, so in the non-Full branch one code
        // drives both the key decoding and the choice of verifier here.
        switch (assertion.getSignatureAlgAndEncoding()) {
            case 1:
                return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(krd, signature, publicKey);
            case 2:
                return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_DER_Signature(krd, signature, publicKey);
            case 3:
                return CryptoCommon.verify_RSASSA_PSS_SHA256_RAW_Signature(krd, signature, publicKey);
            case 4:
                return CryptoCommon.verify_RSASSA_PSS_SHA256_DER_Signature(krd, signature, publicKey);
            case 5:
                return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_RAW_Signature(krd, signature, publicKey);
            case 6:
                return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_DER_Signature(krd, signature, publicKey);
            default:
                throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
        }
    }
}
