/*
 * Parses a DER-encoded X.509 certificate read from a file and keeps three values: the subject name
 * as a string, the notAfter date and the certificate policy OIDs. The constructor reads and
 * decodes the bytes, and parse checks the outer three-element sequence before passing the
 * to-be-signed part on. parseTBSCertificate reads validity and subject by position, then finds the
 * extensions block and hands the certificatePolicies extension to findX509Extension and
 * parseCertificatePolicies. The getters only return what parsing stored, and main times repeated
 * parsing.
 */
package com.sg.welleza.api.asn1.x509;

import com.ellazo.security.asn1.ASN1Object;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DERBoolean;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERTaggedObject;
import com.ellazo.security.asn1.x509.PolicyInformation;
import com.ellazo.security.asn1.x509.Time;
import com.ellazo.security.asn1.x509.X509Extension;
import com.ellazo.security.asn1.x509.X509Name;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * Lightweight certificate parser reading the subject DN, expiry date and policy identifiers.
 */
public class SimpleCertificate {

	private String subjectDN;
    private Date endDate;
    private String[] policyIdentifiers;
    /**
     * Standard OID of the certificatePolicies extension, matched against the first element of each
     * extension.
     */
    static DERObjectIdentifier	id_certificatePolicy	= new DERObjectIdentifier("2.5.29.32");

    
    /**
     * Reads and parses a DER certificate file.
     * @param path
     * @throws IOException
     */
    public SimpleCertificate(String path) throws IOException {
		ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Object.fromByteArray(SGFile.readBytes(path)));
		parse(sequence);    
    }

    /**
     * Reads and parses a DER certificate file using the given read buffer.
     * @param path
     * @param buf
     * @throws IOException
     */
    public SimpleCertificate(String path, ByteBuffer buf) throws IOException {
		ASN1Sequence sequence = ASN1Sequence.getInstance(ASN1Object.fromByteArray(SGFile.readBytes(path, buf)));
		parse(sequence);    
    }
    
    public void parse(ASN1Sequence seq) {
    	// A certificate is tbsCertificate, signatureAlgorithm and signature, and only the first of
    	// these is read.
    	if (seq.size() != 3) {
    		throw new IllegalArgumentException("sequence wrong size for a certificate");
    	}

    	ASN1Sequence tbsCert = (ASN1Sequence)seq.getObjectAt(0);
    	parseTBSCertificate(tbsCert);
    }

    public void parseTBSCertificate(ASN1Sequence tbsCert) {
    	// The version field is an optional [0]-tagged element. When the first element is not
    	// tagged, the version is absent and every later position shifts down by one, which sublen
    	// = -1 records.
    	int sublen = 0;

    	if (!(tbsCert.getObjectAt(0) instanceof DERTaggedObject)) {
    		sublen = -1;
    	}

    	// Parse for endDate
    	ASN1Sequence validity = (ASN1Sequence)tbsCert.getObjectAt(4+sublen);
    	Time notAfter = Time.getInstance(validity.getObjectAt(1));
    	this.endDate = notAfter.getDate();

    	// Parse for subjectDN
    	X509Name subject = X509Name.getInstance(tbsCert.getObjectAt(5+sublen));
    	this.subjectDN = subject.toString(true, X509Name.DefaultSymbols);

    	// Find certificate extension
    	X509Extension certPolicy = null;
    	// The elements after subjectPublicKeyInfo are the optional tagged fields, walked from the
    	// end. With a version and extensions, size is 8, so i runs once with i = 1 and reads index
    	// 7. Without a version, size 7 and sublen -1 give i = 1 and index 6. With no optional
    	// fields, i starts at 0 and the body never runs.
    	for (int i = tbsCert.size()-sublen-7; i > 0; i--) {
    		ASN1TaggedObject obj = (DERTaggedObject)tbsCert.getObjectAt(6+sublen+i);
    		switch (obj.getTagNo()) {
        	// Tag 3 marks the extensions block, whose inner object is the sequence searched for
        	// certificatePolicies.
        	case 3:
        		certPolicy = findX509Extension(id_certificatePolicy, (ASN1Sequence)(obj.getObject()));
    		}
    	}

    	// policyIdentifiers stays null when there is no extensions block, no policies extension,
    	// or the extension's octets fail to decode.
    	if (certPolicy != null) {
    		try {
    			ASN1Object certPolicies = ASN1Object.fromByteArray(certPolicy.getValue().getOctets());
    			parseCertificatePolicies(certPolicies);
    		} catch (IOException e) {
    		}	
    	}    	
    }

    /**
     * Scans the extensions in order and returns the first whose OID equals oid, or null if none
     * matches. Each entry is an OID, an optional critical BOOLEAN and an OCTET STRING value.
     */
    public X509Extension findX509Extension(DERObjectIdentifier oid, ASN1Sequence seq) {
    	Enumeration iter = seq.getObjects();

    	while (iter.hasMoreElements()) {
    		ASN1Sequence obj = ASN1Sequence.getInstance(iter.nextElement());
    		if (oid.equals(obj.getObjectAt(0))) {
    			if (obj.size() == 3) {
        			return new X509Extension(DERBoolean.getInstance(obj.getObjectAt(1)),
        		    		ASN1OctetString.getInstance(obj.getObjectAt(2)));
    			} else if (obj.size() == 2) {
        			return new X509Extension(false, 
        					ASN1OctetString.getInstance(obj.getObjectAt(1)));
    			} else {
        			throw new IllegalArgumentException("Bad sequence size: " + obj.size());
    			}
    		}
    	}

    	return null;
    }

    public void parseCertificatePolicies(ASN1Object certPolicies) {
    	ASN1Sequence cp;
    	
    	// Non-sequence input leaves policyIdentifiers unchanged. Otherwise each PolicyInformation
    	// contributes its policy OID in dotted form, in sequence order.
    	if (certPolicies instanceof ASN1Sequence) {
    		cp = (ASN1Sequence)certPolicies;
    		policyIdentifiers = new String[cp.size()];
    		for (int i = 0; i < cp.size(); i++) {
    			PolicyInformation pi = PolicyInformation.getInstance(cp.getObjectAt(i));
    			this.policyIdentifiers[i] = pi.getPolicyIdentifier().getId();
    		}
    	}	
    }
    
	public Date getEndDate() { return endDate; }

	/**
	 * Shared formatter giving a four-digit year followed by two digits each for month, day, hour
	 * (0-23), minute and second. It uses the JVM default time zone.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	public String getEndDateString() { 
		return df.format(endDate); 
	}

    public String getSubjectDN() { return subjectDN; }

    public String getOID() { return ""; }
    
    public String[] getPolicyIdentifiers() { return policyIdentifiers; }

    // Times repeated parsing with and without a shared read buffer.
    public static void main(String[] args) throws IOException, SGCryptoException, CertificateException {
    	// Runs three timed loops of 5000 iterations and prints the elapsed milliseconds for each.
    	// The first parses with a fresh read each time, the second parses with a reused 8192-byte
    	// buffer and the third is an empty loop.
    	long start;
    	
    	{
    		SimpleCertificate signCert;
    		start = System.currentTimeMillis();
    		for (int i = 0; i < 5000 ; i++) {
    			signCert = new SimpleCertificate("cert/signCert.der");
    			signCert.getSubjectDN();
    			signCert.getEndDateString();
    		}
    		System.out.println(System.currentTimeMillis()-start);    		
    	}
    	
    	{
    		// The same buffer is passed to every constructor call in this loop.
    		ByteBuffer buf = ByteBuffer.allocate(8192);
    		SimpleCertificate signCert;
    		start = System.currentTimeMillis();
    		for (int i = 0; i < 5000 ; i++) {
    			signCert = new SimpleCertificate("cert/signCert.der", buf);
    			signCert.getSubjectDN();
    			signCert.getEndDateString();
    		}
    		System.out.println(System.currentTimeMillis()-start);
    	}

    	{
    		start = System.currentTimeMillis();
    		for (int i = 0; i < 5000 ; i++) {
    		}
    		System.out.println(System.currentTimeMillis()-start);
    	}
    }
 }
