package zenvetia.core.crypto.util;

/** Lower-case hex text of bytes. */
public class Hex {

    public static String toHexString(byte[] data) {
        return data == null ? null : org.bouncycastle.util.encoders.Hex.toHexString(data);
    }
}
