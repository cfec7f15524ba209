// Starts the server replacements of stubs/ on 127.0.0.1 for the app's start (ActivityLauncher calls start() with the
// manifest's meta-data): the cloud certificate service (certserver.CloudServer) on the port of "Cloud NPKI Server Port"
// and its D-Day check on the port of "Cloud NPKI D-Day Server URL" (its CA trusted as the device trusts the service's),
// the CA of KSCmp (certserver.CmpServer) and the key relay of KSICRProtocol (certserver.RelayServer), the KICA CMP CA,
// certificate issue server and relay (kicaserver), the BIOTP/FIDO relying party (rpserver) and the voice service
// (com.zentetro.standin). Each address goes into a system property, printed as "server <name>=<value>": the voice
// assistant reads its own (zentetro.sttUrl, zentetro.serviceUrl); a screen script names the others as ${name}.
// Both CAs take one order, printed too: reference number ORDER_REF, authorisation code ORDER_AUTH.
package servers;

import android.os.Bundle;
import com.zentetro.standin.VoiceServiceStandIn;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalServers {
    public static final String ORDER_REF = "1000001", ORDER_AUTH = "AUTH1234";

    private LocalServers() {
    }

    public static void start(Bundle settings) throws Exception {
        certserver.CloudServer cloud = new certserver.CloudServer(settings.getInt("Cloud NPKI Server Port"));
        set("certserver.cloud.port", cloud.getPort());
        set("certserver.dday.url", cloud.startDDay(URI.create(settings.getString("Cloud NPKI D-Day Server URL")).getPort()));
        trust(cloud.getDDayCA());
        certserver.CmpServer ca = new certserver.CmpServer();
        ca.addOrder(ORDER_REF, ORDER_AUTH, "CN=Hong Gildong,OU=personal4IB,O=KICA,C=KR");
        set("certserver.ca.port", ca.getPort());
        set("certserver.relay.port", new certserver.RelayServer().getPort());
        kicaserver.TestCA kica = new kicaserver.TestCA();
        kicaserver.CmpServer cmp = new kicaserver.CmpServer(kica);
        cmp.addSubscriber(ORDER_REF, ORDER_AUTH, "cn=Hong Gildong,ou=personal,o=KICA,c=KR");
        set("kicaserver.cmp.port", cmp.port());
        set("kicaserver.issue.url", new kicaserver.IssueServer(kica).url());
        set("kicaserver.relay.url", new kicaserver.RelayServer().url());
        set("rpserver.url", new rpserver.RPServer().getBaseUrl());
        String voice = new VoiceServiceStandIn().url();
        set("zentetro.sttUrl", voice);
        set("zentetro.serviceUrl", voice);
        System.out.println("server order ref=" + ORDER_REF + " auth=" + ORDER_AUTH + " (certserver.ca, kicaserver.cmp)");
    }

    /** The JDK's trusted CAs and this one, for HTTPS; 127.0.0.1 is taken as the D-Day certificate's host. */
    private static void trust(X509Certificate ca) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            store.load(in, null);
        }
        store.setCertificateEntry("dday", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HostnameVerifier host = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> name.equals("127.0.0.1") || host.verify(name, session));
    }

    private static void set(String name, Object value) {
        System.setProperty(name, String.valueOf(value));
        System.out.println("server " + name + "=" + value);
    }
}
