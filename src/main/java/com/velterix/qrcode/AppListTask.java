/*
 * Loads the label, icon and package name of every installed application not flagged as a system
 * app on a background thread, using the PackageManager passed to execute. It then hands the list
 * to the callback on the UI thread. A null callback drops the result.
 */
package com.velterix.qrcode;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class AppListTask extends AsyncTask<PackageManager, List<AppListTask.AppInfo>, List<AppListTask.AppInfo>> {

    /**
     * Null when none is given; onPostExecute then discards the list.
     */
    private AppListCallback listener = null;

    /**
     * Plain holder filled in doInBackground; its fields are package-private.
     */
    public class AppInfo {
        Drawable icon;
        String label;
        String packageName;
    }

    public interface AppListCallback {
        void onAppsLoaded(final List<AppListTask.AppInfo> appsInfo);
    }

    public AppListTask(final AppListCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
    }


    @Override
    public void onPreExecute() {
        //if you want, start progress dialog here
    }


    @Override
    public List<AppInfo> doInBackground(final PackageManager... params) {

        // Only the first argument is read. The flags also list packages with disabled components
        // and packages that were uninstalled but kept their data.
        List<ApplicationInfo> apps = params[0].getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
        List<AppInfo> appsInfo = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            // System apps
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }
            AppInfo info = new AppInfo();
            // Both loads go through the package manager once for each app, which is why the list
            // is built here rather than on the UI thread.
            info.label = app.loadLabel(params[0]).toString();
            info.icon = app.loadIcon(params[0]);
            info.packageName = app.packageName;
            appsInfo.add(info);
        }

        return appsInfo;
    }

    @Override
    public void onPostExecute(final List<AppInfo> result) {

        if (listener == null) {
            return;
        }

        listener.onAppsLoaded(result);
    }

}
