/*
 * Builds SGPrivateKeySpec objects by reading a private-key file's bytes through SGFile. No
 * decryption happens here; the password is only carried to SGKeyFactory.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;

/** Key specs read from private key files. */
public class SGKeySpecFactory {

    public static SGKeySpecFactory getInstance() {
        return new SGKeySpecFactory();
    }

    public SGPrivateKeySpec getNPKIPrivateKeySpec(int type, String path, String password) throws SGCryptoException {
        try {
            // The password is not checked here; a wrong one fails only when the spec is decrypted.
            return new SGPrivateKeySpec(type, SGFile.readBytes(path), password);
        } catch (IOException e) {
            // Only IOException is wrapped, and the message names the path.
            throw new SGCryptoException("cannot read the private key file " + path, e);
        }
    }

    public SGPrivateKeySpec getGPKIPrivateKeySpec(int type, String path, String password) throws SGCryptoException {
        // GPKI files are read exactly as NPKI files.
        return getNPKIPrivateKeySpec(type, path, password);
    }
}
