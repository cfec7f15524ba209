/*
 * Parses a device-list reply into a count, a Devices array and a return code. Each Devices entry
 * decodes its fields only when its getters are called.
 */
package com.alnolia.biotp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class UseDeviceList
{
	private int deviceCnt;
	private Devices[] devices;
	private String returnCode;

	
	/**
	 * deviceCnt is read as sent in the JSON, not computed from devices.length.
	 */
	public int getDeviceCnt()
	{
		return deviceCnt;
	}

	
	public Devices[] getDevices()
	{
		return devices;
	}

	
	public String getReturnCode()
	{
		return returnCode;
	}

	
	public static UseDeviceList fromJSON( String errorMessage ) throws Exception
	{
	    GsonBuilder builder = new GsonBuilder();
	    Gson gson = builder.setPrettyPrinting().create();
	    
   		try 
        {
			return gson.fromJson( errorMessage, UseDeviceList.class );
        } 
        catch( JsonSyntaxException e ) 
        {
            throw new Exception( "JSON 문자열에 오류가 있음" );
        }
	}
}
