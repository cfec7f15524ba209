package zenvetia.core.provider.cipher;

/** A block cipher mode's state that padding needs: the block size and the bytes still buffered. */
class Mode {
    private final int blockSize;
    private int bufSize;

    Mode(int blockSize) {
        this.blockSize = blockSize;
    }

    int getBlockSize() {
        return blockSize;
    }

    int getBufSize() {
        return bufSize;
    }

    void setBufSize(int bufSize) {
        this.bufSize = bufSize;
    }
}
