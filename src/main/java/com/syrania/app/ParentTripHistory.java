/*
 * Turns a flat list of tracking events into one trip record per child per run, and then filters
 * those records for display. build matches each event to exactly one child and drops unrelated or
 * undated events. It groups the rest by child id plus a run id with the child suffix removed,
 * keeping the earliest time for each milestone and the latest time overall. matches applies a
 * child, direction and date filter to one record built this way.
 */
package com.syrania.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ParentTripHistory {
  /**
   * Records with equal latestAt keep first-seen order, because the map preserves insertion order
   * and List.sort is stable.
   */
  static JSONArray build(JSONArray events, JSONArray children) {
    LinkedHashMap<String, JSONObject> trips = new LinkedHashMap<>();
    // Null input on either side yields an empty array rather than an error.
    if (events == null || children == null) return new JSONArray();
    // Each event runs inside its own try, so an exception skips only that event.
    for (int index = 0; index < events.length(); index += 1) try {
      JSONObject event = events.optJSONObject(index);
      if (event == null) continue;
      JSONObject data = event.optJSONObject("payload");
      if (data == null) data = new JSONObject();
      String type = event.optString("type");
      // childId falls back to payload studentId, and the name prefers the event's studentRef over
      // payload childName.
      String childId = data.optString("childId", data.optString("studentId", ""));
      String childName = event.optString("studentRef", data.optString("childName", ""));
      JSONObject child = null;
      int matches = 0;
      for (int item = 0; item < children.length(); item += 1) {
        JSONObject candidate = children.optJSONObject(item);
        // When an id is present it is matched exactly, and only without an id is the name compared
        // ignoring case.
        if (candidate != null && (!childId.isEmpty() ? childId.equals(candidate.optString("id")) : childName.equalsIgnoreCase(candidate.optString("fullName")))) {
          matches += 1;
          child = candidate;
        }
      }
      // Events matching zero children or several children are dropped, so duplicate names never
      // merge two children's trips.
      if (matches != 1 || child == null) continue;
      // School arrival marks a home-to-school leg and home arrival a school-to-home leg, and both
      // also count as completion below.
      boolean pickup = type.equals("school_arrival_confirmed") || type.equals("school_arrived");
      boolean dropoff = type.equals("home_arrival_confirmed");
      if (!pickup && !dropoff && !type.equals("driver_arrived") && !type.equals("student_picked_up") && !type.equals("student_dropped_off") && !type.equals("trip_started") && !type.equals("trip_completed")) continue;
      long at = event.optLong("createdAt", 0);
      if (at <= 0) continue;
      String finalChildId = child.optString("id");
      String runId = event.optString("tripId", "");
      // Per-child trip ids carry a ":<child>" suffix; strip it to group by run
      String suffix = ":" + finalChildId;
      if (runId.endsWith(suffix)) runId = runId.substring(0, runId.length() - suffix.length());
      else if (!childName.isEmpty() && runId.endsWith(":" + childName)) runId = runId.substring(0, runId.length() - childName.length() - 1);
      // With no tripId, the event id (or its timestamp) becomes the run, so such events form
      // single-event trips.
      if (runId.isEmpty()) runId = "event:" + event.optString("id", String.valueOf(at));
      // For example, tripId "run7:c1" for child c1 gives runId "run7" and key "c1|run7".
      String key = finalChildId + "|" + runId;
      JSONObject trip = trips.get(key);
      if (trip == null) {
        trip = new JSONObject().put("id", key).put("runId", runId).put("childId", finalChildId).put("childName", child.optString("fullName")).put("direction", "").put("startedAt", at).put("latestAt", at);
        trips.put(key, trip);
      }
      String direction = data.optString("direction", "");
      // Arrival events override any direction given in the payload.
      if (dropoff) direction = "school_to_home";
      else if (pickup) direction = "home_to_school";
      if (!direction.isEmpty()) trip.put("direction", direction);
      trip.put("startedAt", Math.min(at, trip.optLong("startedAt"))).put("latestAt", Math.max(at, trip.optLong("latestAt")));
      // driver_arrived sets arrivedAt and student_picked_up sets pickedUpAt. Arrivals,
      // student_dropped_off and trip_completed set completedAt, and trip_started sets no field.
      String timeField = type.equals("driver_arrived") ? "arrivedAt" : type.equals("student_picked_up") ? "pickedUpAt" : pickup || dropoff || type.equals("student_dropped_off") || type.equals("trip_completed") ? "completedAt" : "";
      // Keeps the earliest time seen per field, with zero treated as unset.
      if (!timeField.isEmpty() && (trip.optLong(timeField) == 0 || at < trip.optLong(timeField))) trip.put(timeField, at);
      long pickedUp = data.optLong("pickedUpAt", 0);
      // A payload pickedUpAt at or before the arrival replaces pickedUpAt outright, even an
      // earlier stored value.
      if (pickup && pickedUp > 0 && pickedUp <= at) trip.put("pickedUpAt", pickedUp);
      if (dropoff) trip.put("completionLabel", "Dropped off at home");
      else if (pickup) trip.put("completionLabel", "Dropped off at school");
    } catch (Exception ignored) {}
    ArrayList<JSONObject> ordered = new ArrayList<>(trips.values());
    // Sorts newest first by latestAt.
    ordered.sort((left, right) -> Long.compare(right.optLong("latestAt"), left.optLong("latestAt")));
    JSONArray result = new JSONArray();
    for (JSONObject trip : ordered) result.put(trip);
    return result;
  }

  /**
   * An empty childId accepts any child, and direction values other than Pick up and Drop off
   * impose no filter. The date is either a named range or a yyyy-MM-dd string compared with the
   * formatted latestAt.
   */
  static boolean matches(JSONObject trip, String childId, String direction, String date, long now) {
    if (!childId.isEmpty() && !childId.equals(trip.optString("childId"))) return false;
    if (direction.equals("Pick up") && !trip.optString("direction").equals("home_to_school")) return false;
    if (direction.equals("Drop off") && !trip.optString("direction").equals("school_to_home")) return false;
    String tripDate = ParentIdleDashboardView.format(trip.optLong("latestAt"), "yyyy-MM-dd");
    if (date.equals("Today")) return tripDate.equals(ParentIdleDashboardView.format(now, "yyyy-MM-dd"));
    // Subtracts 86,400,000 ms (24 hours) from now before formatting to get the previous date.
    if (date.equals("Yesterday")) return tripDate.equals(ParentIdleDashboardView.format(now - 86400000L, "yyyy-MM-dd"));
    // This is a rolling 604,800,000 ms (7 day) window measured from now on raw times rather than
    // calendar dates.
    if (date.equals("Last 7 days")) return trip.optLong("latestAt") >= now - 604800000L;
    return date.equals("All dates") || date.equals(tripDate);
  }
}
