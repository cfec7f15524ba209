/*
 * Every TestPki instance generates a fresh 2048-bit RSA key pair and issues one certificate signed
 * with that same key, so issuer and subject keys are identical. The public constants are the exact
 * values written into the extensions, so tests can compare what a parser reads against them.
 * extension() returns one extension's DER as it appears in the encoded certificate, for tests that
 * feed raw extension bytes to the code under test.
 */
package com.sg.welleza.api;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

/** A self-signed RSA test certificate with the extensions the code reads, made here. */
public class TestPki {
    /**
     * The constructor writes each of these values into an extension, and tests assert parsed
     * results against the same constants.
     */
    public static final String POLICY = "1.2.410.200004.5.2.1.2";
    public static final String CRL_URI = "ldap://ca.test/cn=crl1";
    public static final String ALT_NAME = "ca@test.example";
    public static final String NOTICE = "test notice";
    public static final String CPS = "http://ca.test/cps";

    /**
     * Both fields are set once in the constructor: the certificate carries this pair's public key
     * and is signed with its private key.
     */
    public final KeyPair keyPair;
    public final X509Certificate cert;

    public TestPki() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keyPair = gen.generateKeyPair();
        // The same name is passed as both issuer and subject below, and the certificate is signed
        // with its own private key, which makes it self-signed.
        X500Name name = new X500Name("C=KR,O=TestCA,OU=personal,CN=Hong Gildong");
        long now = System.currentTimeMillis();
        // Validity starts 60,000 ms in the past, so a check made right after construction does not
        // see a not-yet-valid certificate, and it ends 365 days later. 365L keeps the product in
        // long, because 365 * 86,400,000 = 31,536,000,000 would overflow int.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(4660), new Date(now - 60000),
                new Date(now + 365L * 86400000), name, keyPair.getPublic());
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        // Key usage, basic constraints and inhibitAnyPolicy are added as critical, and every other
        // extension is non-critical.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // Given an int, Bouncy Castle's BasicConstraints marks the certificate as a CA with path
        // length constraint 3.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(3));
        // One policy carries two qualifiers in this order: a CPS pointer built from the CPS
        // string, then a user notice with no notice reference and NOTICE as BMPString explicit
        // text.
        b.addExtension(Extension.certificatePolicies, false, new DERSequence(new PolicyInformation(
                new ASN1ObjectIdentifier(POLICY), new DERSequence(new PolicyQualifierInfo[]{
                new PolicyQualifierInfo(CPS),
                new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
                        new UserNotice(null, new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING, NOTICE)))}))));
        // The key identifier is derived from the certificate's own public key, as fits a
        // self-signed issuer.
        b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(keyPair.getPublic()));
        // One distribution point whose full name is the CRL URI; its reasons and CRL issuer are
        // left null.
        b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(CRL_URI)))), null, null)}));
        b.addExtension(Extension.issuerAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, ALT_NAME)));
        b.addExtension(Extension.inhibitAnyPolicy, true, new ASN1Integer(2));
        cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    /** The DER of one extension of the certificate (Extension ::= SEQUENCE {...}). */
    public byte[] extension(ASN1ObjectIdentifier oid) throws Exception {
        // The JDK certificate is re-encoded and parsed with Bouncy Castle to reach the raw
        // extension. For an OID the certificate lacks, getExtension returns null and this call
        // throws NullPointerException.
        return new org.bouncycastle.cert.X509CertificateHolder(cert.getEncoded()).getExtension(oid).getEncoded();
    }
}
