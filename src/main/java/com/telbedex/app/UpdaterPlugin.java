/*
 * Downloads, checks and installs a newer build of this same app for the web layer, as the
 * Capacitor plugin "Updater". download validates its arguments, then streams the file into the
 * cache's updates folder and keeps it only if its SHA-256 matches the announced one and
 * problemWith finds nothing wrong. install reruns those package checks and commits the file
 * through a PackageInstaller session. The outcome comes back later through UpdateReceiver and
 * report as an installStatus event. The tasks queued by clear, download and install run on a
 * single worker thread, one at a time, in the order they were queued.
 */
package com.telbedex.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    /**
     * This is the upper bound on the announced size: 200 MiB, or 209,715,200 bytes.
     */
    private static final long MAX_BYTES = 200L * 1024 * 1024;
    /**
     * With full 64 KiB reads, a progress event goes out about every fourth read, and a file under
     * 256 KiB sends none.
     */
    private static final long PROGRESS_STEP = 256 * 1024;
    /**
     * The limit applies separately to connecting and to each blocking read, so a slow but steady
     * download does not time out.
     */
    private static final int TIMEOUT_MS = 20000;
    private static final int BUFFER = 64 * 1024;
    private static final String PROGRESS_EVENT = "progress";
    private static final String STATUS_EVENT = "installStatus";

    // Release installs follow only the download origin;
    // debug builds alone may follow the emulator's host loopback.
    private static final String RELEASE_PREFIX =
        "https://downloads.example/pocket/";
    /**
     * The pattern must match the whole URL: one of three loopback hosts, an optional port, and a
     * single file name ending in .apk directly under /pocket/, with no query.
     */
    private static final Pattern DEBUG_URL = Pattern.compile(
        "^http://(localhost|127\\.0\\.0\\.1|10\\.0\\.2\\.2)(:\\d+)?"
        + "/pocket/[^/]+\\.apk$");
    /**
     * Only three dot-separated numbers are accepted, so a version can never carry a path separator
     * into the file names built from it.
     */
    private static final Pattern VERSION =
        Pattern.compile("^\\d+\\.\\d+\\.\\d+$");
    /**
     * The digest must be exactly 64 lowercase hex digits, the form hashOf produces, so an
     * uppercase digest is rejected.
     */
    private static final Pattern SHA256 =
        Pattern.compile("^[0-9a-f]{64}$");

    /**
     * Holds the instance last loaded, so the static report can reach its listeners from the
     * receiver; it is volatile so that a write in load is seen on another thread.
     */
    private static volatile UpdaterPlugin current;

    private final ExecutorService worker =
        Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        current = this;
    }

    // The install outcome arrives through the BroadcastReceiver,
    // possibly long after the call that started it has resolved.
    static void report(String status, String message) {
        // The field is read once into a local, so the null check and the call use the same
        // instance. Before any plugin has loaded, the outcome is dropped.
        UpdaterPlugin plugin = current;
        if (plugin == null) {
            return;
        }
        JSObject event = new JSObject();
        event.put("status", status);
        event.put("message", message == null ? "" : message);
        // The true flag asks Capacitor to hold the event until a listener takes it, so an outcome
        // that arrives while no listener is registered is not lost.
        plugin.notifyListeners(STATUS_EVENT, event, true);
    }

    /**
     * A release URL must name exactly this version's file under RELEASE_PREFIX: version 1.2.3
     * gives ".../pocket/telbedex-1.2.3.apk". Debug builds also accept any .apk under /pocket/ on a
     * loopback host, with an optional port.
     */
    private static boolean allowedUrl(String url, String version) {
        String name = "telbedex-" + version + ".apk";
        if (url.equals(RELEASE_PREFIX + name)) {
            return true;
        }
        // In a release build DEBUG is false, so only the exact release URL passes.
        return BuildConfig.DEBUG && DEBUG_URL.matcher(url).matches();
    }

    /**
     * The same version always gives the same path, so download can reuse an earlier file and
     * install can find it; mkdirs runs on every call so the folder exists before anything is
     * written.
     */
    private File apkFile(String version) {
        File directory = new File(getContext().getCacheDir(), "updates");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        return new File(directory, "telbedex-" + version + ".apk");
    }

    private static void clearOthers(File keep) {
        // The parent is the updates folder from apkFile, so this removes every other version and
        // any leftover .part file; listFiles gives null when the folder cannot be read.
        File[] others = keep.getParentFile().listFiles();
        if (others != null) {
            for (File other : others) {
                if (!other.equals(keep)) {
                    //noinspection ResultOfMethodCallIgnored
                    other.delete();
                }
            }
        }
    }

    // Deletes every kept update file.
    @PluginMethod
    public void clear(PluginCall call) {
        // The task is queued on the worker, so it waits for any running download or install task
        // instead of deleting a file under it.
        worker.execute(() -> {
            File[] all = new File(
                getContext().getCacheDir(), "updates").listFiles();
            if (all != null) {
                for (File file : all) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
            // The call resolves whether or not each delete succeeded.
            call.resolve();
        });
    }

    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject result = new JSObject();
        // Reports whether the user lets this app install packages; when this is false,
        // allowInstalls opens the setting.
        result.put("allowed", getContext().getPackageManager()
            .canRequestPackageInstalls());
        call.resolve(result);
    }

    @PluginMethod
    public void allowInstalls(PluginCall call) {
        // The package: URI opens the setting for this app rather than the list of all apps.
        Intent settings = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName()));
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(settings);
        // The call resolves as soon as the screen opens, not when the user decides, so the web
        // layer must ask canInstall again afterwards.
        call.resolve();
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", "");
        String version = call.getString("version", "");
        String sha256 = call.getString("sha256", "");
        // A missing size becomes 0, which is rejected below.
        long size = call.getData().optLong("size", 0);

        // All four checks run before any work is queued, so a bad call is rejected at once without
        // touching the cache.
        if (!VERSION.matcher(version).matches()
            || !SHA256.matcher(sha256).matches()
            || size <= 0 || size > MAX_BYTES
            || !allowedUrl(url, version)) {
            call.reject("That update does not look like an Telbedex release.");
            return;
        }

        worker.execute(() -> {
            // The file is kept only when its digest matches the
            // announced one and it passes the package checks.
            File target = apkFile(version);
            try {
                // A file already cached for this version is reused when its digest matches, so a
                // second download of 1.2.3 skips the network and goes straight to the package
                // checks.
                if (!target.exists() || !sha256.equals(hashOf(target))) {
                    fetch(url, target, size);
                }
                // The file is hashed again after a fetch, so the digest checked is that of the
                // bytes on disk; the package checks run only when it matches.
                String problem = sha256.equals(hashOf(target))
                    ? problemWith(target)
                    : "The update did not arrive whole.";
                if (problem != null) {
                    //noinspection ResultOfMethodCallIgnored
                    target.delete();
                    call.reject(problem);
                } else {
                    // Only a file that passed every check remains, and the files for other
                    // versions go.
                    clearOthers(target);
                    call.resolve();
                }
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                // The target was already deleted, so a later call fetches it anew; the exception
                // is passed on as the rejection's cause.
                call.reject("The update could not be downloaded.", e);
            }
        });
    }

    private void fetch(String url, File target, long size)
        throws Exception {
        // Bytes land in a .part file beside the target and reach the final name only after a
        // complete read of the right size, so a partial download never sits under the name that
        // download and install look for.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection)
            new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // A redirect then comes back as a 3xx code and fails the status check below, so the file
        // is read only from the URL that passed allowedUrl.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception(
                    "The download answered "
                        + connection.getResponseCode());
            }
            byte[] buffer = new byte[BUFFER];
            long received = 0, announced = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                for (int read; (read = in.read(buffer)) != -1;) {
                    received += read;
                    // Reading stops as soon as the count passes the announced size, before the
                    // excess is written; with size 100,000 and 65,536-byte reads, the second read
                    // reaches 131,072 and throws.
                    if (received > size) {
                        throw new Exception(
                            "The download is larger than expected.");
                    }
                    out.write(buffer, 0, read);
                    if (received - announced >= PROGRESS_STEP) {
                        announced = received;
                        JSObject progress = new JSObject();
                        progress.put("received", received);
                        progress.put("total", size);
                        notifyListeners(PROGRESS_EVENT, progress);
                    }
                }
            }
            // This catches a stream that ends short, such as 80,000 of 100,000 bytes.
            if (received != size) {
                throw new Exception("The download stopped early.");
            }
            if (!temp.renameTo(target)) {
                throw new Exception("The update could not be kept.");
            }
        } finally {
            // The finally block runs in every case, so a failed or oversized download leaves no
            // .part file; after a successful rename there is nothing left to delete.
            connection.disconnect();
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
    }

    /**
     * Streams the whole file through SHA-256 in 64 KiB pieces.
     */
    private static String hashOf(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[BUFFER];
        try (InputStream in = new FileInputStream(file)) {
            for (int read; (read = in.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            // %02x on a negative byte gives its unsigned value, so -1 becomes "ff" and each byte
            // takes exactly two characters.
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    @SuppressWarnings("deprecation")
    private static long versionCodeOf(PackageInfo info) {
        // From API 28 the long code is used, which includes the major part; older versions have
        // only the int code.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
    }

    // The package's signing certificates, as strings.
    @SuppressWarnings("deprecation")
    private static Set<String> signersOf(PackageInfo info) {
        Signature[] signers;
        // With several signers, the current set is used; with one, the certificate history, which
        // also lists the earlier certificates of a rotated key, so such a package can still share
        // an entry with the installed app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) {
                signers = null;
            } else if (info.signingInfo.hasMultipleSigners()) {
                signers = info.signingInfo.getApkContentsSigners();
            } else {
                signers = info.signingInfo.getSigningCertificateHistory();
            }
        } else {
            // Before API 28 the older signatures field is used, filled because problemWith asks
            // for GET_SIGNATURES there.
            signers = info.signatures;
        }
        Set<String> set = new HashSet<>();
        if (signers != null) {
            for (Signature signer : signers) {
                // Certificates are compared by their hex string form.
                set.add(signer.toCharsString());
            }
        }
        return set;
    }

    @SuppressWarnings("deprecation")
    private String problemWith(File apk) throws Exception {
        PackageManager packages = getContext().getPackageManager();
        // The flag must match the API branch in signersOf, which reads signingInfo from API 28 and
        // signatures below it.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        // Reads the package data from the file without installing it; this gives null when the
        // file is not a readable package.
        PackageInfo info = packages.getPackageArchiveInfo(
            apk.getPath(), flag);
        PackageInfo existing = packages.getPackageInfo(
            getContext().getPackageName(), flag);
        if (info == null
            || !getContext().getPackageName()
                .equals(info.packageName)) {
            return "That download is not Telbedex.";
        }
        // The download must be strictly newer: a version code of 5000 against an installed 5000 is
        // refused.
        if (versionCodeOf(info) <= versionCodeOf(existing)) {
            return "That download is not newer than this Telbedex.";
        }
        Set<String> signers = signersOf(info);
        // Keeps only the certificates both packages share; one shared certificate is enough to
        // pass.
        signers.retainAll(signersOf(existing));
        if (signers.isEmpty()) {
            return "That download is not signed by Telbedex.";
        }
        // A null result means every check passed.
        return null;
    }

    @PluginMethod
    public void install(PluginCall call) {
        String version = call.getString("version", "");
        // The version is checked again here because it also names the cached file.
        if (!VERSION.matcher(version).matches()) {
            call.reject("That update does not look like an Telbedex release.");
            return;
        }
        File apk = apkFile(version);
        // This finds only a file that download kept, since download deletes any file that fails
        // its checks.
        if (!apk.exists()) {
            call.reject("The update is not downloaded yet.");
            return;
        }
        worker.execute(() -> {
            try {
                // The checks run again at install time, because the installed app may have changed
                // since the file was kept.
                String problem = problemWith(apk);
                if (problem != null) {
                    call.reject(problem);
                } else {
                    commit(apk);
                    // Resolving means only that the session was committed; the result arrives
                    // later as an installStatus event.
                    call.resolve();
                }
            } catch (Exception e) {
                call.reject("The update could not start.", e);
            }
        });
    }

    // Writes the APK into an installer session and commits it;
    // the outcome returns through UpdateReceiver.
    private void commit(File apk) throws Exception {
        Context context = getContext();
        PackageInstaller installer =
            context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's package, so the install fails if the staged file is for
        // another package.
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 this asks to update without a prompt; the platform may still require
            // one, which the receiver then sees as pending user action.
            params.setRequireUserAction(
                PackageInstaller.SessionParams
                    .USER_ACTION_NOT_REQUIRED);
        }
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite(
                     "telbedex.apk", 0, apk.length())) {
                byte[] buffer = new byte[BUFFER];
                for (int read; (read = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, read);
                }
                // Flushes the staged bytes to disk before the session is committed.
                session.fsync(out);
            }
            Intent callback = new Intent(
                context, UpdateReceiver.class);
            // From API 31 the intent must be mutable so the installer can add its status extras,
            // and using the session id as the request code keeps each session's PendingIntent
            // separate.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            session.commit(PendingIntent.getBroadcast(
                context, id, callback, flags).getIntentSender());
        } catch (Exception e) {
            // A session that could not be committed is abandoned, so its staged bytes do not stay.
            installer.abandonSession(id);
            // The exception is rethrown so that install rejects the call.
            throw e;
        }
    }
}
