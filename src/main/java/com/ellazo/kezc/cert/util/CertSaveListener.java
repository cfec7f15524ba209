/*
 * On CMP success, this listener pulls caPubs, signCert and kmCert out of the result map. It hands
 * them, together with the stored user info, to saveCertificate on the given CMPUtil, using the
 * path from CMPUtil.getCertPath.
 */
package com.ellazo.kezc.cert.util;

import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.Map;

class CertSaveListener implements CMPEventListener {
	final CMPUtil util;
	final UserInfo userInfo;

	public CertSaveListener(CMPUtil util, UserInfo userInfo) {
		this.util = util;
		this.userInfo = userInfo;
	}

	@Override
	public void onSuccess(Object result) throws CMPException {
		// A key that is missing from the map gives null, and the casts below pass that null on to
		// saveCertificate.
		Map<String, Object> ret = (Map<String, Object>)result;
		
		try {
			util.saveCertificate(CMPUtil.getCertPath(util),
					userInfo,
					(byte[])ret.get("caPubs"),
					(SGCertificate)ret.get("signCert"),
					(SGCertificate)ret.get("kmCert"));
		} catch (IOException e) {
			throw new CMPException(e);
		}
	}
}
