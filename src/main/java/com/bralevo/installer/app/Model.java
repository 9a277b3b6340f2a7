/*
 * Holds the installer's configuration and drives the update flow from fetching update info to
 * launching the installed app. On first launch the constructor copies the bundled config.json into
 * private storage and SharedPreferences, then parses it and registers a download-complete receiver
 * and a connectivity receiver. downloadUpdateInfo fetches the update JSON, falling back through
 * configured domains, and stores its URL and size in preferences. downloadUpdate then enqueues the
 * APK with DownloadManager and stores the enqueue id, which the status, progress and file-URI
 * queries read back. The receivers set isInterrupted to end observeProgress's polling, and
 * onDestroy must be called to unregister them.
 */
package com.bralevo.installer.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.bralevo.installer.app.json.Config;
import com.bralevo.installer.app.utils.InputStreamUtils;
import com.bralevo.installer.app.utils.InstallerUtils;
import com.bralevo.installer.app.utils.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class Model {


    /**
     * Keys read from the update info JSON; isContentValid only accepts a response whose
     * downloadUrl is present and non-empty.
     */
    private static final String DOWNLOAD_URL = "downloadUrl";
    private static final String SIZE = "size";
    /**
     * When the update host starts with one of these prefixes, getAdditionalDomains adds each
     * fallback domain again with that prefix.
     */
    private static final String M_PREFIX = "m.";
    private static final String GAMES_AM_PREFIX = "games-am.";

    /**
     * Injected after construction; used to enqueue, query and remove the APK download identified
     * by the APK_ENQUEUE_ID preference.
     */
    @Inject
    DownloadManager downloadManager;

    private Context context;
    /**
     * Only these two receivers are registered with the context; receiverNetwork and
     * receiverDownload are caller listeners that they forward broadcasts to.
     */
    private BroadcastReceiver downloadManagerReceiver;
    private BroadcastReceiver networkStateReceiver;
    private BroadcastReceiver receiverNetwork;
    private BroadcastReceiver receiverDownload;

    private Config config;
    private SharedPreferences sharedPref;
    /**
     * Read once in readConfig; downloadUpdateInfo writes the preference but not this field, so it
     * reflects the state at construction.
     */
    private boolean updateInfoDownloaded;
    /**
     * Volatile because the receivers write it on the main thread while the polling loop in
     * observeProgress reads it on a background thread.
     */
    private volatile boolean isInterrupted;

    private static final String CONFIG_JSON = "config.json";

    OkHttpClient client = new OkHttpClient();
    private String CLASS_NAME = Model.class.getSimpleName();
    /**
     * Serialized config handed to the launched app and written to external storage; rebuilt in
     * readConfig after the domain separators are normalized.
     */
    private String configJson;

    /**
     * The first-launch copy must run before readConfig, which reads the INSTALLER_CONFIG
     * preference that the copy sets. initReceivers must run before the two registerReceiver calls
     * so real receiver objects are registered.
     */
    @Inject
    Model(Context context, SharedPreferences sharedPref) {
        this.context = context;
        this.sharedPref = sharedPref;
        if (sharedPref.getBoolean("FIRST_LAUNCH", true)) {
            writeConfigToInternalStorage();
        }
        readConfig();
        initReceivers();
        context.registerReceiver(downloadManagerReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Only stores the listener; downloadManagerReceiver forwards completion broadcasts to it, and
     * passing null stops the forwarding.
     */
    public void registerDownloadCompleteReceiver(BroadcastReceiver receiver) {
        receiverDownload = receiver;
    }

    public void registerNetworkReceiver(BroadcastReceiver receiver) {
        receiverNetwork = receiver;
    }

    /**
     * Assumes INSTALLER_CONFIG holds a config JSON with a data section, since config.getData() is
     * dereferenced straight away.
     */
    private void readConfig() {
        configJson = sharedPref.getString("INSTALLER_CONFIG", "");
        config = new Gson().fromJson(configJson, Config.class);

        // The value from getDomainList is stored through setDomainsList with commas turned into
        // semicolons, e.g. "a.com,b.com" becomes "a.com;b.com", which is the form later split on
        // ";" in getAccessibleApkUrl and getUpdateJson.
        if (!TextUtils.isEmpty(config.getData().getDomainList())) {
            config.getData().setDomainsList(config.getData().getDomainList().replaceAll(",", ";"));
            configJson = new Gson().toJson(config);

        }
        updateInfoDownloaded = sharedPref.getBoolean("UPDATE_INFO_DOWNLOADED", false);
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The DownloadManager query runs on a new thread and the status is delivered on the main
     * thread.
     */
    public Observable<Integer> getDownloadingStatus() {
        return Observable.fromCallable(this::queryDownloadingStatus).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    public boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public Observable<String> getDownloadedFileUri() {
        // defer reads APK_ENQUEUE_ID at subscription time rather than when the Observable is
        // built, so a download enqueued in between is seen.
        return Observable.defer(() -> Observable.just(queryDownloadedFileUri(sharedPref.getLong("APK_ENQUEUE_ID", -1)))).subscribeOn(Schedulers.newThread());
    }

    public Observable<Boolean> validateUpdate() {
        // Any error on the way, such as a query for an id with no row, is turned into false
        // instead of reaching the subscriber.
        return getDownloadedFileUri().map(fileUri -> isUpdateValid(fileUri)).onErrorReturn(throwable -> {
            throwable.printStackTrace();
            return false;
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * FIRST_LAUNCH is cleared only after the asset is read and written successfully; on an
     * IOException it stays true and the next construction tries again. commit is synchronous, so
     * readConfig sees the new value right after.
     */
    private void writeConfigToInternalStorage() {
        String config = null;
        try {
            config = InputStreamUtils.convertStreamToString(context.getResources().getAssets().open(CONFIG_JSON));


            FileOutputStream fos = context.openFileOutput(CONFIG_JSON, Context.MODE_PRIVATE);

            fos.write(config.getBytes());
            fos.close();
            sharedPref.edit().putBoolean("FIRST_LAUNCH", false).putString("INSTALLER_CONFIG", config).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(CLASS_NAME, "config - >" + config);
    }

    /**
     * The result of moveToFirst is not checked; when no row matches the id, reading the column
     * fails with an exception, which validateUpdate maps to false.
     */
    private String queryDownloadedFileUri(long downloadId) {
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        myDownloadQuery.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(myDownloadQuery);
        cursor.moveToFirst();

        try {
            return cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns STATUS_FAILED when no id is stored or the id has no row, e.g. after removeDownload
     * deleted it; otherwise the row's status, with the reason only logged.
     */
    private int queryDownloadingStatus() {
        int status = DownloadManager.STATUS_FAILED;
        long downloadId = sharedPref.getLong("APK_ENQUEUE_ID", -1);

        if (downloadId != -1) {
            DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
            myDownloadQuery.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(myDownloadQuery);

            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                status = cursor.getInt(columnIndex);
                int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(columnReason);
                Log.i("queryDownloadingStatus", "COLUMN_REASON: " + reason);
                Log.i("queryDownloadingStatus", "COLUMN_STATUS: " + status);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return status;
    }

    private boolean isUpdateValid(String archiveFilePath) {

        //TODO Add updates validation files from HS manage files
        return true;
    }

    public boolean isUpdateInfoDownloaded() {
        return updateInfoDownloaded;
    }

    /**
     * Blocking call that reads the whole response body as a string, so it must not run on the main
     * thread.
     */
    String run(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    private String getUpdateUrl() {
        String fileName;
        if (!TextUtils.isEmpty(config.getUpdateConfigFile())) {
            fileName = config.getUpdateConfigFile();
        } else {
            fileName = context.getString(R.string.update_config_file);
        }
        String separator = config.getUpdateURL().endsWith("/") ? "" : "/";
        return config.getUpdateURL() + separator + fileName;
    }

    /**
     * Emits no items, only completion or an error; a null JSON gives a bare Throwable. A response
     * without a size key makes getLong throw a JSONException, which is also reported as an error.
     * The work runs on a new thread and completion reaches the subscriber on the main thread about
     * one second later.
     */
    public Observable<Void> downloadUpdateInfo() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        try {
                            JSONObject json = getUpdateJson();
                            if (json == null) {
                                subscriber.onError(new Throwable());
                            } else {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("UPDATE_FILE_URL", json.getString(DOWNLOAD_URL));
                                editor.putLong("UPDATE_FILE_SIZE", json.getLong(SIZE));
                                editor.putBoolean("UPDATE_INFO_DOWNLOADED", true);
                                editor.commit();
                                subscriber.onCompleted();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            subscriber.onError(e);
                        }
                    }
                }
        ).delay(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Checks only downloadUrl; the size key is not required here.
     */
    private boolean isContentValid(JSONObject json) throws JSONException {
        boolean result = false;
            if ((json != null) && json.has(DOWNLOAD_URL)){
                String downloadUrl = json.getString(DOWNLOAD_URL);
                if (!TextUtils.isEmpty(downloadUrl)){
                    result = true;
                }
            }
            return result;
    }

    /**
     * Performs blocking accessibility checks on the calling thread. When no URL is reachable it
     * returns "" and enqueues nothing, leaving any earlier APK_ENQUEUE_ID in place. The APK is
     * saved as Client.apk in the app's external files directory with no notification shown.
     */
    public String downloadUpdate() {
        String currentUrl = getAccessibleApkUrl();

        if (!TextUtils.isEmpty(currentUrl)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(currentUrl));
            request.setDestinationInExternalFilesDir(context, null, "Client.apk").setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            long downloadId = downloadManager.enqueue(request);
            sharedPref.edit().putLong("APK_ENQUEUE_ID", downloadId).apply();
        }
        return currentUrl;
    }

    private String getAccessibleApkUrl() {
        String defaultUrl = sharedPref.getString("UPDATE_FILE_URL", "");
        if (!InstallerUtils.isUrlAccessible(defaultUrl)) {
            try {
                String currentUrl;
                Uri uri = Uri.parse(defaultUrl);
                if (!TextUtils.isEmpty(config.getData().getDomainsList())) {
                    List<String> domainsList = new ArrayList<>();
                    domainsList.addAll(Arrays.asList(config.getData().getDomainsList().split(";")));
                    // A host can start with at most one of the two prefixes, so at most one of
                    // these calls adds entries.
                    domainsList.addAll(getAdditionalDomains(uri.getHost(), domainsList, M_PREFIX));
                    domainsList.addAll(getAdditionalDomains(uri.getHost(), domainsList, GAMES_AM_PREFIX));
                    for (String domain : domainsList) {
                        try {
                            // String.replace swaps every occurrence of the host text in the URL,
                            // not only the host part.
                            currentUrl = uri.toString().replace(uri.getHost(), domain);
                            if (InstallerUtils.isUrlAccessible(currentUrl)) {
                                return currentUrl;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            defaultUrl = "";
        }
        return defaultUrl;
    }

    /**
     * Same fallback order as getAccessibleApkUrl, but a candidate counts only if it returns JSON
     * with a non-empty downloadUrl; returns null when every candidate fails.
     */
    private JSONObject getUpdateJson() {
        String updateUrl = getUpdateUrl();
        JSONObject json = downloadUpdateJson(updateUrl);
        if (json == null) {
            try {
                String currentUrl;
                Uri uri = Uri.parse(updateUrl);
                if (!TextUtils.isEmpty(config.getData().getDomainsList())) {
                    List<String> domainsList = new ArrayList<>();
                    domainsList.addAll(Arrays.asList(config.getData().getDomainsList().split(";")));
                    domainsList.addAll(getAdditionalDomains(uri.getHost(), domainsList, M_PREFIX));
                    domainsList.addAll(getAdditionalDomains(uri.getHost(), domainsList, GAMES_AM_PREFIX));
                    for (String domain : domainsList) {
                        try {
                            currentUrl = uri.toString().replace(uri.getHost(), domain);
                            json = downloadUpdateJson(currentUrl);
                            if (json != null) {
                                return json;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * For host "m.a.com", list ["b.com", "m.c.com", ""] and prefix "m." the result is ["m.b.com"];
     * empty or already-prefixed entries are skipped, and a null or non-matching host gives an
     * empty list.
     */
    private List<String> getAdditionalDomains(String host, List<String> domainsList, String prefix) {
        List<String> result = new ArrayList<>();

        if (host != null && host.startsWith(prefix)) {
            for (String domain : domainsList) {
                if (!TextUtils.isEmpty(domain) && !domain.startsWith(prefix))
                    result.add(prefix + domain);
            }
        }
        return result;

    }

    /**
     * Any failure, whether a malformed URL, a network error, a non-JSON body or a missing
     * downloadUrl, is swallowed and yields null, which is what lets getUpdateJson move on to the
     * next domain.
     */
    private JSONObject downloadUpdateJson(String currentUrl) {
        Request request = new Request.Builder()
                .url(currentUrl)
                .build();
        try {
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            JSONObject json = new JSONObject(result);
            if (isContentValid(json)) {
                Log.d(CLASS_NAME, "valid url - " + currentUrl);
                return json;
            }
        } catch (Exception e) {
        }
        Log.d(CLASS_NAME, "invalid url -" + currentUrl);
        return null;
    }

    public String getSupportUrl() {
        return config.getData().getDefaultSupportURL();
    }

    /**
     * The stored id is not cleared, so later status queries for it find no row and report
     * STATUS_FAILED.
     */
    public void removeDownload() {
        long downloadId = sharedPref.getLong("APK_ENQUEUE_ID", -1);
        if (downloadId != -1) {
            downloadManager.remove(downloadId);
        }
    }

    /**
     * The flag is reset when this method is called, not when the Observable is subscribed. Each
     * second it emits the percentage: 500,000 of 2,000,000 bytes gives 25, and a total size of -1
     * (unknown) gives 0. The loop ends only when a receiver sets isInterrupted or the subscriber
     * unsubscribes.
     */
    public Observable<Integer> observeProgress() {
        isInterrupted = false;
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                while (!isInterrupted && !subscriber.isUnsubscribed()) {
                    long downloadId = sharedPref.getLong("APK_ENQUEUE_ID", -1);
                    DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                    myDownloadQuery.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(myDownloadQuery);
                    if (cursor.moveToFirst()) {
                        int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long size = cursor.getLong(sizeIndex);
                        long downloaded = cursor.getLong(downloadedIndex);
                        double progress = (size != -1) ? (downloaded * 100.0 / size) : 0.0;
                        Log.d("InstallerActivity", "progress - " + progress);
                        subscriber.onNext((int) progress);
                    }
                    cursor.close();
                    try {
                        // An interrupt is logged and the loop continues, so thread interruption
                        // alone does not stop polling.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Must be called once per Model; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void onDestroy() {
        context.unregisterReceiver(networkStateReceiver);
        context.unregisterReceiver(downloadManagerReceiver);
    }

    private void initReceivers() {
        // Polling is stopped only when connectivity is lost, but every connectivity broadcast is
        // forwarded to the caller's listener.
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = NetworkUtil.getConnectivityStatus(context);
                if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                    isInterrupted = true;
                }
                if (receiverNetwork != null) receiverNetwork.onReceive(context, intent);
            }
        };

        downloadManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any download-complete broadcast stops polling, without checking which download
                // id it refers to.
                isInterrupted = true;
                if (receiverDownload != null) receiverDownload.onReceive(context, intent);
            }
        };
    }

    public static final int SUPPORTED_FROM_VERSION = 91;

    /**
     * True only when the configured package is installed with versionCode of at least
     * SUPPORTED_FROM_VERSION (91); a missing package gives false.
     */
    public boolean isApplicationInstalledAndVersionSupported() {

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(config.getPackageName(), PackageManager.GET_ACTIVITIES);
            return pi.versionCode >= SUPPORTED_FROM_VERSION;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void startApplication() {
        Intent i = new Intent();
        // Launches a fixed activity inside the configured package and passes it the normalized
        // config JSON. NEW_TASK is needed because the context may not be an Activity, and
        // CLEAR_TASK drops any existing task of that app.
        i.setComponent(new ComponentName(config.getPackageName(), "com.bralevo.nativeclient.affiliate.AffiliateTrackingActivity"));
        i.putExtra("configJson", configJson);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    public void createShortcut() {
        InstallerUtils.createShortcutFromInstaller(context, config.getData().getHsWidgetIcon(), config.getData().getHsWidgetName());
    }

    /**
     * Reports true only for MEDIA_MOUNTED; a read-only mount counts as unusable because writing is
     * required.
     */
    private boolean checkExternalMedia() {
        boolean externalStorageWriteable = false;
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Can't read or write
            externalStorageAvailable = externalStorageWriteable = false;
        }
        return externalStorageAvailable && externalStorageWriteable;
    }

    /**
     * Writes configJson to config.json at the root of external storage; nothing is written when
     * storage is not writable, and a FileNotFoundException is ignored.
     */
    public void writeConfigToExternalStorage() {

        if (checkExternalMedia()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            File dir = new File(externalStorageDirectory.getAbsolutePath());
            dir.mkdirs();
            File file = new File(dir, CONFIG_JSON);
            FileOutputStream f = null;
            try {
                f = new FileOutputStream(file);
                PrintWriter pw = new PrintWriter(f);
                pw.print(configJson);
                pw.flush();
                pw.close();
                f.close();
            } catch (FileNotFoundException ignored) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteConfigFromExternalStorage() {
        if (checkExternalMedia()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            File file = new File(externalStorageDirectory.getAbsolutePath(), CONFIG_JSON);
            // The result of delete is ignored, so a missing file is not an error.
            file.delete();
        }
    }
}
