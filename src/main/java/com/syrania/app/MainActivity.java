/*
 * Hosts every screen in one FrameLayout and swaps them through show(). Startup bootstraps the API,
 * then shows the login screen or takes the signed-in path: a device session, then GET
 * /api/account, which leads either to account creation (404 or no role) or to the parent or driver
 * home. A broadcast receiver returns a replaced session to the login screen and passes trip
 * updates to the parent home. The parent and driver fields are read by other classes; closeHomes
 * clears both before a new home or sign-out. A location permission request parks a retry in
 * afterLocationPermission until the result arrives.
 */
package com.syrania.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: starts Firebase, signs in, keeps the device session, creates the account and
 * opens the parent or driver home. Each screen replaces the content of R.id.root.
 */
public class MainActivity extends Activity {
    /**
     * Set true in onResume and false in onPause; it is static, so it can be read without an
     * activity instance.
     */
    static boolean foreground;
    /**
     * Grade choices shared by the parent setup form and DriverHome's student form; the chosen text
     * is sent as is.
     */
    static final String[] SCHOOL_LEVELS = {"Kinder", "Grade 1", "Grade 2", "Grade 3", "Grade 4", "Grade 5", "Grade 6",
            "Grade 7", "Grade 8", "Grade 9", "Grade 10", "Grade 11", "Grade 12",
            "1st Year College", "2nd Year College", "3rd Year College", "4th Year College"};
    /**
     * Matched in onRequestPermissionsResult to tell the location request from any other.
     */
    private static final int REQUEST_LOCATION = 41;

    SyraniaApi api;
    FrameLayout root;
    /**
     * Starts empty so opt calls made before the account loads return their defaults.
     */
    JSONObject account = new JSONObject();
    ParentHome parent;
    DriverHome driver;
    private SyraniaLoginView login;
    /**
     * A parent invite token from a deep link, empty when none; openPendingInvite uses it once.
     */
    private String pendingInvite = "";
    /**
     * Only one continuation is kept; a newer location request replaces an older one.
     */
    private Runnable afterLocationPermission;
    /**
     * True while the signup forms are shown, when back signs out.
     */
    private boolean settingUp;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Both homes are closed before the login screen; sessionNotice consumes the stored
            // notice flag.
            if (SyraniaApi.ACTION_SESSION_REPLACED.equals(intent.getAction())) {
                closeHomes();
                showLogin(sessionNotice());
            } else if (parent != null) {
                // Any other action in the filter goes to the parent home; with no parent home it
                // is ignored.
                parent.tripUpdate(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.root);
        api = new SyraniaApi(this);
        SyraniaMessagingService.ensureChannels(this);
        IntentFilter filter = new IntentFilter(SyraniaApi.ACTION_SESSION_REPLACED);
        filter.addAction(SyraniaMessagingService.ACTION_TRIP_UPDATE);
        // From Android 13 the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
        // Read before start() so a link from a cold start waits until a parent home exists.
        readInvite(getIntent());
        start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readInvite(intent);
        // With a parent home already open the invite opens now; otherwise openHome opens it later.
        if (!pendingInvite.isEmpty() && parent != null) openPendingInvite();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (parent != null) parent.resume();
        if (driver != null) driver.resume();
    }

    @Override
    protected void onPause() {
        foreground = false;
        if (parent != null) parent.pause();
        if (driver != null) driver.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        closeHomes();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (parent != null) parent.lowMemory();
    }

    @Override
    public void onBackPressed() {
        // Each home takes back first; returning true means it handled it.
        if (parent != null && parent.back()) return;
        if (driver != null && driver.back()) return;
        // During signup, back signs out rather than leaving the app signed in without an account.
        if (settingUp) { signOut(); return; }
        super.onBackPressed();
    }

    private void readInvite(Intent intent) {
        Uri data = intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ? null : intent.getData();
        // Only an https link to the expected host with the /invite path is read; anything else
        // leaves pendingInvite as it was.
        if (data == null || !"https".equals(data.getScheme()) || !"links.example".equals(data.getHost()) || !"/invite".equals(data.getPath())) return;
        String token = ServiceInviteToken.normalize(data.getQueryParameter("token"));
        // Only a normalized token with the "c_" prefix is kept; others are ignored.
        if (token.startsWith("c_")) pendingInvite = token;
    }

