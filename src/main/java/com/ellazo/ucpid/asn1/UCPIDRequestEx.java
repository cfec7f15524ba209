/*
 * Wraps a UCPIDRequest in a five-element DER sequence along with a version, a nonce, a CA key hash
 * and a CA request number, and parses that sequence back from bytes. Both building constructors
 * store the fields and then call construct, which appends the elements in the fixed order version,
 * nonce, caKeyHash, caRequestNumber, request. doDecode reads the elements back in the same order
 * and then calls construct, so a decoded instance re-encodes itself as its own sequence. Of the
 * static helpers, getUCPIDRequestEx throws on bad input and isUCPIDRequestEx returns null instead.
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

public class UCPIDRequestEx extends DERSequence implements ProtocolEx 
{
	private int				version			= 0;
	private byte []			nonce			= null;
	private byte []			caKeyHash		= null;
	private String			caRequestNumber	= null;	
	private UCPIDRequest	request			= null;
	
	private String 			className		= getClass().getName();	
	
	public UCPIDRequestEx(int version, byte []nonce, byte []caKeyHash, String caRequestNumber, Protocol request)
	{
		this.version		= version;
		this.nonce			= nonce;
		this.caKeyHash		= caKeyHash;
		this.caRequestNumber= caRequestNumber;
		// The cast throws ClassCastException when the Protocol passed in is not a UCPIDRequest.
		this.request		= (UCPIDRequest)request;
		
		construct();
	}
	
	public UCPIDRequestEx(int version, byte []nonce, byte []caKeyHash, String caRequestNumber, UCPIDRequest request)
	{
		this.version		= version;
		this.nonce			= nonce;
		this.caKeyHash		= caKeyHash;
		this.caRequestNumber= caRequestNumber;
		this.request		= request;
		
		construct();
	}	
	
	public UCPIDRequestEx(byte []encoding) throws ASN1Exception
	{
		doDecode(encoding);
	}		
	
	/**
	 * Appends to the sequence inherited from DERSequence rather than replacing it, so it should
	 * run once per instance. The order here must match the indexes read in doDecode.
	 */
	private void construct()
	{
		addObject(new DERInteger(version));
		addObject(new DEROctetString(nonce));
		addObject(new DEROctetString(caKeyHash));
		addObject(new DERPrintableString(caRequestNumber));
		addObject(request);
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
			
			// A top-level object that is not a sequence fails this cast. This check and the size
			// check below both throw inside the try, so the caller receives them wrapped as code
			// 1002.
			if ( (seq = (ASN1Sequence)in.readObject()) == null )
				throw new ASN1Exception(1001, new Object[]{ className });
			
			int elements = 5;  
			
			if ( seq.size() != elements )
				throw new ASN1Exception(1004, new Object[] { className, elements });			
			
			version			= ((DERInteger)seq.getObjectAt(0)).getValue().intValue();
			nonce			= ((DEROctetString)seq.getObjectAt(1)).getOctets();
			caKeyHash		= ((DEROctetString)seq.getObjectAt(2)).getOctets();
			caRequestNumber	= ((DERPrintableString)seq.getObjectAt(3)).getString();

			// The request element is re-encoded to DER and parsed by UCPIDRequest, so a malformed
			// inner request also surfaces as code 1002.
			byte []data		= seq.getObjectAt(4).getDERObject().getEncoded();
			request			= new UCPIDRequest(data);
			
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

	@Override
	public Protocol getProtocol() 
	{
		return request;
	}
	
	public static UCPIDRequestEx getUCPIDRequestEx(byte []encoding) throws ASN1Exception
	{
		return new UCPIDRequestEx(encoding);
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getDecoration(className, ASN1Dump.dumpAsString(this)));
		sb.append
		(
			String.format
			(
				" Structure\n\t1.nonce: %s\n\t1.caKeyHash: %s\n\t1.caRequestNumber: %s\n\t1.UCPIDRequest: %s\n", 
				Hex.encode(nonce), Hex.encode(caKeyHash),  caRequestNumber, request.toString()
			)
		);

		String tmp = sb.toString();
		sb.setLength(0);
		
		return tmp;
	}
	
	public String getType()
	{
		return "REQUESTEX";
	}
	
	/**
	 * Returns null instead of throwing when encoding fails, after printing the stack trace.
	 */
	public byte [] getEncodedData()
	{
		byte []encodedData = null;
		
		try 
		{
			encodedData = getEncoded();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return encodedData;
	}
	
	/**
	 * Lets callers test whether bytes hold this structure: any decoding failure yields null rather
	 * than an exception.
	 */
	public static ProtocolEx isUCPIDRequestEx(byte []encoding) 
	{
		ProtocolEx protocol = null;
		
		try 
		{
			protocol = new UCPIDRequestEx(encoding);
		} catch (Exception e) 
		{
			protocol = null;
		}
		
		return protocol;
	}
}
