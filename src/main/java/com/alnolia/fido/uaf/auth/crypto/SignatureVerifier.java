/*
 * Checks a FIDO UAF assertion's signature with a public key, choosing the CryptoCommon verifier
 * from the signature algorithm code, 1 through 6. The authentication overload takes the key bytes
 * and both encoding codes from the caller and checks the assertion's signed data. The registration
 * overload takes the key from the first attestation certificate when the assertion reports basic
 * full attestation, otherwise from the key carried in the assertion, and checks the KRD. Any other
 * algorithm code throws AuthException.
 */
package com.alnolia.fido.uaf.auth.crypto;

import com.alnolia.fido.uaf.auth.assertion.AuthAssertion;
import com.alnolia.fido.uaf.auth.assertion.RegAssertion;
import com.alnolia.fido.uaf.auth.common.AuthException;

import java.security.PublicKey;

public class SignatureVerifier {

    public static boolean verifySignature(AuthAssertion assertion, byte[] pubkey, short pubkeyAlgEnc, short signAlgEnc) throws AuthException {
        PublicKey publicKey;
        byte[] signedData;

        signedData = assertion.getSignedData();
        byte[] sign = assertion.getSignature();
        // The key is decoded before the algorithm code is checked, so an unknown code still goes
        // through CryptoHelper first.
        publicKey = CryptoHelper.getPublicKeyfromBytes(pubkey, pubkeyAlgEnc, signAlgEnc);
        // Codes 1 and 2 are secp256r1 ECDSA, 3 and 4 are RSASSA-PSS and 5 and 6 are secp256k1
        // ECDSA, all with SHA-256; the odd code of each pair expects a raw signature and the even
        // code a DER one.
        switch (signAlgEnc) {
            case 1:
                return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(signedData, sign, publicKey);
            case 2:
                return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_DER_Signature(signedData, sign, publicKey);
            case 3:
                return CryptoCommon.verify_RSASSA_PSS_SHA256_RAW_Signature(signedData, sign, publicKey);
            case 4:
                return CryptoCommon.verify_RSASSA_PSS_SHA256_DER_Signature(signedData, sign, publicKey);
            case 5:
                return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_RAW_Signature(signedData, sign, publicKey);
            case 6:
                return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_DER_Signature(signedData, sign, publicKey);
            default:
                throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
        }
    }

    public static boolean verifySignature(RegAssertion assertion) throws AuthException {
        PublicKey publicKey;
        byte[] signedData;
        if (assertion.isAttestationBasicFull()) {
            byte[][] cert = assertion.getCertificates();
            if (null == cert) {
                throw new AuthException();
            }
            // Only the first certificate in the array supplies the key.
            publicKey = CryptoHelper.getX509Certificate(cert[0]).getPublicKey();
        } else {
            publicKey = CryptoHelper.getPublicKeyfromBytes(assertion.getPublicKey(), assertion.getPublicKeyAlgAndEncoding(), assertion.getSignatureAlgAndEncoding());
        }
            /*
             * KRD와 서명을 공개키로 검증
    		 */
        signedData = assertion.getKRD();
        byte[] sign = assertion.getSignature();

        // The algorithm code comes from the assertion in both branches, including when the key
        // came from the certificate.
        switch (assertion.getSignatureAlgAndEncoding()) {
            case 1:
                return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(signedData, sign, publicKey);
            case 2:
                return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_DER_Signature(signedData, sign, publicKey);
            case 3:
                return CryptoCommon.verify_RSASSA_PSS_SHA256_RAW_Signature(signedData, sign, publicKey);
            case 4:
                return CryptoCommon.verify_RSASSA_PSS_SHA256_DER_Signature(signedData, sign, publicKey);
            case 5:
                return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_RAW_Signature(signedData, sign, publicKey);
            case 6:
                return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_DER_Signature(signedData, sign, publicKey);
            default:
                throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
        }

    }

}
