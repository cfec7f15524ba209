/*
 * Holds one policy criterion. Only aaid and keyIDs have setters; the other fields have none in
 * this class. A null field makes its matches* method return false, so an unset property matches
 * nothing. AAIDs compare ignoring case; key ids, schemes, algorithms and attestation types compare
 * exactly; the bit fields compare by AND. Combining the per-property results is left to callers.
 */
package com.alnolia.fido.uaf.protocol;

import java.util.ArrayList;

/**
 * One criterion of a UAF policy. Each matches* compares one property of an authenticator: lists
 * match on a common entry, bit fields on a common bit.
 */
public class MatchCriteria {
	private String[] aaid;
	private String[] keyIDs;
	/**
	 * Boxed so that an absent value stays null instead of 0. Null is what makes the matching
	 * method refuse.
	 */
	private Long userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Long attachmentHint;
	private Short tcDisplay;
	private Short[] authenticationAlgorithms;
	private String[] assertionSchemes;
	private Short[] attestationTypes;

	public String[] getAAIDs() {
		return aaid;
	}

	public void setAAIDs(String[] aaid) {
		this.aaid = aaid;
	}

	public String[] getKeyIDs() {
		return keyIDs;
	}

	public void setKeyIDs(String[] keyIDs) {
		this.keyIDs = keyIDs;
	}

	public Long getUserVerification() {
		return userVerification;
	}

	public Short getKeyProtection() {
		return keyProtection;
	}

	public Short getMatcherProtection() {
		return matcherProtection;
	}

	public Long getAttachmentHint() {
		return attachmentHint;
	}

	public Short getTcDisplay() {
		return tcDisplay;
	}

	public Short[] getAuthenticationAlgorithms() {
		return authenticationAlgorithms;
	}

	public String[] getAssertionSchemes() {
		return assertionSchemes;
	}

	public Short[] getAttestationTypes() {
		return attestationTypes;
	}

	public boolean matchesAAID(String other) {
		if (aaid == null || other == null) {
			return false;
		}
		for (String a : aaid) {
			if (a.equalsIgnoreCase(other)) {
				return true;
			}
		}
		return false;
	}

	/** The authenticator's key ids that this criterion names, or null when none does. */
	public String[] matchesKeyIDs(String[] others) {
		if (keyIDs == null || others == null) {
			return null;
		}
		// The hits keep the authenticator's order: others [b, a, c] against keyIDs [a, b] gives
		// [b, a].
		ArrayList<String> hits = new ArrayList<String>();
		for (String other : others) {
			for (String k : keyIDs) {
				if (k.equals(other)) {
					hits.add(other);
					break;
				}
			}
		}
		return hits.isEmpty() ? null : hits.toArray(new String[0]);
	}

	public boolean matchesUserVerification(long other) {
		// AND on long. A criterion of 0 matches nothing, and 5 against an authenticator value of 4
		// matches through the shared bit 4.
		return userVerification != null && (userVerification & other) != 0;
	}

	public boolean matchesKeyProtection(short other) {
		// Both operands widen to int, and a negative short keeps its high bits set: a criterion of
		// -1 matches any nonzero value.
		return keyProtection != null && (keyProtection & other) != 0;
	}

	public boolean matchesMatcherProtection(short other) {
		return matcherProtection != null && (matcherProtection & other) != 0;
	}

	public boolean matchesAttachmentHint(long other) {
		return attachmentHint != null && (attachmentHint & other) != 0;
	}

	public boolean matchesTCDisplay(short other) {
		return tcDisplay != null && (tcDisplay & other) != 0;
	}

	public boolean matchesAuththencationAlgorithms(short other) {
		if (authenticationAlgorithms == null) {
			return false;
		}
		for (Short s : authenticationAlgorithms) {
			// s == other unboxes s, which is why null entries are skipped first.
			if (s != null && s == other) {
				return true;
			}
		}
		return false;
	}

	public boolean matchesAssertionSchemes(String other) {
		if (assertionSchemes == null || other == null) {
			return false;
		}
		for (String s : assertionSchemes) {
			// Calling equals on other lets null entries of the criterion simply fail to match.
			if (other.equals(s)) {
				return true;
			}
		}
		return false;
	}

	public boolean matchesAttestationTypes(Short[] others) {
		if (attestationTypes == null || others == null) {
			return false;
		}
		for (Short mine : attestationTypes) {
			for (Short other : others) {
				// equals compares Short values, so boxed values from different sources match where
				// == could fail.
				if (mine != null && mine.equals(other)) {
					return true;
				}
			}
		}
		return false;
	}
}
