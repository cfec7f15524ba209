/*
 * Holds the inputs of an identity-proof request and turns them into one DER SEQUENCE. The SEQUENCE
 * holds a UTF-8 agreement text, five implicitly tagged consent flags, an optional URL text and a
 * nonce. getEncoded reads the stored arrays only when it is called.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

import java.nio.charset.StandardCharsets;

/** MyData identity-proof (UCPID) request structures. */
public class KSMyData {
    /**
     * UCPIDRequestInfo ::= SEQUENCE { userAgreement UTF8String, userAgreeInfo SEQUENCE { [0..4]
     * BOOLEAN realName, gender, nationalInfo, birthDate, ci }, ispUrlInfo UTF8String OPTIONAL,
     * ucpidNonce OCTET STRING }
     */
    public static class UCPIDRequestInfo {
        /**
         * Flags in encoding order: index i becomes context tag [i], so the constructor's argument
         * order fixes the tags.
         */
        private final boolean[] agree;
        private final byte[] nonce;
        private final byte[] userAgreement;
        private final byte[] ispUrl;

        public UCPIDRequestInfo(boolean realName, boolean gender, boolean nationalInfo, boolean birthDate, boolean ci,
                                byte[] nonce, byte[] userAgreement, byte[] ispUrl) {
            this.agree = new boolean[] {realName, gender, nationalInfo, birthDate, ci};
            // The arrays are kept by reference, so changes the caller makes before getEncoded show
            // up in the output.
            this.nonce = nonce;
            this.userAgreement = userAgreement;
            this.ispUrl = ispUrl;
        }

        public byte[] getEncoded() throws KSException {
            try {
                ASN1EncodableVector flags = new ASN1EncodableVector();
                for (int i = 0; i < agree.length; i++) {
                    // Implicit tagging swaps the BOOLEAN tag for [i], and false flags are written
                    // too, so the inner sequence always has five members.
                    flags.add(new DERTaggedObject(false, i, ASN1Boolean.getInstance(agree[i])));
                }
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new DERUTF8String(text(userAgreement)));
                v.add(new DERSequence(flags));
                // Only a null URL removes an element; a null agreement or nonce still emits empty
                // text or an empty octet string.
                if (ispUrl != null) v.add(new DERUTF8String(text(ispUrl)));
                v.add(new DEROctetString(nonce == null ? new byte[0] : nonce));
                return new DERSequence(v).getEncoded(ASN1Encoding.DER);
            } catch (Exception e) {
                throw new KSException(-1005);
            }
        }

        private static String text(byte[] b) {
            return b == null ? "" : new String(b, StandardCharsets.UTF_8);
        }
    }
}
