/*
 * addAAID wraps its one value for addAAIDs. addAAIDs scans the held values for each new one, so
 * the first spelling seen is kept. toArray copies the values out in insertion order.
 */
package com.alnolia.fido.uaf.protocol;

import java.util.ArrayList;

/**
 * Collects AAIDs from several criteria, each once (compared ignoring case).
 */
public class AAIDList {
	private final ArrayList<String> aaids = new ArrayList<String>();

	public void addAAIDs(String[] list) {
		if (list == null) {
			return;
		}
		for (String aaid : list) {
			boolean known = false;
			for (String a : aaids) {
				known |= a.equalsIgnoreCase(aaid);
			}
			if (!known) {
				aaids.add(aaid);
			}
		}
	}

	public void addAAID(String aaid) {
		addAAIDs(new String[]{aaid});
	}

	public String[] toArray() {
		return aaids.toArray(new String[0]);
	}
}
