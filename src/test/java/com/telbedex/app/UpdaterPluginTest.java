/*
 * Tests the Updater plugin's permission calls and its download path against a local HTTPS server.
 * serve starts one server for the whole class, with a TLS context built from a keystore resource.
 * That context also becomes the JVM's default for HttpsURLConnection, so connections made over
 * HttpsURLConnection trust the server's certificate. Each test sets status and answer, which the
 * single handler sends for every path, and reads requested to learn which paths were fetched. A
 * download is expected to check the request, fetch the file, check its size and SHA-256, check
 * package, version and signer through the parser results from UpdaterTestBase, and then keep only
 * the checked file.
 */
package com.telbedex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpdaterPluginTest extends UpdaterTestBase {

    private static final String URL = "https://downloads.example/pocket/telbedex-1.2.3.apk";
    /**
     * 600 KiB (614400 bytes) is large enough to cross two 256 KiB progress steps.
     */
    private static final byte[] BODY = new byte[600 * 1024];
    private static final String REFUSED = "That update does not look like an Telbedex release.";
    private static final String FAILED = "The update could not be downloaded.";

    // The download origin, served on this machine.
    private static HttpsServer server;
    /**
     * status and answer are volatile because the server's handler threads read them while each
     * test changes them between calls.
     */
    private static volatile int status;
    private static volatile byte[] answer;
    private static final List<String> requested = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void serve() throws Exception {
        // A fixed seed gives the same body, and so the same digest, on every run.
        new Random(7).nextBytes(BODY);
        char[] password = "telbedex".toCharArray();
        // One keystore serves both sides: the server presents its key, and clients trust the same
        // certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(UpdaterPluginTest.class.getResourceAsStream("/downloads.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // This sets the default for every HttpsURLConnection in the JVM, so HttpsURLConnection
        // clients trust the local server without extra setup.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 443 is the default HTTPS port, so a URL that names no port reaches this server.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // The path is recorded before the answer is sent, so an empty requested list proves
            // that no request reached the server.
            requested.add(exchange.getRequestURI().getPath());
            // Where a 302 would lead, were redirects followed.
            exchange.getResponseHeaders().add("Location", "/pocket/moved.apk");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            } catch (IOException e) {
                // The client stopped reading.
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void answerWithTheRelease() {
        // Every test starts with a whole 200 answer and an empty request log, whatever earlier
        // tests changed.
        status = 200;
        answer = BODY;
        requested.clear();
    }

    private static String sha256(byte[] body) throws Exception {
        // The digest is lowercase hex; downloadRefusesARequestOutsideTheRules shows that the
        // uppercase form is refused.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
    }

    private static JSObject request(String url, String version, String sha256, long size) {
        return version(version).put("url", url).put("sha256", sha256).put("size", size);
    }

    private static JSObject release() throws Exception {
        return request(URL, "1.2.3", sha256(BODY), BODY.length);
    }

    @Test
    public void canInstallTellsWhatTheDeviceAllows() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result follows PackageManager.canRequestPackageInstalls, switched both ways here.
        assertTrue(call("canInstall", null).getBoolean("allowed"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(call("canInstall", null).getBoolean("allowed"));
    }

    @Test
    public void allowInstallsOpensTheSystemScreen() throws Exception {
        call("allowInstalls", null);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The package: URI opens the unknown-sources setting for this app alone, not the list for
        // all apps.
        assertEquals("package:com.telbedex.app", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void downloadKeepsOnlyTheCheckedReleaseAndReusesIt() throws Exception {
        File updates = kept("1.2.3").getParentFile();
        updates.mkdirs();
        Files.write(new File(updates, "telbedex-1.2.2.apk").toPath(), new byte[] {1});
        // There is a leftover older release and a leftover partial file of the same version; the
        // download must remove both.
        Files.write(new File(updates, "telbedex-1.2.3.apk.part").toPath(), new byte[] {2});
        // The parser is told the kept path is our package, at version 5001, signed by OURS, so
        // every check after the transfer passes.
        parsesAs(kept("1.2.3"), BuildConfig.APPLICATION_ID, 5001, OURS);
        List<JSObject> progress = new CopyOnWriteArrayList<>();
        bridge.addListener("Updater", "progress", progress::add);

        call("download", release());
        assertArrayEquals(BODY, Files.readAllBytes(kept("1.2.3").toPath()));
        assertEquals(List.of("telbedex-1.2.3.apk"), keptFiles());
        // The file was fetched once, at the exact path taken from the URL.
        assertEquals(List.of("/pocket/telbedex-1.2.3.apk"), requested);
        // 600 KiB: one event after 256 KiB, one after 512 KiB.
        assertEquals(2, progress.size());
        // Progress fires after a step is crossed, so the counts are at least 262144 and 524288
        // bytes; 614400 crosses no third step.
        assertTrue(progress.get(0).getLong("received") >= 256 * 1024);
        assertTrue(progress.get(1).getLong("received") >= 512 * 1024);
        assertEquals(BODY.length, progress.get(1).getLong("total"));

        call("download", release());
        // A second identical request is answered from the kept file, so no new request reaches the
        // server.
        assertEquals(1, requested.size());
    }

    @Test
    public void clearDeletesEveryKeptFile() throws Exception {
        File updates = kept("1.2.3").getParentFile();
        updates.mkdirs();
        Files.write(new File(updates, "telbedex-1.2.3.apk").toPath(), BODY);
        Files.write(new File(updates, "telbedex-1.2.4.apk.part").toPath(), BODY);
        call("clear", null);
        // Both complete and partial files are removed; keptFiles gives an empty list whether the
        // folder is empty or gone.
        assertEquals(List.of(), keptFiles());
    }

    // A refused download keeps no file; a refused transfer also carries its reason.
    private void assertRefused(String message, String reason, JSObject request) throws Exception {
        Throwable refusal = refusal("download", request);
        assertEquals(message, refusal.getMessage());
        if (reason != null) {
            assertEquals(reason, refusal.getCause().getMessage());
        }
        // No file may remain after a refusal, not even a partial one.
        assertEquals(List.of(), keptFiles());
    }

    @Test
    public void downloadRefusesARequestOutsideTheRules() throws Exception {
        String digest = sha256(BODY);
        // The cases refused are: a two-part version, an uppercase digest, a size of 0, a size of
        // 209715201 (one byte over 200 MiB), a file name for another version, another host, and
        // plain HTTP to loopback.
        for (JSObject request : List.of(
            request(URL, "1.2", digest, BODY.length),
            request(URL, "1.2.3", digest.toUpperCase(), BODY.length),
            request(URL, "1.2.3", digest, 0),
            request(URL, "1.2.3", digest, 200L * 1024 * 1024 + 1),
            request("https://downloads.example/pocket/telbedex-1.2.4.apk", "1.2.3", digest, BODY.length),
            request("https://elsewhere.example/pocket/telbedex-1.2.3.apk", "1.2.3", digest, BODY.length),
            // Loopback is for debug builds alone.
            request("http://127.0.0.1:8080/pocket/telbedex-1.2.3.apk", "1.2.3", digest, BODY.length))) {
            assertRefused(REFUSED, null, request);
        }
        // All of these are refused before any connection is made.
        assertEquals(List.of(), requested);
    }

    @Test
    public void downloadRefusesABadTransfer() throws Exception {
        // The parser results would pass, so any refusal in this test comes from the transfer
        // alone.
        parsesAs(kept("1.2.3"), BuildConfig.APPLICATION_ID, 5001, OURS);
        String digest = sha256(BODY);
        status = 404;
        // The cause names the HTTP status, while the message shown to the user stays the general
        // FAILED text.
        assertRefused(FAILED, "The download answered 404", release());
        requested.clear();
        status = 302;
        // An empty body gives the 302 a Location header and nothing else.
        answer = new byte[0];
        assertRefused(FAILED, "The download answered 302", release());
        assertEquals(List.of("/pocket/telbedex-1.2.3.apk"), requested);

        status = 200;
        answer = BODY;
        assertRefused(FAILED, "The download is larger than expected.",
            request(URL, "1.2.3", digest, BODY.length - 1));
        assertRefused(FAILED, "The download stopped early.",
            request(URL, "1.2.3", digest, BODY.length + 1));
        // A copy is changed so that BODY, which release() hashes, stays intact.
        answer = Arrays.copyOf(BODY, BODY.length);
        // The length stays the same and only one byte changes, so only the digest check can catch
        // it; that refusal carries no cause.
        answer[0]++;
        assertRefused("The update did not arrive whole.", null, release());
    }

    @Test
    public void downloadRefusesAnotherPackage() throws Exception {
        // The file arrives whole, but the parser reports another package name for it.
        parsesAs(kept("1.2.3"), "com.example.other", 5001, OURS);
        assertRefused("That download is not Telbedex.", null, release());
        // 5000 is refused while 5001 passes in other tests, so a release must have a higher
        // version code than the running app.
        parsesAs(kept("1.2.3"), BuildConfig.APPLICATION_ID, 5000, OURS);
        assertRefused("That download is not newer than this Telbedex.", null, release());
        // The signer differs from the installed app's OURS.
        parsesAs(kept("1.2.3"), BuildConfig.APPLICATION_ID, 5001, OTHERS);
        assertRefused("That download is not signed by Telbedex.", null, release());
    }
}
