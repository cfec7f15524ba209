package com.alnolia.biotp.data;

import com.alnolia.fido.uaf.application.GJson;
import com.google.gson.JsonSyntaxException;

public class ReqIssueCode extends BaseData
{
	private String userName = null;

	
    /**
     * The parameter holds the JSON text to parse. Only JsonSyntaxException becomes a plain
     * Exception, carrying a fixed message without the cause.
     */
    public static ReqIssueCode fromJSON( String errorMessage ) throws Exception
    {
        try 
        {
        	return GJson.gson.fromJson( errorMessage, ReqIssueCode.class );
        } 
        catch ( JsonSyntaxException e ) 
        {
            throw new Exception( "JSON 문자열에 오류가 있음" );
        }
    }

    
    /**
     * Checks the field as stored after encode, not the argument given to setUserName.
     */
    public boolean isEmpty()
    {
    	return ( userName == null );
    }
    
    
    public void setUserName( String userName )
    {
        // toJSON serializes this stored result of encode, not the raw argument.
        this.userName = encode( userName );
    }
    
    
    @Override
    public String toJSON()
    {
        return GJson.gson.toJson( this );
    }
}
