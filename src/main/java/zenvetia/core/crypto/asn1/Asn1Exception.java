package zenvetia.core.crypto.asn1;

/** DER data that can't be read or built. */
public class Asn1Exception extends Exception {

    public Asn1Exception() {
        super("invalid ASN.1 data");
    }

    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
