package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.application.StatusCode;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.util.Util;

/**
 * The application's list of trusted facet ids, by protocol version (UAF TrustedFacetList).
 */
public class TrustedFacets {
	private Entry[] trustedFacets;

	private static class Entry {
		Version version;
		String[] ids;
	}

	/** A list that is not JSON, or holds no entries, is status 1400. */
	public static TrustedFacets fromJSON(String json) throws UAFException {
		TrustedFacets facets;
		try {
			facets = Util.gson.fromJson(json, TrustedFacets.class);
		} catch (RuntimeException e) {
			throw new UAFException(StatusCode.BAD_REQUEST, e.getMessage());
		}
		if (facets == null || facets.trustedFacets == null) {
			throw new UAFException(StatusCode.BAD_REQUEST, "no trusted facets");
		}
		return facets;
	}

	/** Whether a 1.0 entry names this facet id. */
	public boolean verifyFacetID(String facetID) {
		for (Entry entry : trustedFacets) {
			boolean v10 = entry.version == null || (entry.version.getMajor() == 1 && entry.version.getMinor() == 0);
			if (v10 && entry.ids != null) {
				for (String id : entry.ids) {
					if (id.equals(facetID)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
