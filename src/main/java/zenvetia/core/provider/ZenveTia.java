package zenvetia.core.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;
import java.security.Security;

/**
 * The toolkit's providers, registered on addProvider: BouncyCastle serves its algorithms, and
 * ZenveTia_advance the parameters of its password-based ciphers.
 * It also keeps the last status code that the ASN.1 coders report.
 */
public final class ZenveTia {
    private static volatile String status = "Status_0000";

    private ZenveTia() {
    }

    public static synchronized void addProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider(ZenveTiaAdvance.NAME) == null) {
            Security.addProvider(new ZenveTiaAdvance());
        }
    }

    /** The name to ask the JCA for this toolkit's algorithms. */
    public static String getProviderName() {
        addProvider();
        return BouncyCastleProvider.PROVIDER_NAME;
    }

    public static Provider getProvider() {
        addProvider();
        return Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
    }

    public static void setStatus(String code) {
        status = code;
    }

    public static String getStatus() {
        return status;
    }
}
