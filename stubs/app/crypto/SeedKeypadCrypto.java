// Stand-in for the host app's keypad-data decryptor (app.crypto.SeedKeypadCrypto), which is not in the tree.
// The keypad seals its input as {"encKey": hex 16-byte SEED key, "encData": hex IV(16) || SEED/CBC/PKCS7 cipher text}.
package app.crypto;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class SeedKeypadCrypto {

    /** The typed text, or null when the map is missing, incomplete or does not decrypt. */
    public static String decryptKeypadData(HashMap<String, String> authInfo) {
        if (authInfo == null || authInfo.get("encKey") == null || authInfo.get("encData") == null) return null;
        try {
            byte[] key = Hex.decode(authInfo.get("encKey"));
            byte[] data = Hex.decode(authInfo.get("encData"));
            PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
            c.init(false, new ParametersWithIV(new KeyParameter(key), data, 0, 16));
            byte[] out = new byte[c.getOutputSize(data.length - 16)];
            int n = c.processBytes(data, 16, data.length - 16, out, 0);
            n += c.doFinal(out, n);
            return new String(out, 0, n, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
