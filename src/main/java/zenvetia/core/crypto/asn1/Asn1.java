/*
 * Decodes BER-style tag-length-value bytes into a tree of elements and encodes them back. Static
 * decode reads the identifier octet at offsets[0], picks Constructed or Primitive by its
 * constructed bit and receives the element's end in offsets[1]. encode joins the identifier
 * written by doTag, the length octets from doLength and the value from doContents, caching the
 * bytes in encoded until a tag setter clears them. Decode failures set static error fields shared
 * by all instances and report a status through ZenveTia.setStatus.
 */
package zenvetia.core.crypto.asn1;

import java.io.IOException;

import zenvetia.core.provider.ZenveTia;

public abstract class Asn1{
    /**
     * Tag classes sit in the top two bits of the identifier octet, picked out by MASK_CLASS; the
     * casts store 128 and 192 as the bytes -128 and -64.
     */
    public static final byte TAG_CLASS_UNIVERSAL = 0;
    public static final byte TAG_CLASS_APPLICATION = 64;
    public static final byte TAG_CLASS_CONTEXT = (byte)128;
    public static final byte TAG_CLASS_PRIVATE = (byte)192;
    public static final byte MASK_CLASS = (byte)192;
 
    protected static final byte MASK_NUMBER = 31;
    protected static final byte MASK_CONSTRUCTED = 32;
    protected static final byte TAG_BOOLEAN = 1;
    protected static final byte TAG_INTEGER = 2;
    protected static final byte TAG_BITSTRING = 3;
    protected static final byte TAG_OCTETSTRING = 4;
    protected static final byte TAG_NULL = 5;
    protected static final byte TAG_OID = 6;
    protected static final byte TAG_ENUMERATED = 10;
    protected static final byte TAG_UTF8STRING = 12;
    protected static final byte TAG_SEQUENCE = 16;
    protected static final byte TAG_SETOF = 17;
    protected static final byte TAG_PRINTABLESTRING = 19;
    protected static final byte TAG_T61STRING = 20;
    protected static final byte TAG_IA5STRING = 22;
    protected static final byte TAG_UTCTIME = 23;
    protected static final byte TAG_GENERALIZEDTIME = 24;
    protected static final byte TAG_VISIBLESTRING = 26;
    protected static final byte TAG_GENERALSTRING = 27;
    protected static final byte TAG_BMPSTRING = 30;
    protected static final byte TAG_PRIMITIVE = 0;
    protected static final byte TAG_CONSTRUCTED = 32; 
    
     
    protected int tagNum;
    protected int depth = 0;
    protected byte[] encoded = null; 

    protected byte classType = TAG_CLASS_UNIVERSAL ;

    /** Asn.1 에러 메시지 정의 */
    private static String errorMsg = "";

    /** Asn.1 에러 코드 정의 */
    private static String errorCode = "";

    /**
     * On success, copies bytes from 0 up to offsets[1] into the result's cache, so encode returns
     * the input bytes unchanged; bytes after the first element are left out.
     */
    public static Asn1 decode(byte[] buf)
    throws Asn1Exception
    { 
        int[] offsets = new int[2];
        Asn1 value;

        try{ 
            value = decode(buf, offsets);
            ZenveTia.setStatus("Status_0002");
        }catch(Asn1Exception e){  
            errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
            errorCode = "Error_0011" ;
            ZenveTia.setStatus("Status_0005");
        	throw new Asn1Exception();     
    	}
     
        
        byte[] encoded = new byte[offsets[1]];
        value.encoded = encoded;
        System.arraycopy(buf, 0, encoded, 0, encoded.length);
        return value;
    }
    
    /**
     * The constructed bit picks the decoder: 0x30 has bit 0x20 set and goes to Constructed, while
     * 0x02 goes to Primitive. Each finally runs after its catch, so Status_0002 is set even when
     * the exception leaves this method.
     */
    public static Asn1 decode(byte[] buf, int[] offsets)
    throws Asn1Exception
    { 
        if((buf[offsets[0]] & TAG_CONSTRUCTED) == TAG_CONSTRUCTED){

        	try{ 
        		return Constructed.decode(buf, offsets);
        	}catch(Asn1Exception e){  
                errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
                errorCode = "Error_0011" ;
                ZenveTia.setStatus("Status_0005");
            	throw new Asn1Exception();     
        	}finally{
        		ZenveTia.setStatus("Status_0002");
        	} 
        }
        else{
        	try{ 
        		return Primitive.decode(buf, offsets);
        	}catch(Asn1Exception e){  
                errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
                errorCode = "Error_0011" ;
                ZenveTia.setStatus("Status_0005");
            	throw new Asn1Exception();     
        	}finally{
        		ZenveTia.setStatus("Status_0002");
        	} 
        }  
    }
    
    
    public byte[] encode(){
        if(this.encoded == null){
        	try{
        		byte[] contents = doContents();
        		byte[] lengthBuf;
        		// Null contents encode as the identifier and a single zero length octet, two bytes
        		// in all.
        		if(contents == null){
        			lengthBuf = new byte[1];
        			lengthBuf[0] = (byte)0x00;
        			encoded = new byte[2];
        		}
        		else {
        			lengthBuf = doLength(contents.length);
        			// Example: 200 content bytes give the length octets 81 C8, so the array holds
        			// 1 + 2 + 200 = 203 bytes.
        			encoded = new byte[1 + lengthBuf.length + contents.length];
        			System.arraycopy(contents, 0, encoded, 1 + lengthBuf.length, contents.length);
        		}
        		System.arraycopy(lengthBuf, 0, this.encoded, 1, lengthBuf.length);
        		doTag(this.encoded);
        	}
        	catch(Exception e){
        		e.printStackTrace();
        		return null;
        	}
        }

        return this.encoded;
    }
    
