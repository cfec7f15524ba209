/*
 * Re-exports three content-type identifiers from PKCSObjectIdentifiers under CMS names, so both
 * names point to the same objects.
 */
package com.ellazo.security.asn1.cms;

import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;

/** CMS content types. */
public interface CMSObjectIdentifiers {
    DERObjectIdentifier data = PKCSObjectIdentifiers.data;
    DERObjectIdentifier signedData = PKCSObjectIdentifiers.signedData;
    DERObjectIdentifier envelopedData = PKCSObjectIdentifiers.envelopedData;
}
