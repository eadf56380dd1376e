/*
 * Small rules for trip-related requests and stop counts.
 */
package com.syrania.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class TripRuntimePolicy {
    /**
     * A prefix match, so sub-paths such as "/api/live-trip/7" also count.
     */
    static boolean isTripRequest(String path) {
        return path.startsWith("/api/live-trip") || path.startsWith("/api/driver/readiness");
    }

    /**
     * Uses "stopIds" first, then "stopNames", then the rider count raised to at least 0; a null
     * trip goes straight to the rider count.
     */
    static int passengerStopCount(JSONObject trip, int manifestRiders) {
        JSONArray stopIds = trip == null ? null : trip.optJSONArray("stopIds");
        if (stopIds != null) return stopIds.length();
        JSONArray stopNames = trip == null ? null : trip.optJSONArray("stopNames");
        if (stopNames != null) return stopNames.length();
        return Math.max(0, manifestRiders);
    }
}
