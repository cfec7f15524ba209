/*
 * Filters and groups authenticators against a policy made of accepted criteria groups and
 * disallowed criteria. findMatches first drops each authenticator that a disallowed entry matches,
 * using removeDisallowed and isDisallowed. It then calls findmatch for each accepted group whose
 * criteria each hit some remaining authenticator, and findmatch runs matches for every criterion
 * and authenticator pair. The transient fields selectedTemp and matchedMulti carry state between
 * those findmatch calls, and findMatches resets them at the start of every call, so findmatch
 * depends on running from there. matches can narrow an authenticator's key IDs in place, so
 * returned objects may differ from what was passed in.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.util.Util;

import java.util.ArrayList;

public class Policy implements UAFObject {
	/**
	 * Null until a disallowed criterion is added or set; a null list disallows nothing.
	 */
	private ArrayList<MatchCriteria> disallowed;
	/**
	 * Rows collected by findmatch, one per accepted group that yielded authenticators not claimed
	 * earlier; findMatches reassigns it, and findmatch returns this same list by reference.
	 */
	transient ArrayList<ArrayList<AuthenticatorInfo>> matchedMulti = new ArrayList<ArrayList<AuthenticatorInfo>>();
	/**
	 * Hit grid indexed by accepted group, then by authenticator position after disallow filtering;
	 * findMatches allocates it and findmatch reads earlier rows to tell which authenticators a
	 * previous group already took.
	 */
	transient AuthenticatorInfo[][] selectedTemp = null;

	public void addAcceptedPolicy(ArrayList<MatchCriteria> criteria) {
		accepted.add(criteria);
	}

	public void removeAcceptedPolicy(AuthCriteria authCriteria) {
		accepted.remove(authCriteria);
	}

	public ArrayList<MatchCriteria> getAcceptedPolicy(int index) {
		return accepted.get(index);
	}

	public void addDisallowedCriteria(MatchCriteria criteria) {
		if (disallowed == null) {
			disallowed = new ArrayList<MatchCriteria>();
		}
		disallowed.add(criteria);
	}

	public ArrayList<MatchCriteria> getDisallowed() {
		return disallowed;
	}

	public void setAccepted(ArrayList<ArrayList<MatchCriteria>> accepted) {
		this.accepted = accepted;
	}

	public void setDisallowed(ArrayList<MatchCriteria> disallowed) {
		this.disallowed = disallowed;
	}

	/**
	 * Appends one group per row to whatever accepted already holds, while the list overload
	 * replaces it.
	 */
	public void setAccepted(MatchCriteria[][] acceptedCriterias) {
		for (int i = 0; i < acceptedCriterias.length; i++) {
			ArrayList<MatchCriteria> matchCriteria = new ArrayList<MatchCriteria>();
			for (int j = 0; j < acceptedCriterias[i].length; j++) {
				matchCriteria.add(acceptedCriterias[i][j]);
			}
			accepted.add(matchCriteria);
		}

	}

	/**
	 * Appends to any existing disallowed entries, creating the list first if it is null.
	 */
	public void setDisallowed(MatchCriteria[] disCriterias) {
		if (disallowed == null)
			disallowed = new ArrayList<MatchCriteria>();
		for (int i = 0; i < disCriterias.length; i++)
			disallowed.add(disCriterias[i]);
	}

	public boolean isEmpty() {
		if (accepted.isEmpty())
			return true;
		return false;
	}

	/**
	 * Returns authenticatorInfo when at least one set field of matchCriteria was checked and every
	 * checked field matched, otherwise null. AAIDs select the old rule; without AAIDs, having both
	 * algorithms and assertion schemes selects the new rule. subType must be non-null, because
	 * equals is called on it.
	 */
	public AuthenticatorInfo matches(MatchCriteria matchCriteria, AuthenticatorInfo authenticatorInfo, String subType) {
		boolean matched = true;
		boolean useOldMatchingRule = true;
		int criteriaNum = 0;

		if (matchCriteria.getAAIDs() != null) {
			criteriaNum++;
			useOldMatchingRule = true;
			matched &= matchCriteria.matchesAAID(authenticatorInfo.getAAID());
		} else if (matchCriteria.getAuthenticationAlgorithms() != null
				&& matchCriteria.getAssertionSchemes() != null) {
			criteriaNum++;
			useOldMatchingRule = false;
			matched &= matchCriteria.matchesAuththencationAlgorithms(authenticatorInfo.getAuthenticationAlgorithm());
		} else {
			// neither AAIDs nor both authentication algorithms and assertion schemes are set
			useOldMatchingRule = true;
		}

		String[] matchKeyIDs = null;

		// Key IDs are compared only for the "Auth" subtype; on a hit the authenticator's key IDs
		// are replaced by the matching subset, and that change stays on the caller's object.
		if (subType.equals("Auth") && matchCriteria.getKeyIDs() != null) {
			criteriaNum++;
			matchKeyIDs = matchCriteria.matchesKeyIDs(authenticatorInfo.getKeyID());
			if (matchKeyIDs != null) {
				authenticatorInfo.setKeyID(matchKeyIDs);
			} else {
				matched = false;
			}

		}

		// User verification, key protection, matcher protection, TC display and attestation types
		// are accepted only under the new rule; setting any of them with AAIDs, or without both
		// algorithms and schemes, rejects the criterion outright. Attachment hint is checked under
		// either rule.
		if (matchCriteria.getUserVerification() != null) {
			if (useOldMatchingRule == false && matchCriteria.getAuthenticationAlgorithms() != null
					&& matchCriteria.getAssertionSchemes() != null) {
				criteriaNum++;
				matched &= matchCriteria.matchesUserVerification(authenticatorInfo.getUserVerification());
			} else
				return null;
		}
		if (matchCriteria.getKeyProtection() != null) {
			if (useOldMatchingRule == false && matchCriteria.getAuthenticationAlgorithms() != null
					&& matchCriteria.getAssertionSchemes() != null) {
				criteriaNum++;
				matched &= matchCriteria.matchesKeyProtection(authenticatorInfo.getKeyProtection());
			} else
				return null;
		}
		if (matchCriteria.getMatcherProtection() != null) {
			if (useOldMatchingRule == false && matchCriteria.getAuthenticationAlgorithms() != null
					&& matchCriteria.getAssertionSchemes() != null) {
				criteriaNum++;
				matched &= matchCriteria.matchesMatcherProtection(authenticatorInfo.getMatcherProtection());
			} else
				return null;
		}
		if (matchCriteria.getAttachmentHint() != null) {
			criteriaNum++;
			matched &= matchCriteria.matchesAttachmentHint(authenticatorInfo.getAttachmentHint());
		}
		if (matchCriteria.getTcDisplay() != null) {
			if (useOldMatchingRule == false && matchCriteria.getAuthenticationAlgorithms() != null
					&& matchCriteria.getAssertionSchemes() != null) {
				criteriaNum++;
				matched &= matchCriteria.matchesTCDisplay(authenticatorInfo.getTcDisplay());
			} else
				return null;
		}
		if (matchCriteria.getAttestationTypes() != null) {
			if (useOldMatchingRule == false && matchCriteria.getAuthenticationAlgorithms() != null
					&& matchCriteria.getAssertionSchemes() != null) {
				criteriaNum++;
				matched &= matchCriteria.matchesAttestationTypes(authenticatorInfo.getAttestationTypes());
			} else
				return null;
		}

		// Example: a criterion with only attachmentHint set, which matches, gives a count of 1 and
		// returns the authenticator; a criterion with no recognised field set gives a count of 0
		// and returns null.
		if ((criteriaNum > 0) && matched)
			return authenticatorInfo;
		else
			return null;
	}

	/**
	 * Keeps, in input order, the authenticators for which isDisallowed is false; an empty array
	 * gives an empty list.
	 */
	public ArrayList<AuthenticatorInfo> removeDisallowed(AuthenticatorInfo[] authenticators) {
		// Remove disallowed
		int authsize = authenticators.length;
		ArrayList<AuthenticatorInfo> matchedAuth = new ArrayList<AuthenticatorInfo>();

		for (int i = 0; i < authsize; i++) {
			if (!isDisallowed(authenticators[i])) {
				matchedAuth.add(authenticators[i]);
			}
		}
		return matchedAuth;
	}

	/**
	 * True as soon as one disallowed entry has at least one set field and all of its set fields
	 * match. Unlike matches, every field counts here with no old or new rule split, assertion
	 * schemes included.
	 */
	public boolean isDisallowed(AuthenticatorInfo authenticator) {
		if (disallowed == null) {
			return false;
		}
		int dislen = disallowed.size();
		int divdeCount = 0;
		boolean matched = false;
		for (int i = 0; i < dislen; i++) {
			divdeCount = 0;
			matched = true;
			// The AAID field matches when the authenticator's AAID appears in it, compared
			// case-insensitively. Like every other field, a miss makes the entry not match.
			if (disallowed.get(i).getAAIDs() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesAAID(authenticator.getAAID());
			}

			if (disallowed.get(i).getKeyIDs() != null) {
				// A set key ID list can match only an authenticator that has key IDs; otherwise
				// the entry fails.
				if (authenticator.getKeyID() != null
						&& disallowed.get(i).matchesKeyIDs(authenticator.getKeyID()) != null) {
					divdeCount++;
				} else {
					matched = false;
				}
			}
			if (disallowed.get(i).getUserVerification() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesUserVerification(authenticator.getUserVerification());
			}
			if (disallowed.get(i).getKeyProtection() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesKeyProtection(authenticator.getKeyProtection());
			}
			if (disallowed.get(i).getMatcherProtection() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesMatcherProtection(authenticator.getMatcherProtection());
			}
			if (disallowed.get(i).getAttachmentHint() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesAttachmentHint(authenticator.getAttachmentHint());
			}
			if (disallowed.get(i).getTcDisplay() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesTCDisplay(authenticator.getTcDisplay());
			}
			if (disallowed.get(i).getAttestationTypes() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesAttestationTypes(authenticator.getAttestationTypes());
			}
			if (disallowed.get(i).getAuthenticationAlgorithms() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesAuththencationAlgorithms(authenticator.getAuthenticationAlgorithm());
			}
			if (disallowed.get(i).getAssertionSchemes() != null) {
				divdeCount++;
				matched &= disallowed.get(i).matchesAssertionSchemes(authenticator.getAssertionScheme());
			}
			if (divdeCount > 0 && matched) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Returns the first criterion, scanning groups and then criteria in order, whose AAID list
	 * contains aaid ignoring case; returns null when none does or accepted is empty.
	 */
	public MatchCriteria findAAID(String aaid) {
		int outermostSize = accepted.size();
		if (outermostSize == 0)
			return null;
		for (int i = 0; i < outermostSize; i++) {
			int innerMostSize = accepted.get(i).size();
			for (int j = 0; j < innerMostSize; j++) {
				MatchCriteria mc = accepted.get(i).get(j);
				String[] aaidArray = mc.getAAIDs();
				if (aaidArray == null)
					continue;
				for (String saaid : aaidArray) {
					if (saaid.equalsIgnoreCase(aaid))
						return mc;
				}

			}
		}
		return null;
	}

	/**
	 * Gathers every criterion's AAID array, nulls included, into an AAIDList; returns null only
	 * when there are no groups.
	 */
	public String[] getAAIDs() {
		AAIDList aaidList = new AAIDList();

		int outermostSize = accepted.size();
		if (outermostSize == 0)
			return null;
		for (int i = 0; i < outermostSize; i++) {
			int innerMostSize = accepted.get(i).size();
			for (int j = 0; j < innerMostSize; j++) {
				MatchCriteria mc = accepted.get(i).get(j);
				String[] aaidArray = mc.getAAIDs();

				aaidList.addAAIDs(aaidArray);
			}
		}
		return aaidList.toArray();
	}

	/**
	 * Records each hit in selectedTemp[idx][j] and collects it in this group's list unless an
	 * earlier group already matched the same instance, compared by identity. A non-empty list is
	 * appended to the shared matchedMulti once.
	 */
	private ArrayList<ArrayList<AuthenticatorInfo>> findmatch(ArrayList<MatchCriteria> matchcriterias,
			ArrayList<AuthenticatorInfo> matchedAuthInfos, int idx, String subType) {
		boolean seen = false;
		ArrayList<AuthenticatorInfo> innermostAuthenticator = new ArrayList<AuthenticatorInfo>();
		for (int i = 0; i < matchcriterias.size(); i++) {
			MatchCriteria mc = matchcriterias.get(i);

			for (int j = 0; j < matchedAuthInfos.size(); j++) {
				AuthenticatorInfo retAuthInfo = matches(mc, matchedAuthInfos.get(j), subType);

				if (retAuthInfo != null) {
					selectedTemp[idx][j] = retAuthInfo;
					seen = false;

					if (idx > 0) {
						// Rows for groups that allCriteriaMet skipped stay all-null, so they never
						// mark an authenticator as seen.
						for (int k = 0; k < idx; k++) {
							for (int l = 0; l < matchedAuthInfos.size(); l++) {
								if (selectedTemp[k][l] == retAuthInfo) {
									seen = true;
									break;
								}
							}

						}

						if (seen == false) {
							innermostAuthenticator.add(retAuthInfo);
						}
					} else {
						innermostAuthenticator.add(retAuthInfo);
					}

				}
			}

		}
		// A group whose hits were all claimed by earlier groups adds no row.
		if (!innermostAuthenticator.isEmpty())
			matchedMulti.add(innermostAuthenticator);

		return matchedMulti;

	}

	/**
	 * True when each criterion of the group matches at least one authenticator, stopping at the
	 * first hit for each criterion; an empty group passes. Because matches runs here too, key IDs
	 * may already be narrowed before findmatch repeats the checks.
	 */
	private boolean allCriteriaMet(ArrayList<MatchCriteria> matchcriterias,
			ArrayList<AuthenticatorInfo> matchedAuthInfos, String subType) {
		for (int i = 0; i < matchcriterias.size(); i++) {
			boolean hit = false;
			for (int j = 0; j < matchedAuthInfos.size() && !hit; j++) {
				hit = matches(matchcriterias.get(i), matchedAuthInfos.get(j), subType) != null;
			}
			if (!hit)
				return false;
		}
		return true;
	}

	/**
	 * Returns all hits only when their count equals the number of criteria, else null.
	 */
	private ArrayList<AuthenticatorInfo> findAccepted(ArrayList<MatchCriteria> matchcriterias,
			ArrayList<AuthenticatorInfo> matchedAuthInfos, String subType) {
		ArrayList<AuthenticatorInfo> innermostAuthenticator = new ArrayList<AuthenticatorInfo>();

		for (int i = 0; i < matchcriterias.size(); i++) {
			MatchCriteria mc = matchcriterias.get(i);
			for (int j = 0; j < matchedAuthInfos.size(); j++) {
				AuthenticatorInfo retAuthInfo = matches(mc, matchedAuthInfos.get(j), subType);

				if (retAuthInfo != null) {

					innermostAuthenticator.add(retAuthInfo);

				}
			}

		}
		if (matchcriterias.size() == innermostAuthenticator.size())
			return innermostAuthenticator;
		else {
			return null;
		}

	}

	public AuthenticatorInfo[][] findMatches(AuthenticatorInfo[] authenticators, String subType) throws UAFException {
		// An empty accepted list returns null before authenticators is checked for null.
		if (isEmpty())
			return null;
		ArrayList<ArrayList<AuthenticatorInfo>> authMultiInfos = new ArrayList<ArrayList<AuthenticatorInfo>>();

		if (authenticators == null) {
			throw new UAFException(5);
		}

		// Remove disallowed
		ArrayList<AuthenticatorInfo> matchedAuthInfos = null;
		matchedAuthInfos = removeDisallowed(authenticators);

		// If every authenticator is disallowed, there is nothing left to match.
		if (matchedAuthInfos.size() == 0) {
			return null;
		}

		// Find matching authenticators
		int outermostSize = accepted.size();
		int innerMostSize = matchedAuthInfos.size();

		// Both are rebuilt on every call, so hits from an earlier call cannot affect the seen
		// checks.
		selectedTemp = new AuthenticatorInfo[outermostSize][innerMostSize];
		matchedMulti = new ArrayList<ArrayList<AuthenticatorInfo>>();
		int k = 0;
		for (int i = 0; i < outermostSize; i++) {
			if (allCriteriaMet(accepted.get(i), matchedAuthInfos, subType))
				authMultiInfos = findmatch(accepted.get(i), matchedAuthInfos, k, subType);
			// k also advances for skipped groups, which keeps selectedTemp rows aligned with
			// accepted indexes.
			k++;
		}

		// authMultiInfos stays empty when no group passed or no passing group contributed a row.
		if (authMultiInfos.size() == 0)// noAccepted
			return null;

		// Example: accepted [[c1],[c2]] and authenticators A and B; c1 hits A, and c2 hits A and
		// B. Group 0 yields [A]. In group 1, A is found in selectedTemp[0][0] and dropped, so the
		// result is [[A],[B]].
		AuthenticatorInfo[][] sets = new AuthenticatorInfo[authMultiInfos.size()][];
		for (int i = 0; i < authMultiInfos.size(); i++) {
			sets[i] = authMultiInfos.get(i)
					.toArray(new AuthenticatorInfo[authMultiInfos.get(i).size()]);
		}

		return sets;
	}

	@Override
	public String toJSON() {
		// Gson writes every non-transient field, so matchedMulti and selectedTemp are left out.
		return Util.gson.toJson(this);
	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		// Parses into a separate instance and copies only the two serialized lists, leaving the
		// transient matching state as it was.
		Policy p = Util.gson.fromJson(jsonStr, this.getClass());
		accepted = p.getAccepted();
		disallowed = p.getDisallowed();
	}

	@Override
	public void validate() throws InvalidException {
		// Error -9 covers a null or empty accepted list.
		if (accepted == null || accepted.size() == 0) {
			throw new InvalidException(-9, this.getClass().getName());
		}
		if (isEmpty()) {
			throw new InvalidException(-8, this.getClass().getName());
		}
	}

	public ArrayList<ArrayList<MatchCriteria>> getAccepted() {
		return accepted;
	}

	/**
	 * The outer list holds alternative groups and each inner list the criteria of one group; it
	 * starts empty, so the add and append methods work on a fresh instance.
	 */
	private ArrayList<ArrayList<MatchCriteria>> accepted = new ArrayList<ArrayList<MatchCriteria>>();

}
