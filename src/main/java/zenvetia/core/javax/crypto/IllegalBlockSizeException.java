package zenvetia.core.javax.crypto;

import java.security.GeneralSecurityException;

/** Data whose length doesn't fit the cipher's block size. */
public class IllegalBlockSizeException extends GeneralSecurityException {
    public IllegalBlockSizeException() {
    }

    public IllegalBlockSizeException(String message) {
        super(message);
    }
}
