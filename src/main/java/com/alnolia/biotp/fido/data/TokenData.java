/*
 * Holds a single tid string read from JSON with Gson; fromJSON turns a JSON syntax error into a
 * plain Exception, and the accessors expose the field.
 */
package com.alnolia.biotp.fido.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class TokenData {
	private String tid;

	public static TokenData fromJSON(String text) throws Exception {
        Gson gson =  new GsonBuilder().setPrettyPrinting().create();
        TokenData msg;
        try{
        	// Gson returns null instead of throwing when text is null, so callers can receive a
        	// null TokenData.
        	msg = gson.fromJson(text, TokenData.class);
        } catch (JsonSyntaxException e){
            throw new Exception("JSON 문자열에 오류가 있음");
        }

        return msg;
    }

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}
}
