/*
 * Shared setup for the Robolectric tests. Before each test it starts a JDK HttpServer on a free
 * loopback port that answers GET and HEAD for the paths in files. Helpers write the installer
 * config into default prefs, serve an update manifest and APK, fake an installed client, find the
 * shadow of the enqueued download, build a Model and pump the main looper.
 */
package com.bralevo.installer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** A real HTTP server on 127.0.0.1 serving {@link #files}, and the config in prefs. */
@RunWith(RobolectricTestRunner.class)
public abstract class InstallerFixture {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
    final Map<String, String> files = new HashMap<>();
    HttpServer server;
    String host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, so a query string is ignored, and unknown paths get 404.
            String body = files.get(exchange.getRequestURI().getPath());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 means no body follows, used for HEAD and for 404. Otherwise the body
            // length is announced up front.
            exchange.sendResponseHeaders(body == null ? 404 : 200, head || body == null ? -1 : body.length());
            if (!head && body != null) {
                exchange.getResponseBody().write(body.getBytes());
            }
            exchange.close();
        });
        server.start();
        // The name localhost is used although the server binds 127.0.0.1. ModelTest relies on that
        // word to build an unreachable variant of host.
        host = "localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void config(String updateHost, String domainList) {
        // Clearing FIRST_LAUNCH makes Model read this JSON rather than copying the bundled config,
        // as ModelTest's first test shows. The JSON uses the lenient form (unquoted names, single
        // quotes) Gson accepts. The support URL always uses host, while the update URL uses
        // updateHost, so the two can differ.
        prefs.edit().putBoolean("FIRST_LAUNCH", false).putString("INSTALLER_CONFIG",
                "{packageName:'com.bralevo.nativeclient',updateURL:'http://" + updateHost + "/',data:{domainList:'"
                        + domainList + "',defaultSupportURL:'http://" + host + "/support',hsWidgetIcon:'ic_launcher',"
                        + "hsWidgetName:'Bralevo'}}").commit();
    }

    void serveUpdate() {
        // Size 3 matches the three-character body served for the APK.
        files.put("/update.json", "{downloadUrl:'http://" + host + "/Client.apk',size:3}");
        files.put("/Client.apk", "apk");
    }

    void installClient(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.bralevo.nativeclient";
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    ShadowDownloadManager.ShadowRequest request() {
        // APK_ENQUEUE_ID is where the enqueued download's id is read back from, with -1 when
        // nothing was stored.
        return shadowOf(downloads.getRequest(prefs.getLong("APK_ENQUEUE_ID", -1)));
    }

    Model model() {
        // A fresh component each call, so each Model re-reads prefs; ModelTest's first test relies
        // on this.
        return DaggerAppComponent.builder().appModule(new AppModule(app)).build().model();
    }

    /** Runs the main looper until done, while background threads work. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, and it returns quietly on timeout, so
        // callers assert afterwards. Sleeping before each idle gives background threads time to
        // post results to the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
