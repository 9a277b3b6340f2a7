/*
 * Robolectric tests of Model against the fixture's HTTP server and shadowed DownloadManager. They
 * cover loading the config on first and later launches, fetching update info with fallback across
 * the domain list, and enqueuing the APK. They also cover status and progress until a completion
 * or connectivity broadcast ends polling, the installed client's version check and start, the
 * config file on external storage, and the shortcut broadcast. Counters shared across a test let
 * the polling checks compare emissions over time.
 */
package com.bralevo.installer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class ModelTest extends InstallerFixture {

    /**
     * received counts broadcasts reaching the shared receiver; polls counts progress emissions;
     * progress keeps the latest percentage.
     */
    private final AtomicInteger received = new AtomicInteger();
    private final AtomicInteger polls = new AtomicInteger();
    private final AtomicInteger progress = new AtomicInteger();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.incrementAndGet();
        }
    };

    @Test
    public void firstLaunchCopiesTheBundledConfigAndALaterLaunchReadsPrefs() throws Exception {
        Model model = model();
        String bundled = new String(app.getAssets().open("config.json").readAllBytes());
        // On first launch the bundled asset is copied as is into an internal file and into prefs.
        assertEquals(bundled, new String(Files.readAllBytes(app.getFileStreamPath("config.json").toPath())));
        assertEquals(bundled, prefs.getString("INSTALLER_CONFIG", null));
        // The bundled list comes back joined with semicolons.
        assertEquals("localhost;127.0.0.1", model.getConfig().getData().getDomainsList());
        config(host, "a,b");
        // A new Model re-reads prefs, so the changed list is seen, with "a,b" turned into "a;b".
        assertEquals("a;b", model().getConfig().getData().getDomainsList());
    }

    @Test
    public void downloadUpdateInfoFallsBackToADomainThatAnswers() throws Exception {
        serveUpdate();
        // Neither the update host nor other.invalid can resolve, so the manifest can only come
        // from localhost. The list carries no port, so this expects the update URL's port to be
        // kept when the domain is swapped.
        config(deadHost(), "other.invalid,localhost");
        AtomicBoolean completed = new AtomicBoolean();
        model().downloadUpdateInfo().subscribe(nothing -> { }, error -> { }, () -> completed.set(true));
        idleUntil(completed::get);
        // The stored URL is the manifest's downloadUrl, and 3 is its size.
        assertEquals("http://" + host + "/Client.apk", prefs.getString("UPDATE_FILE_URL", null));
        assertEquals(3, prefs.getLong("UPDATE_FILE_SIZE", 0));
        assertTrue(prefs.getBoolean("UPDATE_INFO_DOWNLOADED", false));
    }

    @Test
    public void downloadUpdateInfoFailsWhenNoHostGivesADownloadUrl() throws Exception {
        // An empty downloadUrl must end in onError, not completion.
        files.put("/update.json", "{downloadUrl:'',size:3}");
        config(host, "localhost");
        AtomicReference<Throwable> failure = new AtomicReference<>();
        model().downloadUpdateInfo().subscribe(nothing -> { }, failure::set);
        idleUntil(() -> failure.get() != null);
        assertNotNull(failure.get());
    }

    @Test
    public void downloadUpdateEnqueuesTheFirstReachableApkUrlOrNothing() {
        serveUpdate();
        config(host, "other.invalid,localhost");
        // The stored APK URL points at the dead host. The expected result is the same path on
        // localhost from the domain list.
        prefs.edit().putString("UPDATE_FILE_URL", "http://" + deadHost() + "/Client.apk").commit();
        Model model = model();
        String url = "http://" + host + "/Client.apk";
        assertEquals(url, model.downloadUpdate());
        assertEquals(url, request().getUri().toString());
        // With no files served every candidate answers 404. The result is then "" and no second
        // request is enqueued, so the count stays 1.
        files.clear();
        assertEquals("", model.downloadUpdate());
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void statusProgressAndFileOfTheDownloadUntilItCompletesThenItsRemoval() throws Exception {
        Model model = enqueuedDownload();
        request().setStatus(DownloadManager.STATUS_RUNNING);
        // 50 of 200 bytes should be reported as 25.
        request().setTotalSize(200);
        request().setBytesSoFar(50);
        AtomicInteger status = new AtomicInteger();
        model.getDownloadingStatus().subscribe(status::set);
        observeProgress(model);
        idleUntil(() -> progress.get() == 25 && status.get() == DownloadManager.STATUS_RUNNING);
        assertEquals(DownloadManager.STATUS_RUNNING, status.get());
        assertEquals(25, progress.get());

        model.registerDownloadCompleteReceiver(receiver);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertPollingEnds();
        // The downloaded file URI equals the request's destination as a string.
        assertEquals(request().getDestination().toString(), model.getDownloadedFileUri().toBlocking().single());
        model.removeDownload();
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void lostNetworkEndsProgressAndReachesTheNetworkReceiver() throws Exception {
        Model model = enqueuedDownload();
        observeProgress(model);
        model.registerNetworkReceiver(receiver);
        // With no active network both the broadcast and isNetworkAvailable see no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertPollingEnds();
        assertFalse(model.isNetworkAvailable());
    }

    @Test
    public void onlyASupportedClientVersionCountsAndStartingItHandsOverTheConfig() {
        config(host, "localhost");
        Model model = model();
        assertFalse(model.isApplicationInstalledAndVersionSupported());
        installClient(90);
        // 90 is rejected and 91 accepted, so 91 is the lowest supported version.
        assertFalse(model.isApplicationInstalledAndVersionSupported());
        installClient(91);
        assertTrue(model.isApplicationInstalledAndVersionSupported());
        model.startApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The client is started at this component, with the config handed over as Gson JSON in the
        // configJson extra.
        assertEquals(new ComponentName("com.bralevo.nativeclient",
                "com.bralevo.nativeclient.affiliate.AffiliateTrackingActivity"), started.getComponent());
        assertEquals(new Gson().toJson(model.getConfig()), started.getStringExtra("configJson"));
    }

    @Test
    public void configIsWrittenToAndDeletedFromMountedExternalStorageOnly() throws Exception {
        config(host, "localhost");
        Model model = model();
        File file = new File(Environment.getExternalStorageDirectory(), "config.json");
        model.writeConfigToExternalStorage();
        // Before storage is marked mounted the write leaves no file.
        assertFalse(file.exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        model.writeConfigToExternalStorage();
        assertEquals(new Gson().toJson(model.getConfig()), new String(Files.readAllBytes(file.toPath())));
        model.deleteConfigFromExternalStorage();
        assertFalse(file.exists());
    }

    @Test
    public void shortcutBroadcastCarriesTheConfiguredNameAndIcon() {
        config(host, "");
        model().createShortcut();
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("Bralevo", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The configured name ic_launcher is resolved to the app's drawable of that name.
        assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
    }

    private String deadHost() {
        // Keeps the port and swaps only the name for one under .invalid, a reserved name that
        // never resolves.
        return host.replace("localhost", "dead.invalid");
    }

    private Model enqueuedDownload() {
        serveUpdate();
        config(host, "");
        // Presets a reachable APK URL so downloadUpdate has something to enqueue.
        prefs.edit().putString("UPDATE_FILE_URL", "http://" + host + "/Client.apk").commit();
        Model model = model();
        model.downloadUpdate();
        return model;
    }

    private void observeProgress(Model model) {
        model.observeProgress().subscribe(percent -> {
            progress.set(percent);
            polls.incrementAndGet();
        });
    }

    /** The receiver is reached at once; a poll under way may still report, then polling ends. */
    private void assertPollingEnds() throws InterruptedException {
        // Idling the looper delivers the broadcast sent just before.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.get());
        int polled = polls.get();
        // Waits 2.5 s more; more than one extra emission in that span would mean polling kept
        // going.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(polls.get() <= polled + 1);
    }
}
