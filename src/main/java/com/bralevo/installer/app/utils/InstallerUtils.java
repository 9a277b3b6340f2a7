package com.bralevo.installer.app.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InstallerUtils {

    /**
     * One shared client for all checks, so connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** True when the URL answers with success; false for any failure. */
    public static boolean isUrlAccessible(String url) {
        // HEAD fetches only the status, not the body; the response is closed on every path.
        try (Response response = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks the launcher for a shortcut that opens this app, with the named drawable or the app's icon. */
    public static void createShortcutFromInstaller(Context context, String icon, String name) {
        String packageName = context.getPackageName();
        // getIdentifier gives 0 for an unknown name; 0 also stands for no name and selects the app
        // icon below.
        int iconId = TextUtils.isEmpty(icon) ? 0 : context.getResources().getIdentifier(icon, "drawable", packageName);
        // Legacy launcher broadcast; a launcher that does not handle it creates no shortcut and
        // reports nothing.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, context.getPackageManager().getLaunchIntentForPackage(packageName));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconId != 0 ? iconId : context.getApplicationInfo().icon));
        context.sendBroadcast(shortcut);
    }
}
