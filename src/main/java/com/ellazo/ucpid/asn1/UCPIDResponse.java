/*
 * Holds a response made of an issuer key hash, a status and an optional personal-information
 * content element as a DER sequence, and parses that sequence back from bytes. construct writes
 * the hash and status and adds the content only when it is non-null, which matches doDecode
 * accepting two or three elements. getEncodedData and isUCPIDResponse turn failures into null
 * instead of exceptions.
 */
package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.util.ASN1Dump;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Utils;
import com.sg.welleza.api.util.Hex;

import java.io.ByteArrayInputStream;

public class UCPIDResponse extends DERSequence implements Protocol 
{
	private byte []        		issuerKeyHash    = null;
	private UCPIDStatus        	status      	 = null;
	private DEREncodable    	contentPersonInfo= null;   //ContentPersonInfo
	
	private String 				className	 	 = getClass().getName();
	
	public UCPIDResponse(byte []decoded)throws ASN1Exception
	{
		doDecode(decoded);
	}

	public UCPIDResponse(byte []issuerKeyHash, UCPIDStatus status, DEREncodable personInfo)
	{	
		this.issuerKeyHash  = issuerKeyHash;
		this.status         = status;
		this.contentPersonInfo	= personInfo;
		
		construct();
	}
	
	public void doDecode(byte []encoding) throws ASN1Exception
	{
		ASN1InputStream in;
		ASN1Sequence seq;
		ByteArrayInputStream bis;
			
		in = null;
		
		try
		{
			bis = new ByteArrayInputStream(encoding);
			in = new ASN1InputStream(bis);
			
			if ( (seq = (ASN1Sequence)in.readObject()) == null )
				throw new ASN1Exception(1001, new Object[]{ className });
			
			int elements = 2;  
			
			// Only a lower bound is checked. With two elements the content stays null, and with
			// exactly three it is kept. With four or more, both the third element and the extras
			// are ignored, so the rebuilt sequence has two elements.
			if ( seq.size() < elements )
				throw new ASN1Exception(1004, new Object[] { className, elements });			

			issuerKeyHash		= ((DEROctetString)seq.getObjectAt(0)).getOctets();
			// The status element is re-encoded and handed to UCPIDStatus, which does its own
			// decoding of the bit string and optional text.
			status				= new UCPIDStatus(seq.getObjectAt(1).getDERObject().getEncoded());
			if(seq.size() == 3) {
				contentPersonInfo		= seq.getObjectAt(2);
			}			
			
			construct();
			
		} catch ( Exception e )
		{
			throw new ASN1Exception(1002, new Object[] { className }, e);
		} finally
		{
			try
			{
				if ( in != null )
					in.close();
			} catch ( Exception e )
			{
				throw new ASN1Exception(1002, new Object[] { className }, e);
			}
		}
		
	}		
	
	/**
	 * This method is public and appends to the inherited sequence each time it runs, so an extra
	 * call duplicates the elements in the encoding.
	 */
	public void construct()
	{
		addObject(new DEROctetString(issuerKeyHash));
		addObject(status);
		if(contentPersonInfo != null) 
		{
			addObject(contentPersonInfo);
		}
	}
	
	public byte []getIssuerKeyHash()
	{
		return issuerKeyHash;
	}
	
	public UCPIDStatus getStatus()
	{
		return status;
	}
	
	public DEREncodable getContentInfo()
	{
		return contentPersonInfo;
	}	
	
	public static UCPIDResponse getUCPIDResponse(byte []encoding) throws ASN1Exception
	{
		return new UCPIDResponse(encoding);
	}	
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getDecoration(className, ASN1Dump.dumpAsString(this)));
		sb.append
		(
			String.format
			(
				" Structure\n\t1.authKeyId: %s\n\t2.contentPersonInfo: %s\n", 
				Hex.encode(issuerKeyHash), String.valueOf(contentPersonInfo)
			)
		);

		String tmp = sb.toString();
		sb.setLength(0);
		
		return tmp;
	}
	
	public String getType()
	{
		return "RESPONSE";
	}
	
	/**
	 * Swallows any encoding exception without logging and returns null.
	 */
	public byte [] getEncodedData()
	{
		byte []encodedData = null;
		
		try 
		{
			encodedData = getEncoded();
		} catch (Exception e) 
		{
		}
		
		return encodedData;
	}	
	
	public static Protocol isUCPIDResponse(byte []encoding) 
	{
		Protocol protocol = null;
		
		try 
		{
			protocol = new UCPIDResponse(encoding);
		} catch (Exception e) 
		{
			protocol = null;
		}
		
		return protocol;
	}
	
	@Override
	public String getCpCode() {
		return null;
	}
}
