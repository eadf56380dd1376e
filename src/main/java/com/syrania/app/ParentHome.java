package com.syrania.app;

import android.content.Intent;

import org.json.JSONObject;

/** The parent side: home, live trip, section pages, subscription and invites. */
final class ParentHome {
    private final MainActivity activity;
    private ConnectionInviteFlow invites;

    ParentHome(MainActivity activity) { this.activity = activity; }

    void home() { activity.show(new ParentLoadingView(activity, false, null)); }
    void resume() {}
    void pause() {}
    void close() {}
    boolean back() { return false; }
    void tripUpdate(Intent intent) {}
    void attendanceChanged(JSONObject child) {}

    ConnectionInviteFlow invites() {
        if (invites == null) invites = new ConnectionInviteFlow(activity, activity.api, activity.account.optJSONArray("children"), false,
                activity::loadAccount, null, null, activity::loadAccount);
        return invites;
    }
}
