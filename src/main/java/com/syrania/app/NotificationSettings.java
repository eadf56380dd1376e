/*
 * Builds the notification settings dialog from a fixed table of preference keys and labels, one
 * Switch per row, each starting from its stored value. Nothing is written until Save, which stores
 * every switch in one apply, then may request the notification permission, then runs the caller's
 * callback. Cancel writes nothing and skips the callback.
 */
package com.syrania.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * The notification settings dialog of both homes: one switch per preference that
 * SyraniaMessagingService and SyraniaSound read, all on until turned off.
 */
final class NotificationSettings {
    /**
     * ParentHome reads push_enabled from this same file to show whether notifications are on.
     */
    static final String PREFERENCES = "syrania_parent_preferences";
    /**
     * Each row is {preference key, label}; Save treats switches[0] as the push switch, so
     * push_enabled must stay first.
     */
    private static final String[][] SWITCHES = {{"push_enabled", "Push notifications"}, {"sounds_enabled", "Sounds"},
            {"trip_updates_enabled", "Trip updates"}, {"arrival_alerts_enabled", "Arrival alerts"},
            {"buzz_alerts_enabled", "Buzz alerts"}, {"lock_screen_alerts_enabled", "Show on lock screen"}};
    private static final int REQUEST_NOTIFICATIONS = 42;

    private NotificationSettings() {}

    /** Save writes every switch, asks for POST_NOTIFICATIONS when push is on without it, then runs changed. */
    static void show(MainActivity activity, Runnable changed) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = SyraniaViews.dp(activity, 20);
        list.setPadding(pad, SyraniaViews.dp(activity, 8), pad, 0);
        // Kept parallel to SWITCHES by index so Save can pair each toggle with its key.
        Switch[] switches = new Switch[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            Switch toggle = new Switch(activity);
            toggle.setText(SWITCHES[i][1]);
            toggle.setTextSize(16);
            toggle.setTextColor(SyraniaViews.NAVY);
            // A missing key reads as true, so every switch starts on until saved off.
            toggle.setChecked(prefs.getBoolean(SWITCHES[i][0], true));
            toggle.setMinHeight(SyraniaViews.dp(activity, 48));
            list.addView(toggle);
            switches[i] = toggle;
        }
        new AlertDialog.Builder(activity).setTitle("Notification settings").setView(list).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (int i = 0; i < SWITCHES.length; i++) editor.putBoolean(SWITCHES[i][0], switches[i].isChecked());
                    editor.apply();
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so
                    // older versions skip the request.
                    if (switches[0].isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
                    }
                    // Runs after apply(), whose in-memory update is immediate, so a callback
                    // reading the preferences sees the new values.
                    changed.run();
                }).show();
    }
}
