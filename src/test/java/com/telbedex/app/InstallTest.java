/*
 * Tests the Updater plugin's install call and the path that turns package installer outcomes into
 * "installStatus" events. keep puts a small file where downloads are kept and tells the package
 * parser what that path holds; install is then expected to open a PackageInstaller session for it.
 * installerAnswers acts as the system installer: it sends the status to UpdateReceiver and runs
 * the main looper until the event has been sent. statuses collects the events in arrival order,
 * and lastStatus reads the newest one.
 */
package com.telbedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class InstallTest extends UpdaterTestBase {

    /**
     * The list is safe for concurrent adds because events can come from the main looper or from
     * the plugin's worker thread, not only from the test thread.
     */
    private final List<JSObject> statuses = new CopyOnWriteArrayList<>();

    private PackageInstaller installer() {
        return activity.getPackageManager().getPackageInstaller();
    }

    // Places the version's APK where download keeps it.
    private void keep(String version, Signature signer) throws Exception {
        File apk = kept(version);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {0x50, 0x4b, 3, 4});
        // Version code 5001 is the one these tests accept as newer than the running app;
        // UpdaterPluginTest shows 5000 refused as not newer.
        parsesAs(apk, BuildConfig.APPLICATION_ID, 5001, signer);
    }

    // Answers as the installer does, through the PendingIntent that a commit hands it.
    private void installerAnswers(Intent outcome) throws Exception {
        Intent callback = new Intent(activity, UpdateReceiver.class);
        // FLAG_MUTABLE lets send() fill in the callback, so the status extras of outcome are
        // merged into it and UpdateReceiver reads them as if they came from the installer.
        PendingIntent.getBroadcast(activity, 1, callback,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).send(activity, 0, outcome);
        // Broadcasts are delivered on the main looper, so without this idle the receiver would not
        // have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent status(int status, String message) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    private String lastStatus() throws Exception {
        // If no event has arrived, get(-1) throws and the test fails.
        return statuses.get(statuses.size() - 1).getString("status");
    }

    @Test
    public void installCommitsASessionForTheKeptVersion() throws Exception {
        keep("1.2.3", OURS);
        bridge.addListener("Updater", "installStatus", statuses::add);
        call("install", version("1.2.3"));
        // install must leave exactly one session for the app's own package, opened for the kept
        // 1.2.3 file.
        List<PackageInstaller.SessionInfo> sessions = installer().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(BuildConfig.APPLICATION_ID, sessions.get(0).getAppPackageName());
        // Robolectric's installer answers a commit at once, with no status.
        shadowOf(Looper.getMainLooper()).idle();
        // An answer with no EXTRA_STATUS counts as "failed", just as the empty Intent does in
        // eachInstallerStatusHasItsEvent.
        assertEquals("failed", lastStatus());
    }

    @Test
    public void installRefusesWhatItCannotInstall() throws Exception {
        assertEquals("That update does not look like an Telbedex release.",
            refusal("install", version("1.2")).getMessage());
        assertEquals("The update is not downloaded yet.",
            refusal("install", version("1.2.3")).getMessage());
        // The installed app is signed by OURS (see startApp), so a kept file parsed as signed by
        // OTHERS must be refused before any session opens.
        keep("1.2.3", OTHERS);
        assertEquals("That download is not signed by Telbedex.",
            refusal("install", version("1.2.3")).getMessage());
        // A kept file that cannot be read fails while it is written into the session.
        File unreadable = kept("1.2.4");
        // A directory at the APK path still parses as our release, but it cannot be read as a
        // file, so the failure comes only when its bytes are copied into the session.
        unreadable.mkdirs();
        parsesAs(unreadable, BuildConfig.APPLICATION_ID, 5001, OURS);
        assertEquals("The update could not start.",
            refusal("install", version("1.2.4")).getMessage());
        // None of the four refusals leaves a session behind, including the one that failed while
        // writing.
        assertEquals(List.of(), installer().getAllSessions());
    }

    @Test
    public void theInstallerOutcomeBecomesAnEvent() throws Exception {
        bridge.addListener("Updater", "installStatus", statuses::add);
        // No install call happens here; the receiver on its own produces the event.
        installerAnswers(status(PackageInstaller.STATUS_SUCCESS, "Installed 1.2.3"));
        assertEquals("installed", lastStatus());
        assertEquals("Installed 1.2.3", statuses.get(0).getString("message"));
    }

    @Test
    public void eachInstallerStatusHasItsEvent() throws Exception {
        bridge.addListener("Updater", "installStatus", statuses::add);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerAnswers(status(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        // STATUS_PENDING_USER_ACTION is reported as "asking", and its message is null.
        assertEquals("asking", lastStatus());
        // A null installer message reaches the web app as an empty string.
        assertEquals("", statuses.get(0).getString("message"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The confirm screen is started from a receiver, which is not an activity context, so
        // FLAG_ACTIVITY_NEW_TASK is needed.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        installerAnswers(status(PackageInstaller.STATUS_FAILURE_ABORTED, null));
        // A user abort is reported as "cancelled". Any other failure code, or no code at all, is
        // reported as "failed".
        assertEquals("cancelled", lastStatus());
        installerAnswers(status(PackageInstaller.STATUS_FAILURE_CONFLICT, null));
        assertEquals("failed", lastStatus());
        installerAnswers(new Intent());
        assertEquals("failed", lastStatus());
        // Four installer answers give exactly four events: none is dropped and none is doubled.
        assertEquals(4, statuses.size());
    }

    @Test
    public void anOutcomeWaitsForTheFirstListener() throws Exception {
        // No listener exists yet, so the event must be kept and then given to the first listener
        // that subscribes.
        installerAnswers(status(PackageInstaller.STATUS_SUCCESS, null));
        bridge.addListener("Updater", "installStatus", statuses::add);
        assertEquals("installed", lastStatus());
    }
}
