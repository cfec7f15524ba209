/*
 * A second CMP success listener that does nothing: onSuccess just casts the result to a
 * string-keyed map and discards it.
 */
package com.ellazo.kezc.cert.util;

import com.sg.welleza.api.cmp.CMPEventListener;

import java.util.Map;

class CMPNoopSuccessListenerAlt implements CMPEventListener {
	final CMPUtil util;
	
	public CMPNoopSuccessListenerAlt(CMPUtil util) {
		this.util = util;
	}

	@Override
	public void onSuccess(Object result) {
		@SuppressWarnings("unused")
		Map<String, Object> ret = (Map<String, Object>)result;
	}
}
