/*
 * Robolectric tests that run InstallerActivity against the fixture's local HTTP server and
 * shadowed DownloadManager, one per branch of its flow: hand-off to an installed client, the
 * no-network message, progress followed by the install intent, config file and shortcut, a failed
 * download, the support link and receiver cleanup. Background work is awaited with idleUntil. A
 * download's outcome is forced by setting the shadow request's status and sending
 * ACTION_DOWNLOAD_COMPLETE.
 */
package com.bralevo.installer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class InstallerActivityTest extends InstallerFixture {

    @Test
    public void aSupportedClientIsStartedAndTheInstallerFinishes() {
        config(host, "");
        // 92 is above 91, the lowest version ModelTest shows being accepted, so install() takes
        // the hand-off branch.
        installClient(92);
        InstallerActivity activity = start().get();
        assertEquals("com.bralevo.nativeclient", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkItSaysSoAndEnqueuesNothing() {
        config(host, "");
        // A null active network makes getConnectivityStatus return TYPE_NOT_CONNECTED.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.no_network), status(start().get()));
        // Zero requests shows install() stopped at the network check.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void aFreshInstallShowsProgressThenInstallsWithConfigAndShortcut() throws Exception {
        // ModelTest shows nothing is written to unmounted storage, so the config.json check below
        // needs this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InstallerActivity activity = startDownload();
        request().setTotalSize(4);
        request().setBytesSoFar(1);
        ProgressBar progress = activity.findViewById(R.id.progress);
        // 1 of 4 bytes should land as 25. Progress is reported asynchronously, so the looper is
        // pumped until it shows.
        idleUntil(() -> progress.getProgress() == 25);
        assertEquals(25, progress.getProgress());
        assertEquals(app.getString(R.string.downloading), status(activity));

        complete(DownloadManager.STATUS_SUCCESSFUL);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(request().getDestination(), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "config.json").exists());
        // Index 1 because complete() itself broadcast ACTION_DOWNLOAD_COMPLETE first, making the
        // shortcut the second recorded broadcast.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(1);
        Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens this app's launch activity, which is the installer itself.
        assertEquals(InstallerActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadIsRemovedAndReported() throws Exception {
        InstallerActivity activity = startDownload();
        complete(DownloadManager.STATUS_FAILED);
        // Removal follows an asynchronous status check, so the test waits for the request to
        // disappear.
        idleUntil(() -> downloads.getRequestCount() == 0);
        assertEquals(0, downloads.getRequestCount());
        assertEquals(app.getString(R.string.download_error), status(activity));
    }

    @Test
    public void supportOpensTheConfiguredUrlInTheBrowser() {
        config(host, "");
        start().get().findViewById(R.id.support).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Matches the defaultSupportURL that config() builds from host.
        assertEquals("http://" + host + "/support", browser.getDataString());
    }

    @Test
    public void destroyUnregistersTheModelsReceivers() {
        config(host, "");
        ActivityController<InstallerActivity> controller = start();
        // The network receiver and the download-complete receiver.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        controller.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    private ActivityController<InstallerActivity> start() {
        // setup() drives the activity through create, start and resume, so install() has already
        // run when this returns.
        return Robolectric.buildActivity(InstallerActivity.class).setup();
    }

    private InstallerActivity startDownload() throws InterruptedException {
        serveUpdate();
        config(host, "");
        InstallerActivity activity = start().get();
        // The enqueue happens on an io thread, so the looper is pumped until a request exists.
        idleUntil(() -> downloads.getRequestCount() > 0);
        return activity;
    }

    private void complete(int status) {
        request().setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private static String status(InstallerActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }
}
