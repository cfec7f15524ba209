package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;

/**
 * A UAF protocol message or dictionary: JSON in and out, and its own validation.
 */
public interface UAFObject {
	String toJSON();

	void fromJSON(String jsonStr) throws InvalidException;

	void validate() throws InvalidException, UAFException;
}
