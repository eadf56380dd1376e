package com.syrania.app;

import org.json.JSONObject;

/** The parent's section pages (Trips, Children, More), SubscriptionFlow's host and the invites. */
final class ParentPages {
    private final MainActivity activity;
    private final ParentHome home;
    private ConnectionInviteFlow invites;

    ParentPages(MainActivity activity, ParentHome home) {
        this.activity = activity;
        this.home = home;
    }

    /** "Trips", "Children" or "More"; "Home" goes back to the parent home. */
    void open(String item) { if ("Home".equals(item)) home.home(); }
    void subscription() {}
    void connectSchool() {}
    void childDialog(JSONObject child) {}
    void addChild() {}
    void addGuardian() {}
    void attendanceChanged(JSONObject child) {}
    void resume() {}
    void pause() {}
    void close() {}
    boolean back() { return false; }

    ConnectionInviteFlow invites() {
        if (invites == null) invites = new ConnectionInviteFlow(activity, activity.api, activity.account.optJSONArray("children"), false,
                activity::loadAccount, this::addChild, () -> {}, activity::loadAccount);
        return invites;
    }
}
