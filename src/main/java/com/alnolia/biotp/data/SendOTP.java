package com.alnolia.biotp.data;

import com.alnolia.fido.uaf.application.GJson;

public class SendOTP extends BaseData
{
    private String otp;
    private String tid;
    private String userName;

    
    public void setOtp( String otp )
    {
        this.otp = b( otp );
    }
    
    
    /**
     * String input goes through b and byte input through a. Both fill the same otp field that
     * toJSON writes out.
     */
    public void setOtp( byte[] otp )
    {
        this.otp = a( otp );
    }
    
    
    public void setTid( String tid )
    {
        this.tid = b( tid );
    }
    
    
    public void setUserName( String userName )
    {
        this.userName = b( userName );
    }
    
    
    @Override
    public String toJSON()
    {
        return GJson.gson.toJson( this );
    }
}
