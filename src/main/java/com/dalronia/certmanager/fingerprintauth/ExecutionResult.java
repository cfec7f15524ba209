/*
 * Carries the bytes an operation returns; the no-argument constructor leaves them null for
 * operations with no output.
 */
package com.dalronia.certmanager.fingerprintauth;

class ExecutionResult {

    private byte[] bytes;

    public ExecutionResult() {
        bytes = null;
    }

    public ExecutionResult(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
