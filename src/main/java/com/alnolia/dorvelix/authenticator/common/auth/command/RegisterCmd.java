/*
 * Converts the Register command between fields and its TLV bytes through ByteTLV. decode reads
 * elements strictly in sequence, so encode and decode must list them in the same order, and
 * optional elements are tested with has before take. encode leaves out the AppID and user
 * verification token when they are null, because ByteTLV.put writes nothing for a null value, and
 * decode's has checks then read them back as null.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;

/**
 * The Register command: Tag_UAFV1_Register_Cmd holding the authenticator index, the optional
 * AppID, the final challenge hash, the user name, the attestation type, the KHAccessToken and
 * the optional user verification token, in that order.
 */
public class RegisterCmd {
	public static final short TAG = (short) 13314;

	/**
	 * One byte on the wire; decode rejects an index element of any other length.
	 */
	private byte authenticatorIndex;
	private byte[] appId;
	private byte[] finalChallenge;
	private byte[] userName;
	private short attestationType;
	private byte[] kHAccessToken;
	private byte[] userVerifyToken;

	public static RegisterCmd decode(byte[] tlv) throws AuthException {
		ByteTLV r = new ByteTLV(tlv, TAG);
		RegisterCmd cmd = new RegisterCmd();
		byte[] index = r.take((short) 10253);
		if (index.length != 1)
			throw new AuthException("Authenticator Index 길이가 1이 아님");
		cmd.authenticatorIndex = index[0];
		// When the next tag is not the AppID, decoding goes on to the final challenge with appId
		// left null.
		if (r.has((short) 10244))
			cmd.appId = r.take((short) 10244);
		cmd.finalChallenge = r.take((short) 11786);
		cmd.userName = r.take((short) 10246);
		byte[] attType = r.take((short) 10247);
		if (attType.length != 2)
			throw new AuthException("Attestation Type 길이가 2가 아님");
		cmd.attestationType = TLVHelper.getShortValue(attType, 0);
		cmd.kHAccessToken = r.take((short) 10245);
		if (r.has((short) 10243))
			cmd.userVerifyToken = r.take((short) 10243);
		// Bytes left after the last known element fail the decode rather than being ignored.
		if (!r.atEnd())
			throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
		return cmd;
	}

	public byte[] encode() throws AuthException {
		// Only these three are checked: authenticatorIndex and attestationType are primitives and
		// always have a value to write, and the other two are optional.
		if (finalChallenge == null || userName == null || kHAccessToken == null)
			throw new AuthException("Register 명령의 필수 항목이 없음");
		return new ByteTLV()
				.put((short) 10253, new byte[]{authenticatorIndex})
				.put((short) 10244, appId)
				.put((short) 11786, finalChallenge)
				.put((short) 10246, userName)
				.put((short) 10247, TLVHelper.convertBytes(attestationType))
				.put((short) 10245, kHAccessToken)
				.put((short) 10243, userVerifyToken)
				.wrap(TAG);
	}

	public byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public byte[] getAppId() {
		return appId;
	}

	public void setAppId(byte[] appId) {
		this.appId = appId;
	}

	public byte[] getFinalChallenge() {
		return finalChallenge;
	}

	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	public byte[] getUserName() {
		return userName;
	}

	public void setUserName(byte[] userName) {
		this.userName = userName;
	}

	public short getAttestationType() {
		return attestationType;
	}

	public void setAttestationType(short attestationType) {
		this.attestationType = attestationType;
	}

	public byte[] getKHAccessToken() {
		return kHAccessToken;
	}

	public void setKHAccessToken(byte[] kHAccessToken) {
		this.kHAccessToken = kHAccessToken;
	}

	public byte[] getUserVerifyToken() {
		return userVerifyToken;
	}

	public void setUserVerifyToken(byte[] userVerifyToken) {
		this.userVerifyToken = userVerifyToken;
	}
}
