/*
 * Reports connectivity from ConnectivityManager's active network: its type constant when
 * connected, otherwise a sentinel, plus a boolean built on that.
 */
package com.bralevo.installer.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * -1 lies outside the ConnectivityManager.TYPE_* values (TYPE_MOBILE is 0), so it cannot be
     * mistaken for a real type.
     */
    public static final int TYPE_NOT_CONNECTED = -1;

    /** The active network's type (ConnectivityManager.TYPE_*), or TYPE_NOT_CONNECTED. */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as not connected.
        return info != null && info.isConnected() ? info.getType() : TYPE_NOT_CONNECTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }
}
