/*
 * Dagger module binding the application Context, its default SharedPreferences and the system
 * DownloadManager. It keeps getApplicationContext() of whatever it is given, so passing an
 * Activity does not tie these bindings to that Activity.
 */
package com.bralevo.installer.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dagger.Module;
import dagger.Provides;

@Module
public class AppModule {

    private final Context context;

    public AppModule(Context context) {
        this.context = context.getApplicationContext();
    }

    @Provides
    Context context() {
        return context;
    }

    @Provides
    SharedPreferences sharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Provides
    DownloadManager downloadManager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
