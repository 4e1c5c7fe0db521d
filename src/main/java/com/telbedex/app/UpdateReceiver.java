/*
 * Turns the installer's broadcast into one of four status strings, "asking", "installed",
 * "cancelled" or "failed", and hands each one, with the platform's message, to
 * UpdaterPlugin.report, which forwards it to the web layer.
 */
package com.telbedex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

// Receives the PackageInstaller's outcome for a committed session
// and passes it on to the plugin.
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status counts as STATUS_FAILURE, so it ends up as "failed".
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(
            PackageInstaller.EXTRA_STATUS_MESSAGE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // The typed lookup exists from API 33; older versions fall back to the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirm = intent.getParcelableExtra(
                    Intent.EXTRA_INTENT, Intent.class);
            } else {
                @SuppressWarnings("deprecation")
                Intent untyped = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                confirm = untyped;
            }
            if (confirm != null) {
                // A receiver's context is not an activity, so the confirmation screen needs a new
                // task to start.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            // Reported even when no confirmation intent came with the broadcast.
            UpdaterPlugin.report("asking", message);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdaterPlugin.report("installed", message);
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            UpdaterPlugin.report("cancelled", message);
        } else {
            UpdaterPlugin.report("failed", message);
        }
    }
}
