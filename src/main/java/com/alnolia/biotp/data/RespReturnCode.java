/*
 * Carries only the returnCode of a server reply, parsed and written through the shared Gson
 * instance with no decode step on read.
 */
package com.alnolia.biotp.data;

import com.alnolia.fido.uaf.application.GJson;
import com.google.gson.JsonSyntaxException;

public class RespReturnCode
{
	private String returnCode;

	
    public String getReturnCode()
    {
        return returnCode;
    }

    
    public static RespReturnCode fromJSON( String errorMessage ) throws Exception 
    {
        try 
        {
        	return GJson.gson.fromJson( errorMessage, RespReturnCode.class );
        } 
        catch ( JsonSyntaxException e ) 
        {
            // A JsonSyntaxException becomes a plain Exception, and its original cause is dropped.
            throw new Exception( "JSON 문자열에 오류가 있음" );
        }
    }

 
    public String toJSON()
    {
        return GJson.gson.toJson( this );
    }
}
