package com.syrania.app;

/** The driver side: dashboard, today's route, the live run and GPS tracking. */
final class DriverHome {
    private final MainActivity activity;

    DriverHome(MainActivity activity) { this.activity = activity; }

    void dashboard() { activity.show(new ApprovedDriverDashboardView(activity, false, action -> {})); }
    void close() {}
    boolean back() { return false; }
}
