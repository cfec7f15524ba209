/*
 * Produces a signature by passing the certificate, data and password held in the DigitalSigner
 * base to KSSign.koscomSign, clears the password once the call succeeds, and turns any KSException
 * into a KoscomFingerprintAuthException that carries its error code.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSign;
import com.dalronia.securedata.SecureData;

/**
 * 코스콤 전자서명을 생성하는 객체
 *
 */
class KoscomSigner extends DigitalSigner
{
	public KoscomSigner()
	{
		super();
	}
	
	public KoscomSigner(KSCertificate certificate, byte[] signWord,
			SecureData password)
	{
		super(certificate, signWord, password);
	}

	/**
	 * @return 전자서명 값
	 */
	@Override
	public byte[] sign()
	{
		byte[] sign = null;
		try
		{
			sign = KSSign.koscomSign(certificate, data, password);
			password.clear();
		} catch (KSException e)
		{
			e.printStackTrace();
			throw new KoscomFingerprintAuthException("koscomSign 생성 중 발생한 에러입니다 : " + e.errorCode, e.errorCode);
		}
		return sign;
	}
}
