package com.dalronia.securedata;

import com.selvetra.ks.KSException;

/** A secret (password, PIN) held so that it can be read once for use and then wiped. */
public interface ProtectedData {
    /** A copy of the secret; throws when it was cleared or never set. */
    byte[] getData() throws KSException;

    void clear();
}
