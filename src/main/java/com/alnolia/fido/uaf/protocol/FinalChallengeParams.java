/*
 * Holds the final challenge params, both as a client sends them and as the server rebuilds them.
 * fromJSON parses into a temporary object and copies all four fields, turning a parse error or a
 * null result into -13. validate requires each field to be non-null. verify compares this received
 * instance with the server's own.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.application.StatusCode;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.util.ObjectCheck;
import com.alnolia.fido.uaf.util.Util;

/**
 * What the authenticator signs over: application id, server challenge, facet id and the channel
 * binding (UAF FinalChallengeParams).
 */
public class FinalChallengeParams implements UAFObject {
	private String appID;
	private String challenge;
	private String facetID;
	private ChannelBinding channelBinding;

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public void setFacetID(String facetID) {
		this.facetID = facetID;
	}

	public void setChannelBinding(ChannelBinding channelBinding) {
		this.channelBinding = channelBinding;
	}

	@Override
	public String toJSON() {
		return Util.gson.toJson(this);
	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		FinalChallengeParams p;
		try {
			p = Util.gson.fromJson(jsonStr, FinalChallengeParams.class);
		} catch (RuntimeException e) {
			throw new InvalidException(-13, getClass().getName());
		}
		// Gson returns null for empty text or the literal null, which would otherwise throw at the
		// field copies below.
		if (p == null) {
			throw new InvalidException(-13, getClass().getName());
		}
		appID = p.appID;
		challenge = p.challenge;
		facetID = p.facetID;
		channelBinding = p.channelBinding;
	}

	@Override
	public void validate() throws InvalidException {
		ObjectCheck check = new ObjectCheck(getClass().getName());
		// appID and facetID may be empty strings; only the challenge must also have content.
		check.setObject(appID);
		check.nullCheck();
		check.setObject(challenge);
		check.nullCheck();
		check.emptyCheck();
		check.setObject(facetID);
		check.nullCheck();
		check.setObject(channelBinding);
		check.nullCheck();
	}

	/**
	 * The server's own params against these: the same application, challenge and facet, and with
	 * channel binding on, the same channel. A difference is status 1491 (request invalid).
	 */
	public void verify(FinalChallengeParams server, boolean channelBindingOn) throws UAFException {
		// String.valueOf turns a null field into the text null. A null field therefore never
		// equals a null server field, only a server value that is the four-letter string null.
		if (server == null || !String.valueOf(appID).equals(server.appID)
				|| !String.valueOf(challenge).equals(server.challenge)
				|| !String.valueOf(facetID).equals(server.facetID)) {
			throw new UAFException(StatusCode.REQUEST_INVALID, "final challenge params differ");
		}
		// The channel is compared only when the caller turns binding on. A missing binding here
		// then fails even when the server's is null too, and it raises CHANNEL_BINDING_REFUSED
		// instead of REQUEST_INVALID.
		if (channelBindingOn && (channelBinding == null || !channelBinding.sameAs(server.channelBinding))) {
			throw new UAFException(StatusCode.CHANNEL_BINDING_REFUSED);
		}
	}
}
