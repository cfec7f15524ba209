/*
 * Carries transaction content for display: a MIME type, the content as a base64url string and
 * optional PNG display characteristics. The setters encode content on the way in and the getters
 * decode it on the way out, while JSON carries the encoded string unchanged.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.auth.crypto.CryptoHelper;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.Util;

public class Transaction implements UAFObject {
	
	public Transaction() {
	}

	/**
	 * Values meant for contentType; setContentType stores whatever string it is given.
	 */
	public static final String text = "text/plain";
	public static final String image = "image/png";
	
	private String contentType;
	private String content;
	private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
	
	public void setContentType(String typeName){
		this.contentType = typeName;
	}
	
	public void setTextContent(String text){		
		// Uses the platform default charset, as getTextContent does, so text round-trips only when
		// both sides use the same charset.
		this.content = Base64URLHelper.encodeToString(text.getBytes());
	}
	
	public void setImageContent(byte[] image){
		this.content = Base64URLHelper.encodeToString(image);
	}
	
	public String getContentType(){
		return contentType;
	}
	
	public String getContent(){
		return content;
	}
	
	public String getTextContent(){
		byte[] contentbyte = Base64URLHelper.decode(content);
		return new String(contentbyte);
	}
	
	public byte[] getImageContent(){
		return Base64URLHelper.decode(content);
	}
	
	/**
	 * Hashes the base64url text itself, while getDecodedContentHash hashes the decoded bytes, so
	 * the two results differ for the same content. Both return null on AuthException.
	 */
	public byte[] getContentHash(){
		try {
			return CryptoHelper.hashWithSHA256(this.content.getBytes());
		} catch (AuthException e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getDecodedContentHash(){
		try {
			return CryptoHelper.hashWithSHA256(Base64URLHelper.decode(this.content));
		} catch (AuthException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	@Override
	public String toJSON() {
		return Util.gson.toJson(this);
	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		// Copies the three fields from a freshly parsed instance.
		Transaction tx = Util.gson.fromJson(jsonStr, Transaction.class);
		this.contentType = tx.getContentType();
		this.content = tx.getContent();
		this.tcDisplayPNGCharacteristics = tx.getTcDisplayPNGCharacteristics();
	}

	@Override
	public void validate() throws InvalidException {
		
	}

}
