/*
 * Encodes a status as a DER sequence of a bit string, whose bit length carries the numeric code,
 * plus an optional free-text message, and decodes that form back. construct writes the bit string
 * and adds the text only when it is non-null. doDecode recovers both values and then calls
 * construct.
 */
package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERBitString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERUTF8String;
import com.ellazo.security.asn1.cmp.PKIFreeText;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Hex;

import java.io.ByteArrayInputStream;

public class UCPIDStatus extends DERSequence 
{
	private int    statusCode   = -1;
	private String statusString = null;
	
	private String className	= getClass().getName();
	
	public UCPIDStatus(int statusCode, String statusString)
	{	
		this.statusCode 	= statusCode;
		this.statusString 	= statusString;
		
		construct();
	}

	public UCPIDStatus(byte []data) throws ASN1Exception
	{
		doDecode(data);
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

			// the status code is the index of the last bit in the bit string
			statusCode	 = ((DERBitString)seq.getObjectAt(0)).getBytes().length * 8 - ((DERBitString) seq.getObjectAt(0)).getPadBits() - 1;
			
			if(seq.size() == 2) 
			{
				// A text element is read only when the sequence has exactly two elements, and only
				// the first string of the free-text sequence is kept.
				statusString = new PKIFreeText((ASN1Sequence)seq.getObjectAt(1).getDERObject()).getStringAt(0).getString();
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
 	 * The pad count, byte count times 8 minus statusCode minus 1, is the inverse of the decoding
 	 * formula. For example, if getNeedByte gives one byte for code 2, the pad count is 8 - 2 - 1 =
 	 * 5, which decodes back to 2.
 	 */
 	private void construct()
	{
 		// encode the status code as a bit string whose last bit sits at position statusCode
 		addObject(new DERBitString(Hex.toByteArrayFromBitString(Hex.getBitString(statusCode)), Hex.getNeedByte(statusCode) * 8 - statusCode - 1));
		if(statusString != null) 
		{
			addObject(new PKIFreeText(new DERUTF8String(statusString)));
		}
	}
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	public String getStatusString()
	{
		return statusString;
	}
}
