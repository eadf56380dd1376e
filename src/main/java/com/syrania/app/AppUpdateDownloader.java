/*
 * Queues an update APK through the system download manager after checking that the source URL
 * matches a fixed HTTPS host and path. It also avoids queueing the same version twice. The last
 * download id and its version code are kept in private shared preferences. start reads them to
 * report an existing download as still running or finished; otherwise it removes that download and
 * enqueues a new one.
 */
package com.syrania.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

final class AppUpdateDownloader {
    enum Result { STARTED, IN_PROGRESS, DOWNLOADED }

    /**
     * Throws IllegalArgumentException for any URL that fails the checks. A port of -1 means none
     * was written, so both the default port and an explicit 443 pass.
     */
    static Uri downloadUri(String source, int updateVersionCode) {
        Uri uri = Uri.parse(source);
        // Only accept HTTPS downloads from the update host at a known path.
        boolean trusted = "https".equals(uri.getScheme())
                && "updates.example".equals(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("/api/app-update/download".equals(uri.getPath())
                || "/Syrania-Android.apk".equals(uri.getPath()));
        if (!trusted) {
            throw new IllegalArgumentException("Untrusted update URL");
        }
        // Any existing query is dropped, so a source ending in ?build=x with code 161 becomes
        // ...?version=161.
        return uri.buildUpon()
                .clearQuery()
                .appendQueryParameter("version", String.valueOf(updateVersionCode))
                .build();
    }

    /**
     * Synchronized on the class so two callers in this process cannot both read the old id and
     * each enqueue a download.
     */
    static synchronized Result start(Context context, String source, int updateVersionCode) {
        Uri updateUri = downloadUri(source, updateVersionCode);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("Downloads unavailable");
        }

        SharedPreferences preferences = context.getSharedPreferences("syrania_updates", Context.MODE_PRIVATE);
        long existingDownload = preferences.getLong("download_id", -1L);
        // Reuse is considered only when an id was saved and it belongs to this same version code.
        if (existingDownload != -1L
                && preferences.getInt("download_version", -1) == updateVersionCode) {
            try (Cursor cursor = manager.query(
                    new DownloadManager.Query().setFilterById(existingDownload))) {
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_PENDING
                            || status == DownloadManager.STATUS_RUNNING
                            || status == DownloadManager.STATUS_PAUSED) {
                        return Result.IN_PROGRESS;
                    }
                    // A successful status is not enough on its own: if the file URI can no longer
                    // be resolved, it falls through and downloads again.
                    if (status == DownloadManager.STATUS_SUCCESSFUL
                            && manager.getUriForDownloadedFile(existingDownload) != null) {
                        return Result.DOWNLOADED;
                    }
                }
            }
        }
        // Reached for another version, failed, missing or unresolvable downloads, and after an
        // unknown status.
        if (existingDownload != -1L) manager.remove(existingDownload);

        // The millisecond timestamp gives each file a distinct name, so a repeat download never
        // collides with an earlier file of the same version.
        String fileName = "Syrania-update-" + updateVersionCode + "-" + System.currentTimeMillis() + ".apk";
        DownloadManager.Request request = new DownloadManager.Request(updateUri)
                .setTitle("Syrania update")
                .setDescription("Tap the completed download to install the latest Syrania.")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Android 10 and later write to the shared Downloads folder; older releases use the app's
        // own external files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        }
        long downloadId = manager.enqueue(request);
        // Written only after enqueue succeeds, so the saved id always names the newest request;
        // apply stores it asynchronously.
        preferences.edit().putLong("download_id", downloadId)
                .putInt("download_version", updateVersionCode)
                .apply();
        return Result.STARTED;
    }
}