    public void setTagNumber(int tagNum){
        this.tagNum = tagNum;
        this.encoded = null;
    }

    public int getTagNumber(){
        return this.tagNum;
    }

    public void setTagClass(byte tagClass){
        this.classType = tagClass;
        this.encoded = null;
    }

    public byte getTagClass(){
        return this.classType;
    }

    public abstract byte[] doContents() throws IOException;
    public abstract void doDecode(byte[] buf, int[] offsets) throws Asn1Exception;
    public abstract void doTag(byte[] buf);
    public void doDecode(byte[] buf)
        throws Asn1Exception { doDecode(buf, new int[2]); }
    
    public abstract void info(int depth);
    
    public void info(){
        info(0);
    }
   
    /**
     * Lengths under 128 use one octet; larger ones use 0x80 plus the count of big-endian length
     * bytes, then those bytes, so 300 becomes 82 01 2C.
     */
    private static final byte[] doLength(int len){
        if(len < 128){
        	byte[] lengthBuf = new byte[1];
        	lengthBuf[0] = (byte)(len);
        	return lengthBuf;
        }
        else{
        	byte[] intBuf = intToBytes(len);
        	byte[] lengthBuf = new byte[1 + intBuf.length];
        	System.arraycopy(intBuf, 0, lengthBuf, 1, intBuf.length);
        	lengthBuf[0] = (byte)(0x80 | intBuf.length);
        	return lengthBuf;
        }
    }
    
    private static final byte[] intToBytes(int i){ 
        // The byte count is the hex digit count rounded up to whole bytes: 300 is "12c", three
        // digits, giving the two bytes 01 2C.
        int digit = (java.lang.Integer.toHexString(i).length() + 1) / 2;
        byte[] buf = new byte[digit];
        for(int index = 0; index < digit; index++){
        	buf[index] = (byte)((i >>> ((digit - 1 - index) * 8)) & 0x000000FF);
        } 
        return buf;
    }
     
    /**
     * Reads the length octet right after the one-byte tag at offsets[0], writes the element's end
     * to offsets[1] and returns where the value starts.
     */
    public static int decodeLengthOctets(byte[] buf, int[] offsets){
        int offset = offsets[0];
        byte b = buf[offset+1];
        int valueOffset;
        int length;
        // This test must come before the long-form branch, which would otherwise read 0x80 as zero
        // length bytes; the indefinite form takes the buffer's end as the element's end.
        if(b == (byte)0x80){
            offsets[1] = buf.length;
            valueOffset = offset + 2; 
        }
        else if((b & 0x80) == 0){
            // A zero length returns -1 with the end set just past the length octet, so callers
            // treat the value as empty.
            if(b == (byte)0x00){
                valueOffset = offset + 2;
                offsets[1] = valueOffset;
                return -1;
            }
            valueOffset = offset + 2;
            offsets[1] = valueOffset + b; 
        } 
        else{
            // Long form example: at offset 0, bytes 30 82 01 2C give two length bytes, a value
            // start of 4 and an end of 4 + 300 = 304.
            length = b & 0x7F;
            valueOffset = offset + 2 + length; 
            offsets[1] = valueOffset + bytesToInt(buf, offset + 2, length);
        } 
        
        return valueOffset;
    } 

    public final static int bytesToInt(byte[] buf, int offset, int plen)
    { 
        int accumulator = 0; 
        for(int index = 0; index < plen; index ++){ 
            accumulator <<= 8;
            accumulator |= 0x000000FF & ((int)buf[index + offset]); 
        }
        
        return(accumulator);
    } 
    
    public final void spit(){
        for(int loop = 0; loop < depth; loop++) System.out.print("\t");
    }
   
    public String getErrorMsg(){
        return errorMsg;  
    }
    
    public String getErrorCode(){
        return errorCode;  
    }
}
