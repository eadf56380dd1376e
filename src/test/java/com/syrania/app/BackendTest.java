/*
 * Exercises the backend's rules through SyraniaApi, the app's own client, with Host supplying a
 * signed-in API and raw HTTP calls that act as other devices. Each test signs in under its own
 * email through Host.signedIn, so accounts from different tests do not collide. Each then posts
 * accounts built by the helpers below and checks status codes and reply fields. The tests cover
 * session replacement, checkout pricing and payment confirmation, and the path from an accepted
 * invite to a driver's GPS fix marking a stop arrived.
 */
package com.syrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backend stand-in's rules, through the app's SyraniaApi. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Both consent flags set, with the terms and privacy versions; the parent and driver accounts
     * below both embed it.
     */
    private static JSONObject acceptance() throws Exception {
        return new JSONObject().put("termsAccepted", true).put("authorityConfirmed", true).put("termsVersion", "2026-01").put("privacyVersion", "2026-01");
    }

    /**
     * Package-visible so other tests can post the same parent account; the pickup coordinates are
     * the point the driver's GPS fixes are measured against in the invite test.
     */
    static JSONObject parentAccount(String child) throws Exception {
        return new JSONObject().put("role", "parent").put("parentName", "Maria Santos").put("parentRelationship", "Mother")
                .put("children", new JSONArray().put(new JSONObject().put("fullName", child).put("grade", "Grade 3").put("school", "Rizal Elementary")
                        .put("schoolLat", 14.6000).put("schoolLng", 121.0000)))
                .put("pickupAddress", "12 Mabini St").put("pickupLat", 14.5900).put("pickupLng", 121.0100).put("acceptance", acceptance());
    }

    /**
     * A complete driver profile, enough for the driver to accept an invite and start a run.
     */
    private static JSONObject driverAccount() throws Exception {
        return new JSONObject().put("role", "driver").put("serviceName", "Ben's Service").put("driverName", "Ben Cruz").put("honorific", "Kuya")
                .put("driverMobile", "09171234567").put("vehicleType", "Van").put("vehicleName", "White van").put("plateNumber", "ABC 1234")
                .put("pickupTime", "06:30").put("acceptance", acceptance());
    }

    /**
     * Before any account exists, the account read answers 404, which shows the first session is
     * accepted; after a second session is opened with the same user's token, that same read is
     * refused.
     */
    @Test
    public void aSecondSessionReplacesTheFirst() throws Exception {
        SyraniaApi api = Host.signedIn("replaced@example.com");
        assertEquals(404, Host.call(api, "GET", "/api/account", null).getInt("status"));
        // Host.http plays a second device: the same cached ID token, no session header and an
        // empty body open a new session for this user.
        Host.http("POST", "/api/auth/session", SyraniaApi.cachedToken(RuntimeEnvironment.getApplication()), null, new JSONObject());
        JSONObject reply = Host.call(api, "GET", "/api/account", null);
        assertEquals(409, reply.getInt("status"));
        assertEquals("SESSION_REPLACED", reply.getString("code"));
    }

    @Test
    public void checkoutPricesTheCountsAndStaysPendingUntilPaid() throws Exception {
        SyraniaApi api = Host.signedIn("checkout@example.com");
        Host.call(api, "POST", "/api/account", parentAccount("Ana Santos"));
        // REVIEW creates an order and prices it; a monthly cycle with two additional students and
        // no extra guardians comes to 27700 centavos due now.
        JSONObject review = Host.call(api, "POST", "/api/subscription/checkout", new JSONObject().put("action", "REVIEW")
                .put("billingCycle", "monthly").put("additionalStudents", 2).put("additionalGuardians", 0));
        assertEquals(27700, review.getJSONObject("quote").getInt("dueNowCentavos"));
        String order = review.getString("id");
        // CHECKOUT on that order returns a hosted payment page; only the URL's prefix is checked.
        JSONObject checkout = Host.call(api, "POST", "/api/subscription/checkout", new JSONObject().put("action", "CHECKOUT").put("orderId", order));
        assertTrue(checkout.getString("checkoutUrl").startsWith("https://checkout.paymongo.com/"));
        // Until the order is paid, VERIFY reports pending and the subscription has no Plus.
        JSONObject verify = Host.call(api, "POST", "/api/subscription/checkout", new JSONObject().put("action", "VERIFY").put("orderId", order));
        assertEquals("pending", verify.getString("paymentStatus"));
        assertEquals(false, Host.call(api, "GET", "/api/subscription", null).getBoolean("hasPlus"));
        // markOrderPaid is called directly on the backend object Host started, so no payment
        // network is involved.
        Host.backend.markOrderPaid(order);
        verify = Host.call(api, "POST", "/api/subscription/checkout", new JSONObject().put("action", "VERIFY").put("orderId", order));
        assertEquals("confirmed", verify.getString("paymentStatus"));
        assertEquals(true, Host.call(api, "GET", "/api/subscription", null).getBoolean("hasPlus"));
    }

    @Test
    public void anAcceptedInviteConnectsTheChildAndAFixNearTheStopMarksItArrived() throws Exception {
        SyraniaApi api = Host.signedIn("invite-parent@example.com");
        JSONObject child = Host.call(api, "POST", "/api/account", parentAccount("Leo Reyes")).getJSONArray("children").getJSONObject(0);
        // The parent creates an invite for its first child; the returned token is what the driver
        // accepts.
        String invite = Host.call(api, "POST", "/api/connection-invites", new JSONObject().put("action", "create").put("childId", child.getString("id"))).getString("token");
        // Host.token makes an unsigned ID token for the driver's uid; the driver then opens its
        // own session and sends it with every call.
        String driver = Host.token("driver-ben");
        String session = Host.http("POST", "/api/auth/session", driver, null, new JSONObject()).getString("sessionToken");
        Host.http("POST", "/api/account", driver, session, driverAccount());
        Host.http("POST", "/api/connection-invites", driver, session, new JSONObject().put("action", "accept").put("token", invite));
        JSONObject connected = Host.call(api, "GET", "/api/account", null).getJSONArray("children").getJSONObject(0);
        // After the driver accepts, the parent's child reports connected as 1.
        assertEquals(1, connected.getInt("connected"));

        // With a connected child, pick-up readiness allows the run to start.
        assertTrue(Host.http("GET", "/api/driver/readiness?direction=pickup", driver, session, null).getBoolean("canStart"));
        Host.http("POST", "/api/live-trip", driver, session, new JSONObject().put("action", "start").put("direction", "pickup"));
        // This fix is 0.005 degrees of latitude from the pickup point (14.5950 against 14.5900),
        // roughly 550 m, and leaves the stop pending; the next is 0.0005 degrees away, about 55 m,
        // and marks it arrived.
        JSONObject far = Host.http("POST", "/api/gps", driver, session, new JSONObject().put("lat", 14.5950).put("lng", 121.0100));
        assertEquals("pending", far.getJSONArray("stops").getJSONObject(0).getString("state"));
        JSONObject near = Host.http("POST", "/api/gps", driver, session, new JSONObject().put("lat", 14.5905).put("lng", 121.0100));
        assertEquals("arrived", near.getJSONArray("stops").getJSONObject(0).getString("state"));
    }
}
