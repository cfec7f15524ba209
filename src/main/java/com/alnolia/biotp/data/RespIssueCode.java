/*
 * Holds the issue-code reply from the server. fromJSON fills issueCode and returnCode from a JSON
 * string through the shared Gson instance, and toJSON writes both fields back out exactly as they
 * are stored.
 */
package com.alnolia.biotp.data;

import com.alnolia.fido.uaf.application.GJson;
import com.google.gson.JsonSyntaxException;

public class RespIssueCode extends BaseData
{
	private String issueCode;
	private String returnCode;

	
    public String getIssueCode()
    {
        // Only issueCode goes through decode on read; returnCode is returned exactly as parsed.
        return decode( issueCode );
    }

    
    public String getReturnCode()
    {
        return returnCode;
    }

    
    public static RespIssueCode fromJSON( String errorMessage ) throws Exception
    {
        try 
        {
        	return GJson.gson.fromJson( errorMessage, RespIssueCode.class );
        } 
        catch ( JsonSyntaxException e ) 
        {
            // Malformed JSON surfaces as a plain Exception, and the Gson cause is not attached.
            throw new Exception( "JSON 문자열에 오류가 있음" );
        }
    }

    
    @Override
    public String toJSON()
    {
        return GJson.gson.toJson( this );
    }
}
