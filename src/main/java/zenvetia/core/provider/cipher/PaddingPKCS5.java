/*
 * Adds and removes padding in which every pad byte holds the pad length, sizing it from the block
 * size and getBufSize() supplied by the Padding base.
 */
package zenvetia.core.provider.cipher;

import zenvetia.core.javax.crypto.IllegalBlockSizeException;

final class PaddingPKCS5 extends Padding {

	public PaddingPKCS5(Mode mode) {
		super(mode);
	}

	@Override
	public final byte[] corePad(byte[] buf, int size) throws IllegalBlockSizeException {
		if (buf == null) {
			buf = new byte[0];
		}

		// With block size 16, getBufSize() 0 and size 10, the pad is 16 - 10 = 6 bytes of value 6;
		// with size 16 a whole extra block of 16s is added.
		int padSize = getPadSize(size);
		byte[] data = new byte[size + padSize];

		System.arraycopy(buf, 0, data, 0, size);

		for (int i = 0; i < padSize; i++) {
			data[size + i] = (byte) padSize;
		}

		return data;

	}

	@Override
	public final int coreUnPad(byte[] descryptData, int size) {

		int pos = size - 1;
		int idx = size - 2;
		byte val = descryptData[pos];

		// A byte above 127 reads as negative in Java and is rejected, and -1 tells the caller the
		// padding is bad.
		if (val <= 0 || val > size) {
			return -1;
		}

		for (int i = 1; i < val; i++) {
			if (descryptData[idx--] != val) {
				return -1;
			}
		}

		return size - descryptData[pos];
	}
	
	@Override
	public final int getPadSize(int size) {
		int blockSize = getBlockSize();
		return blockSize - ((size + getBufSize()) % blockSize);
	}

}
