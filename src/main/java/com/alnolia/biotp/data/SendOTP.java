package com.alnolia.biotp.data;

import com.alnolia.fido.uaf.application.GJson;

public class SendOTP extends BaseData
{
    private String otp;
    private String tid;
    private String userName;

    
    public void setOtp( String otp )
    {
        this.otp = encode( otp );
    }
    
    
    /**
     * String and byte input both go through encode and fill the same otp field that
     * toJSON writes out.
     */
    public void setOtp( byte[] otp )
    {
        this.otp = encode( otp );
    }
    
    
    public void setTid( String tid )
    {
        this.tid = encode( tid );
    }
    
    
    public void setUserName( String userName )
    {
        this.userName = encode( userName );
    }
    
    
    @Override
    public String toJSON()
    {
        return GJson.gson.toJson( this );
    }
}
