/*
 * Chooses the home-screen ride headline from summary's nextRideAt. It compares calendar days
 * shifted by a fixed 8-hour offset, and reads the ride's hour in Asia/Manila. A ride within 30
 * minutes of now on the same day shows the waiting message. Same-day and next-day rides are worded
 * by whether they start before noon. Past, missing or later rides get the generic title.
 */
package com.syrania.app;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

final class ParentHomeSchedule {
    static String title(JSONObject summary, long now) {
        long next = summary == null ? 0L : summary.optLong("nextRideAt", 0L);
        if (next <= 0L) return "Your next school ride";
        Calendar ride = Calendar.getInstance(TimeZone.getTimeZone("Asia/Manila"));
        ride.setTimeInMillis(next);
        int dayOffset = (int) ((dayStart(next) - dayStart(now)) / 86_400_000L);
        if (dayOffset == 0 && Math.abs(next - now) <= 1_800_000L) return "Waiting for the driver to start";
        if (dayOffset == 0 && next > now) return ride.get(Calendar.HOUR_OF_DAY) < 12 ? "Next school ride is this morning" : "Next school ride is today";
        if (dayOffset == 1) return ride.get(Calendar.HOUR_OF_DAY) < 12 ? "Next school ride is tomorrow morning" : "Next school ride is tomorrow";
        return "Your next school ride";
    }

    /**
     * Adds 8 hours, floors to a whole day, then subtracts 8 hours to get local midnight; floorDiv
     * keeps negative instants on the right day.
     */
    private static long dayStart(long millis) {
        long shifted = millis + 28_800_000L;
        return Math.floorDiv(shifted, 86_400_000L) * 86_400_000L - 28_800_000L;
    }
}
