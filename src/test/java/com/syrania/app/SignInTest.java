/*
 * Drives MainActivity from its own launch through the login screen, the terms agreement, the
 * parent and driver setup forms, reviewer sign-in, the policy links and device-session handling,
 * with Host as the backend and Robolectric shadows for the platform. The helpers act as the user:
 * signIn clicks a login button by its text, agree ticks both agreement boxes, type fills a field
 * found by hint and page calls the location picker's JavaScript interface directly. Most tests run
 * signIn then agree, since the agreement comes before any setup screen. Shared preferences (the
 * setup draft, the device session) and the FirebaseAuth instance carry state across the launches
 * within a test.
 */
package com.syrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, the device session and account setup, from MainActivity's own start. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * A null email stands for a device with no Google account, as
     * withoutAGoogleAccountTheErrorShowsAndSignInIsAvailableAgain relies on.
     */
    static MainActivity signIn(String email, String target) {
        MainActivity activity = Host.launch(email).get();
        Host.waitForScreen(activity, SyraniaLoginView.class);
        Host.find(Host.screen(activity), target).performClick();
        return activity;
    }

    /** The agreement: "Agree & Create Account" works only with both boxes ticked. */
    static void agree() {
        // The dialog is checked for the agreement button as well, since an earlier dialog may
        // still be the latest one.
        Host.waitFor("the agreement", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Host.find(ShadowAlertDialog.getLatestAlertDialog(), "Agree & Create Account") != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View create = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ((CheckBox) dialog.getWindow().getDecorView().findViewWithTag("terms-accepted")).setChecked(true);
        // With only the terms box ticked the create button must still be off; the second box below
        // is what turns it on.
        assertFalse(create.isEnabled());
        ((CheckBox) dialog.getWindow().getDecorView().findViewWithTag("authority-confirmed")).setChecked(true);
        create.performClick();
    }

    static void type(View screen, String hint, String text) {
        Host.field(screen, hint).setText(text);
    }

    /** The picker page's JavaScript cannot run here: its SyraniaNative interface is called as the page would. */
    static void page(View screen, String method, Object... args) throws Exception {
        // Each public method of the bridge whose name matches is invoked with the same arguments,
        // then the main looper is drained so the work it posted reaches the screen before the test
        // reads it.
        Object bridge = Shadows.shadowOf(Host.first(screen, WebView.class)).getJavascriptInterface("SyraniaNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) { m.setAccessible(true); m.invoke(bridge, args); }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aParentSignsInWithGoogleAndSetsUpTheAccountWithItsDraftKeptAcrossRestarts() throws Exception {
        MainActivity activity = signIn("new.parent@example.com", "Continue with Google");
        agree();
        ParentAccountSetupView setup = Host.waitForScreen(activity, ParentAccountSetupView.class);
        type(setup, "Guardian full name", "Maria Santos");
        Host.find(setup, "Relationship to child: ").performClick();
        // Picks the first option in the relationship list.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        type(setup, "Enter child", "Ana Santos");

        EditText school = Host.field(setup, "Search school");
        // Tells the view the page has loaded, so it will pass searches to the page.
        page(setup, "ready");
        school.requestFocus();
        school.setText("Rizal");
        // Moves the main looper on 500 ms so delayed work posted after typing runs before the
        // suggestions arrive.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The page answers with 1 and a JSON array holding one place with title, address and place
        // id.
        page(setup, "suggestions", 1, "[{\"title\":\"Rizal Elementary School\",\"address\":\"Pasig City\",\"placeId\":\"p1\"}]");
        // A row shows title and address on two lines; picking it puts only the title in the school
        // field.
        Host.find(setup, "Rizal Elementary School\nPasig City").performClick();
        assertEquals("Rizal Elementary School", school.getText().toString());

        Host.find(setup, "Use current location").performClick();
        // Request code 41 with a denial must show the settings hint instead of a location.
        activity.onRequestPermissionsResult(41, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Syrania needs location access for this. Allow it in the app's settings.", ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(14.5901);
        here.setLongitude(121.0102);
        Shadows.shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        Host.find(setup, "Use current location").performClick();
        // The latitude 14.5901 is passed to the page with seven decimals, 14.5901000.
        assertTrue(Shadows.shadowOf(Host.first(setup, WebView.class)).getLastEvaluatedJavascript().contains("14.5901000"));
        // The label shows the same point rounded to five decimals: 14.59010 and 121.01020.
        assertEquals("Current location (14.59010, 121.01020)", setup.pinLabel.getText().toString());

        // A relaunch of the same signed-in user shows the agreement again, then restores the
        // draft.
        MainActivity restarted = Host.launch(null).get();
        agree();
        ParentAccountSetupView restored = Host.waitForScreen(restarted, ParentAccountSetupView.class);
        assertEquals("Maria Santos", Host.field(restored, "Guardian full name").getText().toString());
        assertEquals("Current location (14.59010, 121.01020)", restored.pinLabel.getText().toString());
        // The pending latitude is private, so it is read by reflection to prove the restored pin
        // holds 14.5901 and not just its label.
        java.lang.reflect.Field pin = SchoolLocationPickerView.class.getDeclaredField("pendingLatitude");
        pin.setAccessible(true);
        assertEquals(14.5901, pin.getDouble(Host.first(restored, SchoolLocationPickerView.class)), 1e-9);
        restored.continueButton.performClick();
        // Continue creates the account; the parent home appears once the server accepts it.
        Host.waitFor("the parent home", () -> restarted.parent != null);
        JSONObject account = restarted.account;
        assertEquals("parent", account.getString("role"));
        assertEquals("Rizal Elementary School", account.getJSONArray("children").getJSONObject(0).getString("school"));
    }

    @Test
    public void theSetupFormRefusesAnIncompleteParentStopsAtTenChildrenAndBackSignsOut() {
        MainActivity activity = signIn("incomplete.parent@example.com", "Continue with Google");
        agree();
        ParentAccountSetupView setup = Host.waitForScreen(activity, ParentAccountSetupView.class);
        // An empty form is refused first on the guardian's name.
        setup.continueButton.performClick();
        assertEquals("Enter the guardian’s complete name.", ShadowToast.getTextOfLatestToast());
        // Ten clicks on the add button; the latest toast shows that the last one hit the ten-child
        // limit.
        for (int i = 0; i < 10; i++) Host.find(setup, "Add another child").performClick();
        assertEquals("You can add up to 10 children during setup.", ShadowToast.getTextOfLatestToast());
        // Back from setup signs the user out, not just returning to the login screen.
        Host.find(setup, "Back").performClick();
        Host.waitForScreen(activity, SyraniaLoginView.class);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void backOnTheAgreementSignsOutAndADraftStaysWithItsAccount() {
        MainActivity first = signIn("first.draft@example.com", "Continue with Google");
        agree();
        type(Host.waitForScreen(first, ParentAccountSetupView.class), "Guardian full name", "Rosa Lim");
        // Swaps the signed-in user; the first activity's dialog is kept so the wait below can tell
        // the new agreement apart.
        Host.signedIn("second.draft@example.com");
        AlertDialog firsts = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity second = Host.launch(null).get();
        Host.waitFor("its agreement", () -> ShadowAlertDialog.getLatestAlertDialog() != firsts);
        AlertDialog seconds = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button on the agreement signs the user out.
        seconds.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitForScreen(second, SyraniaLoginView.class);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        Host.signedIn("second.draft@example.com");
        MainActivity again = Host.launch(null).get();
        Host.waitFor("a new agreement", () -> ShadowAlertDialog.getLatestAlertDialog() != seconds);
        agree();
        // An empty guardian name shows that the first user's draft is not shown to another
        // account.
        assertEquals("", Host.field(Host.waitForScreen(again, ParentAccountSetupView.class), "Guardian full name").getText().toString());
    }

    @Test
    public void aDriverSignsInAndCreatesTheServiceThroughTheValidatedForm() {
        MainActivity activity = signIn("new.driver@example.com", "I'm a Driver");
        agree();
        Host.waitFor("the driver form", () -> Host.find(Host.screen(activity), "Plate number") != null);
        View form = Host.screen(activity);
        View create = Host.find(form, "Create");
        // The driver form checks fields in order: service name first, then mobile number, then the
        // time.
        create.performClick();
        assertEquals("Enter your service name.", ShadowToast.getTextOfLatestToast());
        type(form, "Service name", "Ben's School Service");
        type(form, "Driver name", "Ben Cruz");
        create.performClick();
        assertEquals("Enter your mobile number.", ShadowToast.getTextOfLatestToast());
        type(form, "Mobile number", "09171234567");
        type(form, "Plate number", "ABC 1234");
        // A single-digit hour is refused: the time must be exactly HH:mm.
        type(form, "HH:mm", "6:30");
        create.performClick();
        assertEquals("Enter the morning pick-up time as HH:mm.", ShadowToast.getTextOfLatestToast());
        type(form, "HH:mm", "06:30");
        create.performClick();
        // The button turns off while the account is being created, so a second tap cannot submit
        // again.
        assertFalse(create.isEnabled());
        Host.waitForScreen(activity, ApprovedDriverDashboardView.class);
        // The saved driver profile must carry the honorific asserted here.
        assertEquals("Kuya", activity.account.optJSONObject("profile").optString("honorific"));
    }

    @Test
    public void withoutAGoogleAccountTheErrorShowsAndSignInIsAvailableAgain() {
        MainActivity activity = signIn(null, "Continue with Google");
        Host.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        // After the failure both sign-in buttons are usable again.
        assertTrue(Host.find(Host.screen(activity), "Continue with Google").isEnabled());
        assertTrue(Host.find(Host.screen(activity), "I'm a Driver").isEnabled());
    }

    @Test
    public void reviewerAccessSignsInWithEmailAndPassword() {
        MainActivity activity = Host.launch(null).get();
        Host.waitForScreen(activity, SyraniaLoginView.class);
        // The reviewer user is created and signed out, so only the dialog below can sign it in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reviewer@example.com", "review-pass");
        FirebaseAuth.getInstance().signOut();
        Host.find(Host.screen(activity), "reviewer access").performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty email is refused with a toast and the dialog stays open for another try.
        assertEquals("Enter the email.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        Host.field(dialog.getWindow().getDecorView(), "Email").setText("reviewer@example.com");
        Host.field(dialog.getWindow().getDecorView(), "Password").setText("review-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        agree();
        Host.waitForScreen(activity, ParentAccountSetupView.class);
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() {
        MainActivity activity = Host.launch(null).get();
        Host.waitForScreen(activity, SyraniaLoginView.class);
        Host.find(Host.screen(activity), "Terms of Service").performClick();
        // Each link starts an activity whose data is the address of its page.
        Intent terms = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("https://schoolvan.example/terms", terms.getDataString());
        Host.find(Host.screen(activity), "Privacy Policy").performClick();
        assertEquals("https://schoolvan.example/privacy", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAccountTakenOverElsewhereReturnsToLoginAndSignOutEndsTheSession() throws Exception {
        SyraniaApi api = Host.signedIn("two.devices@example.com");
        Host.call(api, "POST", "/api/account", BackendTest.parentAccount("Leo Cruz"));
        Context app = RuntimeEnvironment.getApplication();
        String token = SyraniaApi.cachedToken(app);
        // Creating a session elsewhere for the same account replaces the one this device holds, so
        // the next launch must show the login screen and the toast.
        Host.http("POST", "/api/auth/session", token, null, new JSONObject());
        MainActivity activity = Host.launch(null).get();
        Host.waitForScreen(activity, SyraniaLoginView.class);
        assertEquals("This account was signed in on another device.", ShadowToast.getTextOfLatestToast());

        Host.call(Host.signedIn("signs.out@example.com"), "POST", "/api/account", BackendTest.parentAccount("Mia Cruz"));
        MainActivity again = Host.launch(null).get();
        Host.waitFor("the parent home", () -> again.parent != null);
        // Signing out clears the stored device session to empty and signs out of FirebaseAuth.
        again.signOut();
        Host.waitForScreen(again, SyraniaLoginView.class);
        assertEquals("", app.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("device_session", ""));
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        // A session that could not be created after sign-in: the next start creates it.
        SyraniaApi unsessioned = Host.signedIn("no.session@example.com");
        Host.call(unsessioned, "POST", "/api/account", BackendTest.parentAccount("Ivy Cruz"));
        // The session is deleted on the server and locally, leaving a signed-in user with no
        // session.
        Host.http("DELETE", "/api/auth/session", SyraniaApi.cachedToken(app), app.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("device_session", ""), null);
        app.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).edit().remove("device_session").apply();
        MainActivity later = Host.launch(null).get();
        // Reaching the parent home proves the launch created a new session.
        Host.waitFor("the parent home", () -> later.parent != null);
    }

    @Test
    public void theCachedSessionIsReusedOnlyOnAColdStartOfTheSameUser() {
        SyraniaApi api = Host.signedIn("cold.start@example.com");
        Context app = RuntimeEnvironment.getApplication();
        String session = app.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("device_session", "");
        boolean[] done = new boolean[1];
        // With false and a cached session for the same user the callback runs at once with ok and
        // the stored session is kept.
        api.ensureDeviceSession(false, (ok, message) -> done[0] = ok);
        assertTrue(done[0]);
        assertEquals(session, app.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("device_session", ""));
        done[0] = false;
        // With true a new session is requested from the server, so the callback comes later and
        // the stored value changes.
        api.ensureDeviceSession(true, (ok, message) -> done[0] = ok);
        Host.waitFor("a new session", () -> done[0]);
        String fresh = app.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).getString("device_session", "");
        assertFalse(session.equals(fresh));
        // Marking the cached session as another user's means it may not be reused.
        app.getSharedPreferences("syrania_native", Context.MODE_PRIVATE).edit().putString("device_session_uid", "someone-else").apply();
        done[0] = false;
        boolean[] answered = new boolean[1];
        api.ensureDeviceSession(false, (ok, message) -> answered[0] = true);
        // No answer yet: the cached session was not reused and the result waits for the server.
        assertFalse(answered[0]);
        Host.waitFor("the server check", () -> answered[0]);
        assertNotNull(fresh);
    }
}
