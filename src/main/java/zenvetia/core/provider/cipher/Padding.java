package zenvetia.core.provider.cipher;

import zenvetia.core.javax.crypto.IllegalBlockSizeException;

/** Block padding over a mode: adds it before the last block, strips it after decryption. */
abstract class Padding {
    private final Mode mode;

    Padding(Mode mode) {
        this.mode = mode;
    }

    int getBlockSize() {
        return mode.getBlockSize();
    }

    int getBufSize() {
        return mode.getBufSize();
    }

    /** The first size bytes of buf with padding added. */
    public abstract byte[] corePad(byte[] buf, int size) throws IllegalBlockSizeException;

    /** The length without padding, or -1 where the padding is bad. */
    public abstract int coreUnPad(byte[] buf, int size);

    public abstract int getPadSize(int size);
}
