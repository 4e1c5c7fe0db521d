/*
 * Gives each updater test a fresh MainActivity and its bridge, with the installed package's
 * signing info set to OURS so that signer checks have something to compare against. The helpers
 * name the cache path where a version's download is kept and set what the parser reports for a
 * path. They also call Updater methods the way the web app does, waiting up to 20 s, and turn a
 * rejection into the Throwable it carries.
 */
package com.telbedex.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

// The started app as the web app reaches it, with the device's package parser set up.
@RunWith(RobolectricTestRunner.class)
public abstract class UpdaterTestBase {

    /**
     * These are two distinct signatures; tests only need the file's signer to match, or not match,
     * the installed one.
     */
    static final Signature OURS = new Signature("0a1b2c3d");
    static final Signature OTHERS = new Signature("4e5f6a7b");

    MainActivity activity;
    Bridge bridge;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        // This changes the record of the installed app itself, which is what downloads are
        // compared against.
        shadowOf(activity.getPackageManager())
            .getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo = signedBy(OURS);
    }

    static SigningInfo signedBy(Signature signer) {
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {signer});
        return signingInfo;
    }

    File kept(String version) {
        // For example, "1.2.3" maps to <cache>/updates/telbedex-1.2.3.apk.
        return new File(activity.getCacheDir(), "updates/telbedex-" + version + ".apk");
    }

    List<String> keptFiles() {
        String[] names = new File(activity.getCacheDir(), "updates").list();
        // list() gives null when the folder does not exist, and that counts as no kept files.
        return names == null ? List.of() : Arrays.asList(names);
    }

    // What the device's package parser reads from the file at this path.
    void parsesAs(File apk, String packageName, long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        // Results are looked up by the exact path string, so they can be set before the file
        // exists, or on a path that is a directory.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    JSObject call(String method, JSObject options) throws Exception {
        // The timeout makes a call that never settles fail after 20 s instead of hanging the test.
        // A rejection surfaces as an ExecutionException.
        return bridge.call("Updater", method, options).get(20, SECONDS);
    }

    // The rejection of a call that must not resolve.
    Throwable refusal(String method, JSObject options) throws Exception {
        try {
            call(method, options);
        } catch (ExecutionException e) {
            // The cause carries the rejection message, and it carries the plugin's exception as
            // its own cause when there is one.
            return e.getCause();
        }
        // A call that resolves here is a test failure.
        throw new AssertionError(method + " resolved");
    }

    static JSObject version(String version) {
        return new JSObject().put("version", version);
    }
}
