package zenvetia.core.javax.crypto;

/** A symmetric key of the toolkit; usable by JCA ciphers, and cleared by doFinal. */
public interface SecretKey extends javax.crypto.SecretKey {
    /** Overwrites the key bytes with zeros. */
    void doFinal();
}