    void openPendingInvite() {
        if (pendingInvite.isEmpty() || parent == null) return;
        String token = pendingInvite;
        // Cleared before receive, so the token is used once even if this method is called again.
        pendingInvite = "";
        parent.invites().receive(token);
    }

    // Start: Firebase config, then the login screen or the signed-in path.
    void start() {
        show(new AccountLoadingView(this, "Preparing Syrania…"));
        api.bootstrap((ok, message) -> {
            // A bootstrap failure shows the offline page, whose retry calls start() again.
            if (!ok) { showOffline(); return; }
            // An existing Firebase user skips login, and signedIn(false) marks the sign-in as not
            // fresh.
            if (api.auth().getCurrentUser() == null) showLogin(sessionNotice());
            else signedIn(false);
        });
    }

    private void showOffline() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int pad = SyraniaViews.dp(this, 28);
        page.setPadding(pad, pad, pad, pad);
        page.addView(SyraniaViews.image(this, R.drawable.syrania_brand, 0), new LinearLayout.LayoutParams(SyraniaViews.dp(this, 200), SyraniaViews.dp(this, 66)));
        page.addView(SyraniaViews.gap(this, 24));
        TextView title = SyraniaViews.text(this, getString(R.string.offline_title), 22, SyraniaViews.NAVY, true);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        page.addView(SyraniaViews.gap(this, 8));
        TextView message = SyraniaViews.text(this, getString(R.string.offline_message), 15, SyraniaViews.MUTED, false);
        message.setGravity(Gravity.CENTER);
        page.addView(message);
        page.addView(SyraniaViews.gap(this, 24));
        Button retry = SyraniaViews.button(this, getString(R.string.retry), SyraniaViews.BLUE, 0xFFFFFFFF);
        retry.setOnClickListener(view -> start());
        page.addView(retry, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(this, 50)));
        show(page);
    }

    private String sessionNotice() {
        SharedPreferences prefs = getSharedPreferences("syrania_native", MODE_PRIVATE);
        // The notice is one-shot: a set flag is removed as it is read, so the message shows a
        // single time, and an unset flag gives an empty string.
        if (!prefs.getBoolean("session_replaced_notice", false)) return "";
        prefs.edit().remove("session_replaced_notice").apply();
        return "This account was signed in on another device.";
    }

    void showLogin(String message) {
        // Clears the setup flag so back on the login screen leaves the app.
        settingUp = false;
        login = new SyraniaLoginView(this);
        login.setOnParentSignInClickListener(view -> signInGoogle("parent"));
        login.setOnDriverSignInClickListener(view -> signInGoogle("driver"));
        login.setOnTermsClickListener(view -> openUrl(getString(R.string.syrania_support_url) + "/terms"));
        login.setOnPrivacyClickListener(view -> openUrl(getString(R.string.syrania_support_url) + "/privacy"));
        // A long press opens the email and password dialog; returning true consumes the long
        // click.
        login.setOnReviewerAccessLongClickListener(view -> { reviewerAccess(); return true; });
        show(login);
        if (message != null && !message.isEmpty()) toast(message);
    }

    private void signInGoogle(String role) {
        // The chosen role is stored before sign-in so createAccount can read it after a 404.
        getSharedPreferences("syrania_native", MODE_PRIVATE).edit().putString("signup_role", role).apply();
        // Sign-in buttons stay disabled until signInDone reports.
        login.setSignInEnabled(false);
        api.signInGoogle(this, this::signInDone);
    }

    private void signInDone(boolean ok, String message) {
        if (ok) { signedIn(true); return; }
        // A failure re-enables the buttons and shows the message.
        if (login != null) login.setSignInEnabled(true);
        toast(message);
    }

    private void reviewerAccess() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = SyraniaViews.dp(this, 20);
        form.setPadding(pad, SyraniaViews.dp(this, 8), pad, 0);
        EditText email = SyraniaViews.field(this, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = SyraniaViews.field(this, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(email);
        form.addView(SyraniaViews.gap(this, 10));
        form.addView(password);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Reviewer access").setView(form).setNegativeButton("Cancel", null)
                .setPositiveButton("Sign in", null).show();
        // Its own click listener keeps the dialog open while a field is empty, which Firebase refuses by throwing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String address = email.getText().toString().trim(), secret = password.getText().toString();
            if (address.isEmpty() || secret.isEmpty()) { toast(address.isEmpty() ? "Enter the email." : "Enter the password."); return; }
            dialog.dismiss();
            // This path always signs up as a parent.
            getSharedPreferences("syrania_native", MODE_PRIVATE).edit().putString("signup_role", "parent").apply();
            login.setSignInEnabled(false);
            api.auth().signInWithEmailAndPassword(address, secret)
                    .addOnSuccessListener(result -> api.refreshToken(this::signInDone))
                    .addOnFailureListener(e -> signInDone(false, e.getMessage() == null ? "Sign-in failed." : e.getMessage()));
        });
    }

    // Signed in: the device session, then the account.
    private void signedIn(boolean fresh) {
        show(new AccountLoadingView(this, "Loading your account…"));
        // fresh tells ensureDeviceSession whether the sign-in just happened; a failure returns to
        // login with its message.
        api.ensureDeviceSession(fresh, (ok, message) -> {
            if (ok) loadAccount();
            else showLogin(message);
        });
    }

    void loadAccount() {
        api.get("/api/account", (status, body, bytes, type) -> {
            // 404 means no account yet, so signup starts.
            if (status == 404) { createAccount(); return; }
            if (status < 200 || status >= 300 || body == null) {
                // A 409 failure does nothing here and leaves the current screen; other failures
                // return to login.
                if (status != 409) showLogin(body == null ? "Unable to load your account." : body.optString("error", "Unable to load your account."));
                return;
            }
            account = body;
            // A body without a role also goes to setup.
            if (!body.has("role")) { createAccount(); return; }
            openHome();
            // The update offer comes after the home is shown, so its dialog sits over the home.
            offerUpdate(body.optJSONObject("appUpdate"));
        });
    }

    private void openHome() {
        settingUp = false;
        // Old homes close first; a new home object makes pending replies from the old one fail
        // their activity.driver == this check.
        closeHomes();
        // Any role other than "driver", including none, opens the parent home.
        if ("driver".equals(account.optString("role"))) {
            driver = new DriverHome(this);
            driver.dashboard();
        } else {
            parent = new ParentHome(this);
            parent.home();
            // An invite that arrived before the parent home existed opens now.
            openPendingInvite();
        }
        registerPush();
    }

    /** The current push token, registered once signed in; onNewToken's own post may have come before sign-in. */
    private void registerPush() {
        // Without an initialized Firebase app no token is requested.
        if (FirebaseApp.getApps(this).isEmpty()) return;
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            try {
                api.post("/api/push/subscriptions", new JSONObject().put("token", token).put("platform", "android-v7"), (status, body, bytes, type) -> {});
            } catch (Exception ignored) {}
        });
    }

    private void closeHomes() {
        if (parent != null) parent.close();
        if (driver != null) driver.close();
        // Nulling both makes the parent and driver checks elsewhere see no home.
        parent = null;
        driver = null;
    }

    private void createAccount() {
        settingUp = true;
        // Any stored role other than "driver", or none, means parent signup.
        boolean parentRole = !"driver".equals(getSharedPreferences("syrania_native", MODE_PRIVATE).getString("signup_role", "parent"));
        show(new AccountLoadingView(this, "Setting up your account…"));
        // The agreement dialog comes first; its acceptance object goes into the create request.
        SignupAgreementDialog.show(this, parentRole, acceptance -> {
            if (parentRole) showParentSetup(acceptance);
            else showDriverForm(acceptance);
        });
    }

    void signOut() {
        // Homes close and tracking stops before the server call, so no run keeps posting fixes
        // during sign-out.
        closeHomes();
        stopService(new Intent(this, LocationTrackingService.class));
        show(new AccountLoadingView(this, "Signing out…"));
        api.endDeviceSession((ok, message) -> {
            // Firebase sign-out happens whatever the session-end result.
            api.auth().signOut();
            showLogin("");
        });
    }

    // Parent account setup.
    private void showParentSetup(JSONObject acceptance) {
        SharedPreferences prefs = getSharedPreferences("syrania_setup", MODE_PRIVATE);
        // A draft belongs to the account that typed it.
        String key = "parent_draft_" + api.auth().getCurrentUser().getUid();
        JSONObject draft;
        // An unreadable stored draft starts over as an empty object.
        try { draft = new JSONObject(prefs.getString(key, "{}")); } catch (Exception e) { draft = new JSONObject(); }
        // An alias the listeners can capture; the draft object itself is updated and saved again.
        JSONObject saved = draft;
        // A one-element array lets the pin listener, made before the form, reach the form once it
        // is assigned.
        ParentAccountSetupView[] form = new ParentAccountSetupView[1];
        SchoolLocationPickerView.Listener pinned = (latitude, longitude, address, placeId) -> {
            // Each pin goes into the draft and is saved at once.
            try { saved.put("pickupLat", latitude).put("pickupLng", longitude).put("pickupAddress", address); } catch (Exception ignored) {}
            prefs.edit().putString(key, saved.toString()).apply();
            // The check is needed because a pin can arrive before form[0] is assigned.
            if (form[0] != null) form[0].pinLabel.setText(address);
        };
        SchoolLocationPickerView picker = new SchoolLocationPickerView(this, pinned);
        // A saved pin is restored on the map.
        if (draft.has("pickupLat")) picker.setPin(draft.optDouble("pickupLat"), draft.optDouble("pickupLng"));
        form[0] = new ParentAccountSetupView(this, draft, SCHOOL_LEVELS, picker, new ParentAccountSetupView.Listener() {
            @Override public void changed(JSONObject changed) {
                // Later values overwrite earlier keys, and the draft is saved after each change.
                merge(saved, changed);
                prefs.edit().putString(key, saved.toString()).apply();
            }
            @Override public void currentLocation() {
                // The page reports nothing back for a pin set from here, so the draft takes it at once.
                withLocation(location -> {
                    picker.setPin(location.getLatitude(), location.getLongitude());
                    // The US locale keeps a dot as the separator; latitude 14.5995123 shows as
                    // 14.59951.
                    pinned.onPinChanged(location.getLatitude(), location.getLongitude(), String.format(java.util.Locale.US,
                            "Current location (%.5f, %.5f)", location.getLatitude(), location.getLongitude()), "");
                });
            }
            @Override public void submit(JSONObject submitted) {
                merge(saved, submitted);
                // Submitting is refused until a pickup pin exists.
                if (!saved.has("pickupLat")) { toast("Set the home pickup point on the map."); return; }
                form[0].setSaving(true);
                try {
                    // The first child comes from the single child fields; additionalChildren holds
                    // a JSON array string whose entries follow it.
                    JSONArray children = new JSONArray().put(new JSONObject().put("fullName", saved.optString("childName"))
                            .put("grade", saved.optString("childGrade")).put("school", saved.optString("childSchool")));
                    JSONArray more = new JSONArray(saved.optString("additionalChildren", "[]"));
                    for (int i = 0; i < more.length(); i++) children.put(more.getJSONObject(i));
                    JSONObject body = new JSONObject().put("role", "parent").put("parentName", saved.optString("parentName"))
                            .put("parentRelationship", saved.optString("parentRelationship")).put("children", children)
                            .put("pickupAddress", saved.optString("pickupAddress")).put("pickupLat", saved.optDouble("pickupLat"))
                            .put("pickupLng", saved.optDouble("pickupLng")).put("acceptance", acceptance);
                    api.post("/api/account", body, (status, response, bytes, type) -> {
                        if (status >= 200 && status < 300) {
                            // The draft is removed only after a 2xx, then loadAccount should find
                            // the new role.
                            prefs.edit().remove(key).apply();
                            loadAccount();
                        } else {
                            form[0].setSaving(false);
                            toast(response == null ? "Unable to create your account." : response.optString("error", "Unable to create your account."));
                        }
                    });
                } catch (Exception e) {
                    // A JSON error re-enables the form without sending anything.
                    form[0].setSaving(false);
                }
            }
            @Override public void attachPickupSearch(EditText field, LinearLayout results) {
                field.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override public void afterTextChanged(Editable s) {
                        // Every text change asks for suggestions, and each answer replaces the
                        // list.
                        picker.suggest(s.toString(), suggestions -> showSuggestions(picker, results, suggestions));
                    }
                });
            }
            @Override public void schoolSuggestions(String query, SchoolLocationPickerView.SuggestionsListener callback) {
                picker.suggest(query, callback);
            }
            @Override public void compactMap(boolean compact) { picker.setCompact(compact); }
            // Back from parent setup signs out.
            @Override public void back() { signOut(); }
        });
        show(form[0]);
    }

    private void showSuggestions(SchoolLocationPickerView picker, LinearLayout results, List<SchoolLocationPickerView.Suggestion> suggestions) {
        // Old rows go first so only the latest suggestions show.
        results.removeAllViews();
        for (SchoolLocationPickerView.Suggestion suggestion : suggestions) {
            TextView row = SyraniaViews.text(this, suggestion.title + "\n" + suggestion.address, 14, SyraniaViews.NAVY, false);
            row.setPadding(SyraniaViews.dp(this, 12), SyraniaViews.dp(this, 10), SyraniaViews.dp(this, 12), SyraniaViews.dp(this, 10));
            // Picking a suggestion hands it to the picker and hides the list.
            row.setOnClickListener(view -> { picker.selectSuggestion(suggestion); results.setVisibility(View.GONE); });
            results.addView(row);
        }
        // An empty result hides the list.
        results.setVisibility(suggestions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A shallow copy: each key's value from from replaces the one in into.
            try { into.put(key, from.get(key)); } catch (Exception ignored) {}
        }
    }

    // Location: one fix from LocationManager, asking for the permission first.
    interface LocationReady { void done(Location location); }

    void withLocation(LocationReady ready) {
        // Without fine location permission, this same call is parked as the retry and the
        // permission is requested.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            afterLocationPermission = () -> withLocation(ready);
            // Fine is first in the request, so results[0] in the callback is the fine permission.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        LocationManager locations = (LocationManager) PlatformCalls.systemService(this, LocationManager.class);
        // The last known GPS fix is used as is, however old.
        Location last = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) { ready.done(last); return; }
        // Without a last fix, one update is requested on the main looper.
        locations.requestSingleUpdate(LocationManager.GPS_PROVIDER, ready::done, getMainLooper());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        Runnable next = afterLocationPermission;
        // Cleared before the checks, so one result never runs a continuation twice.
        afterLocationPermission = null;
        if (requestCode != REQUEST_LOCATION || next == null) return;
        // A denial shows a toast and drops the parked call.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) next.run();
        else toast("Syrania needs location access for this. Allow it in the app's settings.");
    }

    // Driver setup form, also opened to edit the profile.
    void showDriverForm(JSONObject acceptanceOrProfile) {
        // The argument is either the signup acceptance (which has termsAccepted) or the stored
        // profile; acceptance gives an empty profile, which is create mode.
        JSONObject profile = acceptanceOrProfile.has("termsAccepted") ? new JSONObject() : acceptanceOrProfile;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = SyraniaViews.dp(this, 20);
        page.setPadding(pad, pad, pad, pad);
        // An empty profile picks the setup title and the Create label; otherwise Edit and Save.
        page.addView(SyraniaViews.text(this, profile.length() == 0 ? "Set up your school service" : "Edit your profile", 24, SyraniaViews.NAVY, true));
        page.addView(SyraniaViews.gap(this, 14));
        EditText service = formField(page, "Service name", profile.optString("serviceName"), InputType.TYPE_CLASS_TEXT);
        EditText name = formField(page, "Driver name", profile.optString("driverName"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // Defaults are "Kuya" for the honorific and "Van" for the vehicle.
        TextView honorific = chooser(page, "Call me", profile.optString("honorific", "Kuya"), new String[]{"Kuya", "Ate"});
        EditText mobile = formField(page, "Mobile number", profile.optString("driverMobile"), InputType.TYPE_CLASS_PHONE);
        TextView vehicle = chooser(page, "Vehicle type", profile.optString("vehicleType", "Van"), new String[]{"Van", "Multicab", "Jeepney", "Bus", "Car"});
        EditText vehicleName = formField(page, "Vehicle name", profile.optString("vehicleName"), InputType.TYPE_CLASS_TEXT);
        EditText plate = formField(page, "Plate number", profile.optString("plateNumber"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText time = formField(page, "Morning pick-up time (HH:mm)", profile.optString("pickupTime"), InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        Button create = SyraniaViews.button(this, profile.length() == 0 ? "Create" : "Save", SyraniaViews.BLUE, 0xFFFFFFFF);
        create.setOnClickListener(new ActivityFormClickListener(this, acceptanceOrProfile, service, name, honorific, mobile, vehicle, vehicleName, plate, time, create));
        page.addView(SyraniaViews.gap(this, 10));
        page.addView(create, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(this, 50)));
        if (profile.length() > 0) {
            Button back = SyraniaViews.button(this, "Back", 0xFFEFF4FB, SyraniaViews.BLUE);
            // Back appears only in edit mode, which is opened from the driver home.
            back.setOnClickListener(view -> driver.dashboard());
            page.addView(SyraniaViews.gap(this, 8));
            page.addView(back, new LinearLayout.LayoutParams(-1, SyraniaViews.dp(this, 46)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        show(scroll);
    }

    private EditText formField(LinearLayout page, String hint, String value, int inputType) {
        page.addView(SyraniaViews.text(this, hint, 13, SyraniaViews.MUTED, true));
        EditText field = SyraniaViews.field(this, hint, inputType);
        // Fields start with the stored values, or empty when absent.
        field.setText(value);
        page.addView(field);
        page.addView(SyraniaViews.gap(this, 10));
        return field;
    }

    private TextView chooser(LinearLayout page, String label, String value, String[] options) {
        page.addView(SyraniaViews.text(this, label, 13, SyraniaViews.MUTED, true));
        TextView choice = SyraniaViews.text(this, value, 16, SyraniaViews.NAVY, false);
        int pad = SyraniaViews.dp(this, 12);
        choice.setPadding(pad, pad, pad, pad);
        choice.setBackground(SyraniaViews.bg(0xFFFFFFFF, SyraniaViews.dp(this, 12), 0xFFCEDCF3, SyraniaViews.dp(this, 1)));
        choice.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle(label)
                .setItems(options, (dialog, which) -> choice.setText(options[which])).show());
        page.addView(choice);
        page.addView(SyraniaViews.gap(this, 10));
        return choice;
    }

    /** The driver setup form's Create / Save, reached through ActivityFormClickListener. */
    static void submitDriverForm(MainActivity activity, JSONObject acceptanceOrProfile, EditText serviceName, EditText driverName, TextView honorific,
            EditText driverMobile, TextView vehicleType, EditText vehicleName, EditText plateNumber, EditText pickupTime, Button button, View view) {
        String service = serviceName.getText().toString().trim();
        String name = driverName.getText().toString().trim();
        String mobile = driverMobile.getText().toString().trim();
        String plate = plateNumber.getText().toString().trim();
        String time = pickupTime.getText().toString().trim();
        // The first failed check wins, in this order. The time needs two-digit hours 00–23 and
        // minutes 00–59: "07:30" passes, while "7:30" and "24:00" fail.
        String error = service.isEmpty() ? "Enter your service name."
                : name.isEmpty() ? "Enter your name."
                : mobile.isEmpty() ? "Enter your mobile number."
                : plate.isEmpty() ? "Enter your plate number."
                : !time.matches("([01]\\d|2[0-3]):[0-5]\\d") ? "Enter the morning pick-up time as HH:mm." : null;
        if (error != null) { activity.toast(error); return; }
        // termsAccepted marks a signup, so the request creates the account; without it the profile
        // is patched.
        boolean create = acceptanceOrProfile.has("termsAccepted");
        button.setEnabled(false);
        try {
            JSONObject body = new JSONObject().put("serviceName", service).put("driverName", name).put("honorific", honorific.getText().toString())
                    .put("driverMobile", mobile).put("vehicleType", vehicleType.getText().toString()).put("vehicleName", vehicleName.getText().toString().trim())
                    .put("plateNumber", plate).put("pickupTime", time);
            SyraniaApi.Callback done = (status, response, bytes, type) -> {
                // Success reloads the account, which reopens the home with the saved data.
                if (status >= 200 && status < 300) { activity.loadAccount(); return; }
                button.setEnabled(true);
                activity.toast(response == null ? "Unable to save your profile." : response.optString("error", "Unable to save your profile."));
            };
            // Creation adds the driver role and the acceptance; an edit sends only the profile
            // fields.
            if (create) activity.api.post("/api/account", body.put("role", "driver").put("acceptance", acceptanceOrProfile), done);
            else activity.api.patch("/api/account", body, done);
        } catch (Exception e) {
            button.setEnabled(true);
        }
    }

    /** A child dialog's "Riding today" / "Not riding today", reached through ActivityDialogClickListener. */
    static void submitAttendance(MainActivity activity, Dialog dialog, JSONObject child, Button ridingButton, Button notRidingButton, View view) {
        // The tapped view tells which choice was made.
        boolean riding = view == ridingButton;
        ridingButton.setEnabled(false);
        // Both buttons stay disabled until the reply, blocking a second choice.
        notRidingButton.setEnabled(false);
        try {
            JSONObject body = new JSONObject().put("childId", child.optString("id")).put("status", riding ? "riding" : "not_riding");
            activity.api.post("/api/children/attendance", body, (status, response, bytes, type) -> {
                // Both are re-enabled on any reply.
                ridingButton.setEnabled(true);
                notRidingButton.setEnabled(true);
                if (status < 200 || status >= 300) {
                    activity.toast(response == null ? "Unable to update attendance." : response.optString("error", "Unable to update attendance."));
                    return;
                }
                (riding ? ridingButton : notRidingButton).setSelected(true);
                (riding ? notRidingButton : ridingButton).setSelected(false);
                dialog.dismiss();
                // The reply goes to the parent home only while one is open.
                if (activity.parent != null) activity.parent.attendanceChanged(response);
            });
        } catch (Exception e) {
            ridingButton.setEnabled(true);
            notRidingButton.setEnabled(true);
        }
    }

    // Shared helpers for the screens.
    void show(View view) {
        // One screen at a time: the new view becomes root's only child.
        root.removeAllViews();
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // The failure toast names the URL that could not open.
            toast("No app can open " + url);
        }
    }

    private void offerUpdate(JSONObject update) {
        // Only a versionCode above the running build offers an update; an absent one reads 0 and
        // is never offered.
        if (update == null || update.optInt("versionCode") <= BuildConfig.VERSION_CODE) return;
        int version = update.optInt("versionCode");
        new AlertDialog.Builder(this).setTitle("Update available")
                .setMessage(update.optString("message", "A newer Syrania " + update.optString("versionName") + " is ready to install."))
                .setNegativeButton("Later", null)
                .setPositiveButton("Update", (dialog, which) -> {
                    try {
                        // The toast tells a new download, one already running, or any other result
                        // apart.
                        AppUpdateDownloader.Result result = AppUpdateDownloader.start(this, update.optString("url"), version);
                        toast(result == AppUpdateDownloader.Result.STARTED ? "Downloading the update…"
                                : result == AppUpdateDownloader.Result.IN_PROGRESS ? "The update is already downloading."
                                : "The update is downloaded: open it from your notifications to install.");
                    } catch (Exception e) {
                        // A download error shows its message, or a fallback without one.
                        toast(e.getMessage() == null ? "Unable to download the update." : e.getMessage());
                    }
                }).show();
    }
}
