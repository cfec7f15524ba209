package com.obvatro.remotebiotp;

/**
 * HEX to Byte Converter
 *
 */
public class HexConvert{

    /**
     * Convert a string of hex data into a byte array.
     */
    public static byte[] asByte(String hex)
    {
        byte[] bytes = hex.getBytes();
        int len = hex.length()/2;
        byte[] retByte = new byte[len];
        for(int i=0; i < len; i++)
        {
            if(bytes[i*2]>=48&&bytes[i*2]<=57)
                bytes[i*2]-=48;
            else if (bytes[i*2]>=65&&bytes[i*2]<=70)
                bytes[i*2]-=(65-10);
            else
                return null;
            byte hi=bytes[i*2];
            if(bytes[i*2+1]>=48&&bytes[i*2+1]<=57)
                bytes[i*2+1]-=48;
            else if (bytes[i*2+1]>=65&&bytes[i*2+1]<=70)
                bytes[i*2+1]-=(65-10);
            else
                return null;
            byte lo=bytes[i*2+1];
            retByte[i] = (byte) (hi<<4);
            retByte[i] += lo;
        }
        return retByte;
    }

    /**
     * Convert a byte array to an upper case hex string.
     * @param buf bytes buffered
     * @return return hex string
     */
    public static String asHex( byte buf[] )
    {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for( i = 0; i < buf.length; i++ )
        {
            if( ((int) buf[i] & 0xff) < 0x10 )
            {
                strbuf.append( "0" );
            }

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        return strbuf.toString().toUpperCase();
    }
}
