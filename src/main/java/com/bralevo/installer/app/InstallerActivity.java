/*
 * Drives the install screen. On creation it hands off to an already installed, supported client
 * and finishes, or shows that there is no network, or fetches update info, enqueues the APK
 * download and shows its progress. Two receivers registered through Model steer the rest of the
 * flow. One re-runs install() when connectivity returns after a no-network state. The other reacts
 * to download completion by re-checking status, validating the file and launching the package
 * installer. Teardown goes through model.onDestroy, which the tests expect to unregister both
 * receivers.
 */
package com.bralevo.installer.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InstallerActivity extends Activity {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private Model model;
    private TextView status;
    private ProgressBar progress;
    /**
     * Set whenever the no-network text is shown and cleared at the start of install(). The
     * connectivity receiver therefore restarts the flow only on the first broadcast that reports a
     * network, not on every later one.
     */
    private boolean waitingForNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);
        model = DaggerAppComponent.builder().appModule(new AppModule(this)).build().model();
        findViewById(R.id.support).setOnClickListener(
                view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getSupportUrl()))));
        // A broadcast without a network shows the message and arms the flag. With a network it
        // resumes only if the flag is armed, so a running download is not started over.
        model.registerNetworkReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!model.isNetworkAvailable()) {
                    waitingForNetwork = true;
                    status.setText(R.string.no_network);
                } else if (waitingForNetwork) {
                    install();
                }
            }
        });
        model.registerDownloadCompleteReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDownloadComplete();
            }
        });
        install();
    }

    /**
     * Checks in a fixed order: installed supported client first, then network, then the state of
     * any existing download. Only after these does it fetch update info or enqueue.
     */
    private void install() {
        waitingForNetwork = false;
        if (model.isApplicationInstalledAndVersionSupported()) {
            model.startApplication();
            model.deleteConfigFromExternalStorage();
            finish();
        } else if (!model.isNetworkAvailable()) {
            waitingForNetwork = true;
            status.setText(R.string.no_network);
        } else {
            // Running, pending or paused means a download already exists, so only its progress is
            // shown and nothing new is enqueued. Successful goes straight to completion handling.
            // Any other value, for example STATUS_FAILED, falls through to checking for an update
            // and downloading it.
            model.getDownloadingStatus().subscribe(downloadStatus -> {
                switch (downloadStatus) {
                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_PAUSED:
                        showProgress();
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        onDownloadComplete();
                        break;
                    default:
                        status.setText(R.string.checking);
                        if (model.isUpdateInfoDownloaded()) {
                            downloadUpdate();
                        } else {
                            // Only the completion callback continues to downloadUpdate. An error
                            // shows update_error and stops there, and emitted items are ignored.
                            model.downloadUpdateInfo().subscribe(
                                    nothing -> { }, error -> status.setText(R.string.update_error), this::downloadUpdate);
                        }
                }
            });
        }
    }

    private void downloadUpdate() {
        // Model.downloadUpdate runs on an io thread and its result is observed on the main thread,
        // where views may be touched. An empty or null URL means nothing could be enqueued.
        Observable.fromCallable(model::downloadUpdate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(url -> {
                    if (TextUtils.isEmpty(url)) {
                        status.setText(R.string.update_error);
                    } else {
                        showProgress();
                    }
                });
    }

    private void showProgress() {
        status.setText(R.string.downloading);
        // Each emitted value is set on the bar as is. The tests expect percentages, for example 1
        // of 4 bytes shows 25.
        model.observeProgress().subscribe(progress::setProgress);
    }

    /**
     * Status is read again rather than trusting the broadcast, because ACTION_DOWNLOAD_COMPLETE
     * also arrives for failed downloads. Only a successful download whose file validates goes on
     * to install; every other outcome is reported as a failure.
     */
    private void onDownloadComplete() {
        model.getDownloadingStatus().subscribe(downloadStatus -> {
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                model.validateUpdate().subscribe(valid -> {
                    if (valid) {
                        startInstall();
                    } else {
                        onDownloadFailed();
                    }
                });
            } else {
                onDownloadFailed();
            }
        });
    }

    /**
     * The config file and the shortcut come before the installer is opened. The activity test
     * finds both by the time the install intent is recorded.
     */
    private void startInstall() {
        model.writeConfigToExternalStorage();
        model.createShortcut();
        model.getDownloadedFileUri().observeOn(AndroidSchedulers.mainThread()).subscribe(fileUri -> startActivity(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(fileUri), APK_MIME_TYPE)));
    }

    private void onDownloadFailed() {
        // Removal leaves no request behind (the failure test expects zero requests) before the
        // error text is shown.
        model.removeDownload();
        status.setText(R.string.download_error);
    }

    @Override
    protected void onDestroy() {
        model.onDestroy();
        super.onDestroy();
    }
}
