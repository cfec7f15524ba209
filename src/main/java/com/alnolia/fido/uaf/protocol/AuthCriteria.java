package com.alnolia.fido.uaf.protocol;

/**
 * A group of accepted criteria, as Policy.removeAcceptedPolicy takes it.
 */
public class AuthCriteria extends java.util.ArrayList<MatchCriteria> {
	private static final long serialVersionUID = 1L;
}
