/* Stand-in HTTPS server (stubs/, on the tests' and the start's class path only): starts and stops the one
 * server on port 443 of this machine that answers the outside services the app asks, from stubs/server/data.
 * The hosts file given with -Djdk.net.hosts.file points their names here; the trust store that
 * javax.net.ssl.trustStore names is written here, before the first client is made: surefire starts it as a
 * JUnit listener before the first test class. */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer extends RunListener {
    /** Every host that the server answers; the hosts file names the same. */
    static final String[] HOSTS = {"www.youtube.com", "i.ytimg.com", StandInDispatcher.AUDIO_HOST,
            "all.api.radio-browser.info", "rms.api.bbc.co.uk", "www.bbc.co.uk", "www.nts.live"};
    /** Kept in the system properties, which every Robolectric sandbox shares, so one server runs per JVM. */
    private static final String RUNNING = "standin.server";

    @Override public void testRunStarted(Description description) throws IOException { start(); }

    @Override public void testRunFinished(Result result) throws IOException { stop(); }

    public static synchronized void start() throws IOException {
        if (System.getProperties().get(RUNNING) != null) return;
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("BRC stand-in");
        for (String host : HOSTS) builder.addSubjectAlternativeName(host);
        HeldCertificate certificate = builder.build();
        writeTrustStore(certificate);
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(dispatcher());
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() throws IOException {
        Object server = System.getProperties().remove(RUNNING);
        if (server != null) ((Closeable) server).close();
    }

    private static void writeTrustStore(HeldCertificate certificate) throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) throw new IOException("Set javax.net.ssl.trustStore to the stand-in's trust store file.");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("standin", certificate.certificate());
            Files.createDirectories(Paths.get(path).toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(Paths.get(path))) { store.store(out, password); }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static StandInDispatcher dispatcher() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin.json")) {
            return new StandInDispatcher(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
