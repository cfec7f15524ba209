/*
 * Carries channel data as four strings. Only the certificate has a setter, which encodes bytes to
 * base64url text. fromJSON replaces all four fields from parsed text and turns a Gson runtime
 * failure into InvalidException -13. validate checks nothing.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.Util;

/**
 * The TLS channel data the client binds into the final challenge (UAF ChannelBinding).
 */
public class ChannelBinding implements UAFObject {
	private String serverEndPoint;
	private String tlsServerCertificate;
	private String tlsUnique;
	private String cid_pubkey;

	public void setTLSServerCertificate(byte[] certificate) {
		this.tlsServerCertificate = Base64URLHelper.encodeToString(certificate);
	}

	@Override
	public String toJSON() {
		return Util.gson.toJson(this);
	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		ChannelBinding cb;
		try {
			cb = Util.gson.fromJson(jsonStr, ChannelBinding.class);
		} catch (RuntimeException e) {
			throw new InvalidException(-13, getClass().getName());
		}
		serverEndPoint = cb.serverEndPoint;
		tlsServerCertificate = cb.tlsServerCertificate;
		tlsUnique = cb.tlsUnique;
		cid_pubkey = cb.cid_pubkey;
	}

	@Override
	public void validate() {
	}

	boolean sameAs(ChannelBinding other) {
		// Two bindings are the same when the shared Gson writes them to identical text; a null
		// other never is.
		return other != null && Util.gson.toJson(this).equals(Util.gson.toJson(other));
	}
}
