package com.alnolia.fido.uaf.util;

import com.alnolia.fido.uaf.exception.ErrorCode;
import com.alnolia.fido.uaf.exception.InvalidException;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Validates one value of a UAF object at a time: set the value, then run the checks it must pass.
 * A failing check throws InvalidException with the owner's name.
 */
public class ObjectCheck {
    private final String owner;
    private Object object;

    public ObjectCheck(String owner) {
        this.owner = owner;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void nullCheck() throws InvalidException {
        if (object == null) {
            throw new InvalidException(ErrorCode.NULL_VALUE, owner);
        }
    }

    /** A mandatory member that is there but holds nothing (an object of a class with only null fields). */
    public void missingCheck() throws InvalidException {
        if (object == null) {
            throw new InvalidException(ErrorCode.MISSING_VALUE, owner);
        }
    }

    public void emptyCheck() throws InvalidException {
        if (length() == 0) {
            throw new InvalidException(ErrorCode.EMPTY_VALUE, owner);
        }
    }

    public void bufferMaxCheck(int max) throws InvalidException {
        if (length() > max) {
            throw new InvalidException(ErrorCode.BUFFER_SIZE_OUT, owner);
        }
    }

    public void bufferMinCheck(int min) throws InvalidException {
        if (length() < min) {
            throw new InvalidException(ErrorCode.BUFFER_SIZE_OUT, owner);
        }
    }

    private int length() {
        if (object == null) {
            return 0;
        } else if (object instanceof CharSequence) {
            return ((CharSequence) object).length();
        } else if (object instanceof Collection) {
            return ((Collection<?>) object).size();
        } else if (object.getClass().isArray()) {
            return Array.getLength(object);
        }
        return 1;
    }
}
