package com.syrania.app;

import android.content.Intent;

import org.json.JSONObject;

/** The parent home: plan check, then the screen for the ride's state, polling while live. */
final class ParentHome {
    private final MainActivity activity;
    final ParentPages pages;

    ParentHome(MainActivity activity) {
        this.activity = activity;
        pages = new ParentPages(activity, this);
    }

    void home() { activity.show(new ParentLoadingView(activity, false, null)); }
    void resume() { pages.resume(); }
    void pause() { pages.pause(); }
    void close() { pages.close(); }
    boolean back() { return pages.back(); }
    void tripUpdate(Intent intent) {}
    void attendanceChanged(JSONObject child) { pages.attendanceChanged(child); }
    ConnectionInviteFlow invites() { return pages.invites(); }
}
