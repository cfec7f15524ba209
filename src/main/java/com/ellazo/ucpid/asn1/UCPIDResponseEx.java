/*
 * Wraps an optional UCPIDResponse in a DER sequence with a version, a status, a nonce, a CA key
 * hash and a CA request number; it mirrors the request wrapper but places a status second. The
 * building constructor stores the fields and calls construct. doDecode reads the five fixed fields
 * by index, parses a sixth element as a UCPIDResponse when present, and then calls construct so
 * the decoded object re-encodes itself. The order in construct and the indexes in doDecode must
 * stay in step.
 */
package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERPrintableString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.util.ASN1Dump;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Utils;
import com.sg.welleza.api.util.Hex;

import java.io.ByteArrayInputStream;

public class UCPIDResponseEx extends DERSequence implements ProtocolEx 
{
	private int			     	version			= 0;
	private UCPIDStatus 		status 			= null;
	
	private byte []				nonce			= null;
	private byte []				caKeyHash		= null;
	private String				caRequestNumber	= null;	
	private UCPIDResponse	  	response		= null;
	
	private String 			    className		= getClass().getName();	
	
	public UCPIDResponseEx(int version, UCPIDStatus status, byte []nonce, byte []caKeyHash, String caRequestNumber, UCPIDResponse response)
	{
		this.version		= version;
		this.status         = status;
		this.nonce			= nonce;
		this.caKeyHash		= caKeyHash;
		this.caRequestNumber= caRequestNumber;
		this.response		= response;
		
		construct();
	}
	
	public UCPIDResponseEx(byte []encoding) throws ASN1Exception
	{
		doDecode(encoding);
	}		
	
	private void construct()
	{
		addObject(new DERInteger(version));
		addObject(status);
		addObject(new DEROctetString(nonce));
		addObject(new DEROctetString(caKeyHash));
		addObject(new DERPrintableString(caRequestNumber));
		// Leaving out a null response keeps encoding and decoding symmetric, since doDecode treats
		// a five-element sequence as having no response.
		if(response != null) 
		{
			addObject(response);
		}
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
			
			int elements = 4;  
			
			// The five mandatory fields make the minimum size elements + 1, which is 5. The
			// failure is thrown inside the try and reaches the caller wrapped as code 1002.
			if ( seq.size() < (elements + 1))
				throw new ASN1Exception(1004, new Object[] { className, elements });			

			version			= ((DERInteger)seq.getObjectAt(0)).getValue().intValue();
			// UCPIDStatus decodes the re-encoded element itself, so an invalid bit string or
			// free-text part fails here.
			status			= new UCPIDStatus(seq.getObjectAt(1).getDERObject().getEncoded());
			nonce			= ((DEROctetString)seq.getObjectAt(2)).getOctets();
			caKeyHash		= ((DEROctetString)seq.getObjectAt(3)).getOctets();
			caRequestNumber	= ((DERPrintableString)seq.getObjectAt(4)).getString();

			// The response is read only when the size is exactly six. Five elements give a null
			// response, and seven or more also leave it null and drop everything after the fifth
			// element.
			if(seq.size() == (elements + 2))
			{
				response			= new UCPIDResponse(seq.getObjectAt(5).getDERObject().getEncoded());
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
	
	@Override
	public int getVersion() 
	{
		return version;
	}	
	
	public UCPIDStatus getStatus()
	{
		return status;
	}
	
	@Override
	public byte[] getNonce() 
	{
		return nonce;
	}

	@Override
	public byte[] getCaKeyHash() 
	{
		return caKeyHash;
	}
	
	@Override
	public String getCaRequestNumber()
	{
		return caRequestNumber;
	}

	/**
	 * Returns null when the wrapper was built or decoded without a response.
	 */
	@Override
	public UCPIDResponse getProtocol() 
	{
		return response;
	}
	
	public static UCPIDResponseEx getUCPIDResponseEx(byte []encoding) throws ASN1Exception
	{
		return new UCPIDResponseEx(encoding);
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getDecoration(className, ASN1Dump.dumpAsString(this)));
		sb.append
		(
			String.format
			(
				" Structure\n\t1.nonce: %s\n\t1.caKeyHash: %s\n\t1.caRequestNumber: %s\n\t2.response: %s\n", 
				Hex.encode(nonce), Hex.encode(caKeyHash),  caRequestNumber, String.valueOf(response)
			)
		);

		String tmp = sb.toString();
		sb.setLength(0);
		
		return tmp;
	}
	
	public String getType()
	{
		return "RESPONSEEX";
	}
	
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
	
	/**
	 * Returns null rather than throwing, which lets callers try this decoder on bytes of unknown
	 * type.
	 */
	public static ProtocolEx isUCPIDResponseEx(byte []encoding) 
	{
		ProtocolEx protocol = null;
		
		try 
		{
			protocol = new UCPIDResponseEx(encoding);
		} catch (Exception e) 
		{
			protocol = null;
		}
		
		return protocol;
	}	
}
