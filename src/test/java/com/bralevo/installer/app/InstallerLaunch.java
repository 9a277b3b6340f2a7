/*
 * A runnable walk-through of the installer started from the app's launcher intent, printing each
 * change of status text and progress, then the activities started and the broadcasts sent. It
 * writes no config, so Model starts from the bundled config as ModelTest's first test shows. It
 * plays the download system by hand: once a request is enqueued it marks the request fully
 * downloaded with the size Model stored, waits for 100%, then sends the completion broadcast with
 * the download id. Nothing is asserted, and each wait may simply time out.
 */
package com.bralevo.installer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/** The start (README): InstallerActivity in its host, with the device's DownloadManager played here. */
@RunWith(RobolectricTestRunner.class)
public class InstallerLaunch {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * Last printed screen line, compared so only changes print and also checked by the 100% wait.
     */
    private String screen = "";

    @Test
    public void launch() throws Exception {
        // Lets the config write made before the install intent take effect.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(InstallerActivity.class, launcher).setup().get();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        runUntil(() -> downloads.getRequestCount() > 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long id = prefs.getLong("APK_ENQUEUE_ID", -1);
        // The size Model saved from the update manifest; ModelTest shows size:3 stored as 3.
        long size = prefs.getLong("UPDATE_FILE_SIZE", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        request.setTotalSize(size);
        request.setBytesSoFar(size);
        // Bytes so far equal to total, for example 3 of 3, should drive the bar to 100.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        runUntil(() -> screen.endsWith(" 100%"));
        // Unlike the other tests, this broadcast carries the download id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        // Drains the queue of started activities, printing each as a URI plus its extras.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.toUri(0) + " " + intent.getExtras());
        }
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Skips the completion broadcast sent above, so only the installer's own broadcasts,
            // such as the shortcut, are printed.
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                System.out.println("broadcast: " + intent + " " + intent.getExtras());
            }
        }
    }

    /** Lets the main looper run until done, printing each change of the screen. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        InstallerFixture.idleUntil(() -> {
            // Builds a line like "<status text> | progress 25%", so the 100% wait can match its
            // ending.
            String now = ((TextView) activity.findViewById(R.id.status)).getText() + " | progress "
                    + ((ProgressBar) activity.findViewById(R.id.progress)).getProgress() + "%";
            if (!now.equals(screen)) {
                System.out.println("screen: " + (screen = now));
            }
            return done.getAsBoolean();
        });
    }
}
