package com.alnolia.biotp.data;

import android.util.Base64;

import com.alnolia.fido.uaf.application.GJson;

import java.nio.charset.StandardCharsets;

/**
 * A message to or from the OTP server. Its values travel base64url-encoded: setters store encode(value),
 * getters read decode(value); encode(byte[]) encodes raw bytes.
 */
public class BaseData
{
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public String toJSON()
    {
        return GJson.gson.toJson( this );
    }

    protected String decode( String encoded )
    {
        return new String( Base64.decode( encoded, FLAGS ), StandardCharsets.UTF_8 );
    }

    protected String encode( byte[] raw )
    {
        return Base64.encodeToString( raw, FLAGS );
    }

    protected String encode( String plain )
    {
        return plain == null ? null : Base64.encodeToString( plain.getBytes( StandardCharsets.UTF_8 ), FLAGS );
    }
}
