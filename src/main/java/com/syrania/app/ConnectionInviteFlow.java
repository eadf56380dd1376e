/*
 * Runs a bottom sheet that takes a user through connection invitations: creating one for a
 * student, sharing it as a link or QR code, listing past invitations, opening a pasted or received
 * one, and accepting or cancelling it. The public entry points all call open() to build a fresh
 * sheet, and then start a flow that rebuilds the sheet's single body layout through reset(). Every
 * network call goes through the Transport and carries the generation counter from when it was
 * sent, so replies that arrive after close, dismissal or a newer action are dropped. The invite
 * returned by the server is kept as the shared state and drawn by render(), and the mode field
 * selects which screen render() shows. While an active invite is on screen, a main-thread Handler
 * polls it every four seconds until it is accepted, expired or cancelled, the sheet closes, or
 * pause() is called.
 */
package com.syrania.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom-sheet dialog for creating, sharing, opening and accepting connection
 * invitations. Network calls go through the supplied Transport.
 */
final class ConnectionInviteFlow {
    /**
     * Base path for every invite request; the list, the student query and the token lookup add
     * their own query strings to it.
     */
    private static final String PATH = "/api/connection-invites";

    /**
     * The network calls the sheet needs. The callbacks read the status as an HTTP code, accepting
     * only 200 to 299 with a non-null JSON body, and they ignore the last two callback arguments.
     */
    interface Transport {
        void get(String path, SyraniaApi.Callback callback);
        void post(String path, JSONObject body, SyraniaApi.Callback callback);
    }

    private final Activity activity;
    private final Transport api;
    private final JSONArray children;
    private final boolean driver;
    private final Runnable connected;
    private final Runnable addStudent;
    private final Runnable legacy;
    private final Runnable consumed;
    /**
     * Main-thread handler used only for the delayed poll. Every removeCallbacksAndMessages(null)
     * in the class clears all pending polls at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until open() runs and again after close(). isShowing() and valid() both depend on it.
     */
    private Dialog dialog;
    private LinearLayout body;
    /**
     * The invitation JSON as last returned by the server, or an item picked from the list. It is
     * null whenever no invitation screen is current, and render() requires it to be non-null.
     */
    private JSONObject invite;
    /**
     * One of "share", "waiting", "qr" or "confirm". render() only checks for "qr" and "waiting";
     * any other value draws the first-share screen for an owner.
     */
    private String mode = "share";
    /**
     * Child id chosen on the accept screen, or "" when none is chosen. A parent cannot press
     * Connect while it is "".
     */
    private String selectedChild = "";
    /**
     * Message from a failed post that render() shows as a note above the invitation, while the
     * invitation itself stays on screen.
     */
    private String error = "";
    /**
     * Id of the last invitation whose success callbacks ran. Because render() runs again on polls
     * and mode changes, this keeps those callbacks to one run per invitation.
     */
    private String notifiedId = "";
    // Incremented whenever pending responses should be ignored.
    private int generation;
    /**
     * busy is true while a post is in flight and blocks both action buttons and polls. resumed
     * tracks the host's pause() and resume() calls, and polling only runs while it is true.
     */
    private boolean busy, resumed = true;
    /**
     * Optional action offered to drivers after a successful connection. It is checked for null
     * before use.
     */
    private Runnable driverSetup;

    /**
     * driver selects the role for all text and request fields. addStudent and legacy run after the
     * sheet has closed, and connected and consumed run on a successful acceptance.
     */
    ConnectionInviteFlow(Activity activity, Transport api, JSONArray children, boolean driver,
            Runnable connected, Runnable addStudent, Runnable legacy, Runnable consumed) {
        this.activity = activity;
        this.api = api;
        // A null children array becomes empty, so the parent screens can call length() on it
        // without checking for null.
        this.children = children != null ? children : new JSONArray();
        this.driver = driver;
        this.connected = connected;
        this.addStudent = addStudent;
        this.legacy = legacy;
        this.consumed = consumed;
    }

    void setDriverSetupAction(Runnable action) {
        driverSetup = action;
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Drops pending polls but leaves generation unchanged, so an in-flight reply is still applied.
     * Its schedule() call then posts nothing because resumed is false.
     */
    void pause() {
        resumed = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Polls at once instead of waiting four seconds, so a status change made while paused shows up
     * promptly. poll() itself returns early unless an invite is present and no post is running.
     */
    void resume() {
        resumed = true;
        if (isShowing() && invite != null) poll();
    }

    /**
     * Raising generation makes valid() reject every reply already in flight before the dialog goes
     * away.
     */
    void close() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    /**
     * Always replaces any existing sheet and resets all per-flow state, so each public entry point
     * starts from a clean "share" state.
     */
    private void open() {
        close();
        invite = null;
        error = "";
        selectedChild = "";
        busy = false;
        mode = "share";
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(28));
        body.setBackground(SyraniaViews.bg(0xffffffff, dpToPx(28), 0, 0));
        scroll.addView(body, new ScrollView.LayoutParams(-1, -2));
        dialog.setContentView(scroll);
        // Covers back presses and outside taps that dismiss without calling close(). It drops the
        // same pending work, but only for the sheet still shown: a replaced sheet's late dismissal
        // leaves the new one alone.
        dialog.setOnDismissListener(dismissed -> {
            // dialog already points to the new sheet by the time an older sheet's dismissal
            // arrives, so that event is ignored here.
            if (dismissed != dialog) return;
            generation++;
            handler.removeCallbacksAndMessages(null);
        });
        // The window attributes are set after show(), because the dialog window is only sized and
        // placed once it has been shown.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .35f;
            params.gravity = Gravity.BOTTOM;
            // Width is the screen width capped at 480 dp. For example, a 1080 px screen at density
            // 3 gets min(1080, 1440) = 1080 px. Height is 91 percent of the screen height.
            params.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels, dpToPx(480));
            params.height = (int) (activity.getResources().getDisplayMetrics().heightPixels * .91f);
            window.setAttributes(params);
        }
        // Starts the body transparent and 12 dp lower, then fades and slides it into place over
        // 180 ms.
        body.setAlpha(0);
        body.setTranslationY(dpToPx(12));
        body.animate().alpha(1).translationY(0).setDuration(180).start();
    }

    /**
     * Exactly one of the two ids is normally non-empty: parents pass a child id and drivers pass a
     * service-student id.
     */
    void create(String parentChildId, String driverStudentId) {
        open();
        createCurrent(parentChildId, driverStudentId);
    }

    /**
     * Puts the sheet back into a no-invite state without closing it. Bumping generation keeps a
     * late reply from an earlier screen from drawing over the next one.
     */
    private void leaveInvite() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        invite = null;
        busy = false;
        error = "";
    }

    private void createCurrent(String parentChildId, String driverStudentId) {
        leaveInvite();
        mode = "share";
        // The server reply becomes the invite and is drawn in "share" mode. A failure with no
        // invite yet shows the full error screen with a retry of the same request.
        post(object("action", "create", "childId", parentChildId,
                 "serviceStudentId", driverStudentId), "Creating your secure invite…");
    }

    /**
     * Displays the loading view first, so the sheet shows progress while the token lookup runs.
     */
    void receive(String code) {
        open();
        loading("Opening your invitation…");
        fetch(code);
    }

    void history() {
        open();
        loadList();
    }

    void chooseStudent() {
        open();
        chooseCurrentStudent();
    }

    /**
     * Drivers fetch their student list from the server, while parents use the children passed to
     * the constructor without a request.
     */
    private void chooseCurrentStudent() {
        leaveInvite();
        if (driver) {
            loading("Loading your students…");
            // Captured after leaveInvite() has bumped the counter, so only this request's reply
            // matches.
            int requestGeneration = generation;
            api.get(PATH + "?students=1", (status, json, bytes, type) -> {
                if (!valid(requestGeneration)) return;
                if (!okay(status, json)) showError(json, this::chooseCurrentStudent);
                else studentChoices(json.optJSONArray("items"));
            });
        } else studentChoices(children);
    }

    /**
     * Builds one tappable row per student, skipping null entries, followed by the role-specific
     * extra actions and the shared navigation actions.
     */
    private void studentChoices(JSONArray students) {
        reset("Choose a student");
        heading(driver ? "Connect a Parent" : "Connect School Service",
                "Create an invitation for one student. Only the person receiving it needs to confirm.");
        if (students != null) for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.optJSONObject(i);
            if (student != null) {
                View row = identity(student.optString("fullName", "Student"),
                        student.optString("grade"),
                        "Create invite  →");
                // The same student id goes to a different request field by role: childId for a
                // parent, serviceStudentId for a driver.
                row.setOnClickListener(v -> createCurrent(driver ? "" : student.optString("id"),
                        driver ? student.optString("id") : ""));
                body.addView(row, space(12));
            }
        }
        // The sheet closes before addStudent runs, because that action leaves this flow. Parents
        // with no children get a note instead of a button.
        if (driver) action("Add a student", true, () -> {
            close();
            addStudent.run();
        });
        else if (students == null || students.length() == 0) note("Add your child profile before creating an invitation.");
        action("My invitations", false, this::loadList);
        action("Open an invite link", false, this::pasteInvite);
    }

    private void loadList() {
        leaveInvite();
        loading("Loading invitations…");
        int requestGeneration = generation;
        // Lists the caller's invitations. Tapping a row reuses the list item as the invite,
        // without fetching it again, and shows it in "waiting" mode.
        api.get(PATH, (status, json, bytes, type) -> {
            if (!valid(requestGeneration)) return;
            if (!okay(status, json)) {
                showError(json, this::loadList);
                return;
            }
            reset("Invitations");
            heading("Your connections start here", "Reopen an invitation to share it, view its status, or cancel it.");
            JSONArray items = json.optJSONArray("items");
            if (items == null || items.length() == 0) note("No invitations yet. Share a link or QR code to get connected.");
            else for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    String itemStatus = item.optString("status");
                    // The badge text comes from the status: "active" shows who is awaited for this
                    // role, "accepted" and "expired" are shown as they are, and every other value,
                    // including a missing one, shows "Cancelled".
                    View row = identity(item.optString("childName", "Student"),
                            item.optString("grade"),
                            itemStatus.equals("active") ? driver ? "Waiting for Parent" : "Waiting for Driver"
                            : itemStatus.equals("accepted") ? "Accepted"
                            : itemStatus.equals("expired") ? "Expired" : "Cancelled");
                    // If the list item belongs to the other party, render() still uses its owner
                    // flag and may draw the accept screen for it.
                    row.setOnClickListener(v -> {
                        invite = item;
                        mode = "waiting";
                        render();
                        schedule();
                    });
                    body.addView(row, space(12));
                }
            }
            action("Create invitation", true, this::chooseCurrentStudent);
            action("Open an invite link", false, this::pasteInvite);
        });
    }

    private void pasteInvite() {
        leaveInvite();
        reset("Open an invitation");
        heading("Have an invite?", "Scan the QR with your phone’s camera, or paste the Syrania invite link here.");
        EditText field = SyraniaViews.field(activity, "https://links.example/invite?token=…",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        body.addView(field, space(16));
        action("Open invite", true, () -> {
            // Only an https link whose host and path match the ones checked here is accepted.
            // Anything else yields an empty token, which the prefix check below rejects.
            Uri uri = Uri.parse(field.getText().toString().trim());
            String ownDomainToken = "https".equals(uri.getScheme())
                    && "links.example".equals(uri.getHost())
                    && "/invite".equals(uri.getPath())
                    ? ServiceInviteToken.normalize(uri.getQueryParameter("token")) : "";
            // A link-based token must begin with "c_" before any request is made. A bad paste sets
            // an error on the field and stays on this screen.
            if (!ownDomainToken.startsWith("c_")) {
                field.setError("Paste a valid Syrania invite link");
                return;
            }
            loading("Opening invitation…");
            fetch(ownDomainToken);
        });
        // Only parents get the route to the separate code-entry screen. The sheet closes before
        // that screen's runnable runs.
        if (!driver) action("Enter Invite Code", false, () -> {
            close();
            legacy.run();
        });
    }

    private void fetch(String code) {
        int requestGeneration = generation;
        // The token is URI-encoded, so characters such as & or = cannot change the query string.
        api.get(PATH + "?token=" + Uri.encode(code), (status, json, bytes, type) -> {
            if (!valid(requestGeneration)) return;
            if (!okay(status, json)) showError(json, () -> fetch(code));
            else {
                invite = json;
                // The server's owner flag decides the screen: the creator sees the waiting view
                // and anyone else sees the accept screen. Polling starts only if the status is
                // "active".
                mode = json.optBoolean("owner") ? "waiting" : "confirm";
                render();
                schedule();
            }
        });
    }

    /**
     * Used for create, accept and cancel. All three send a body with an action field to the same
     * path, and each expects the updated invitation back.
     */
    private void post(JSONObject request, String message) {
        // Set before the request so that button taps and polls are ignored until the reply
        // arrives. leaveInvite() also clears it if the user navigates away first.
        busy = true;
        loading(message);
        int requestGeneration = generation;
        api.post(PATH, request, (status, json, bytes, type) -> {
            if (!valid(requestGeneration)) return;
            // Cleared only for a reply that is still valid. A stale reply leaves the flag as the
            // newer flow set it.
            busy = false;
            if (!okay(status, json)) {
                // When a screen is already showing, a failed accept or cancel keeps the invitation
                // and adds the error note, instead of replacing everything with the error screen.
                if (invite != null) {
                    error = json != null
                            ? json.optString("error", "Unable to connect. Please try again.")
                            : "Unable to connect. Please try again.";
                    render();
                    schedule();
                } else showError(json, () -> post(request, message));
                return;
            }
            invite = json;
            error = "";
            render();
            schedule();
        });
    }

    /**
     * Keeps at most one poll pending. Polling only continues while the invitation is "active", so
     * it stops as soon as any other status arrives.
     */
    private void schedule() {
        handler.removeCallbacksAndMessages(null);
        if (resumed && isShowing() && invite != null
                && "active".equals(invite.optString("status")))
            handler.postDelayed(this::poll, 4000);
    }

    private void poll() {
        // Skips the poll while a post is running, so a stale poll result cannot overwrite the
        // post's newer result.
        if (!resumed || !isShowing() || invite == null || busy) return;
        int requestGeneration = generation;
        // The token and status are read before the request, so the reply can be checked against
        // the invitation that was being polled.
        String code = invite.optString("token");
        String inviteStatus = invite.optString("status");
        api.get(PATH + "?token=" + Uri.encode(code), (status, json, bytes, type) -> {
            // Drops the reply if a different invitation is now shown, even when the generation
            // still matches.
            if (!valid(requestGeneration) || invite == null || !code.equals(invite.optString("token"))) return;
            if (okay(status, json)) {
                invite = json;
                // The invite is always refreshed, but the sheet is only redrawn when the status
                // changes. For example, "active" to "accepted" redraws the success screen, and the
                // next schedule() posts nothing more.
                if (!inviteStatus.equals(json.optString("status"))) render();
            }
            // Also runs after a failed poll, so a temporary error does not stop polling as long as
            // the stored invite is still active.
            schedule();
        });
    }

    /**
     * Chooses one screen in this order: accepted, any other non-active status, the accept screen
     * for a non-owner, the QR view, and finally the owner's share or waiting view. Each branch
     * after the first returns early.
     */
    private void render() {
        String status = invite.optString("status", "");
        String student = invite.optString("childName", "Student");
        String grade = invite.optString("grade", "");
        boolean owner = invite.optBoolean("owner");
        String driverRole = "School Service Driver";
        String parentRole = "Parent / Guardian";
        // The header says "Connect a Parent" or "Connect School Service" for an owner, depending
        // on role. A non-owner gets the invitation title.
        reset(owner ? driver ? "Connect a Parent" : "Connect School Service" : "School service invitation");
        if (!error.isEmpty()) note(error);
        if (status.equals("accepted")) {
            JSONObject connection = invite.optJSONObject("connected");
            // "accepted" only counts as success when the nested connection object also reports
            // "connected". Otherwise the invitation is shown as already used.
            boolean success = connection != null && "connected".equals(connection.optString("status"));
            hero(success ? SyraniaIconView.Icon.CHECK : SyraniaIconView.Icon.BLOCK,
                    success ? 0xff13aa71 : 0xffe57539);
            heading(success
                    ? invite.optBoolean("alreadyConnected")
                    ? "Already Connected"
                    : "School Service Connected!" : "Invitation already used",
                    success ? "You’re connected. Trip features follow your Syrania+ access."
                            : "This invitation was already accepted. Create a new invitation if you need to reconnect.");
            if (connection != null) {
                body.addView(identity(driver ? connection.optString("parentName", parentRole)
                        : connection.optString("driverName", "Driver"),
                        driver ? parentRole : connection.optString("serviceName", driverRole),
                        success ? "Connected" : "Disconnected"), space(14));
                body.addView(identity(connection.optString("childName", student),
                        connection.optString("grade", grade), success ? "Connected" : ""), space(10));
            }
            // Both callbacks run at most once for each invitation id, even though polling and mode
            // changes redraw this screen several times.
            if (success && !notifiedId.equals(invite.optString("id"))) {
                notifiedId = invite.optString("id");
                consumed.run();
                connected.run();
            }
            // Drivers who have a setup action get it as the primary button. Everyone else gets Go
            // to Home as the primary button.
            if (success && driver && driverSetup != null) {
                note("Before the first trip, check this student’s school gate and pickup setup.");
                action("Review Trip Setup", true, () -> {
                    close();
                    driverSetup.run();
                });
                action("Go to Home", false, this::close);
            } else action("Go to Home", true, this::close);
            return;
        }
        // Covers "expired", "cancelled" and any unrecognised non-active status. Only the heading
        // text tells expired apart from the rest.
        if (!status.equals("active")) {
            hero(SyraniaIconView.Icon.BLOCK, 0xffe57539);
            heading(status.equals("expired") ? "This invite has expired" : "This invite is no longer available",
                    "For your child’s security, this link can no longer be used.");
            action("Create a New Invite", true, () -> {
                // An owner recreates the invitation with the ids stored on it, while a non-owner
                // starts from the student picker.
                if (owner) createCurrent(invite.optString("childId", ""), invite.optString("serviceStudentId", ""));
                else chooseCurrentStudent();
            });
            action("Close", false, this::close);
            return;
        }
        // The accept screen. A driver accepts as they are, and a parent must also pick which of
        // their own children to link.
        if (!owner) {
            hero(SyraniaIconView.Icon.PASSENGERS, SyraniaViews.BLUE);
            heading(driver ? "Connect with " + student + "?" : "Connect to School Service?",
                    "Confirm only if you recognize the person who shared this invitation.");
            body.addView(identity(invite.optString("inviterName"),
                    driver ? parentRole : invite.optString("serviceName", driverRole),
                    "Invited you"), space(12));
            body.addView(identity(student, grade, "Student"), space(10));
            if (!driver) {
                label("Connect your child profile", 13, true);
                // With exactly one child, that child is selected automatically and no picker is
                // shown. With zero children, the picker holds only the placeholder.
                if (children.length() == 1) {
                    JSONObject child = children.optJSONObject(0);
                    selectedChild = child.optString("id");
                    body.addView(identity(child.optString("fullName"), child.optString("grade"), "Your child"), space(8));
                } else {
                    Spinner spinner = new Spinner(activity);
                    // The array is one longer than children, because slot 0 is the placeholder.
                    // Child i is therefore shown at index i + 1.
                    String[] names = new String[children.length() + 1];
                    names[0] = "Select your child";
                    int selected = 0;
                    for (int i = 0; i < children.length(); i++) {
                        JSONObject child = children.optJSONObject(i);
                        names[i + 1] = child.optString("fullName");
                        // Restores an earlier choice when the screen is redrawn, for example after
                        // a failed accept adds an error note.
                        if (child.optString("id").equals(selectedChild)) selected = i + 1;
                    }
                    spinner.setAdapter(new ArrayAdapter<>(activity,
                            android.R.layout.simple_spinner_dropdown_item, names));
                    spinner.setSelection(selected);
                    spinner.setPadding(dpToPx(12), 0, dpToPx(12), 0);
                    spinner.setBackground(SyraniaViews.bg(0xfff2f6fc, dpToPx(16), 0, 0));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                            // Picking the placeholder at index 0 clears the selection, and picking
                            // index n maps back to child n - 1.
                            selectedChild = index == 0 ? "" : children.optJSONObject(index - 1).optString("id");
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    body.addView(spinner, new LinearLayout.LayoutParams(-1, dpToPx(56)));
                }
            }
            // A driver sends an empty childId. A parent cannot send the request until a child is
            // selected.
            action("Connect", true, () -> {
                if (!driver && selectedChild.isEmpty()) {
                    toast("Select your child profile first.");
                    return;
                }
                post(object("action", "accept", "token", invite.optString("token"),
                        "childId", selectedChild), "Connecting securely…");
            });
            note("No second approval needed. An eligible parent’s 30-day free trial starts only after the connection succeeds.");
            return;
        }
        // The QR view only adds a heading; it has no hero icon. If encoding fails, the image is
        // left out and the remaining actions still work.
        if (mode.equals("qr")) {
            heading("Your Invite QR Code", "Ask your " + (driver ? "parent or guardian" : "driver")
                    + " to scan this code with their phone’s camera, then open Syrania.");
            Bitmap qr = qrBitmap(invite.optString("link"));
            if (qr != null) {
                ImageView image = new ImageView(activity);
                image.setImageBitmap(qr);
                image.setContentDescription("Secure Syrania invitation QR code");
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(245));
                params.topMargin = dpToPx(16);
                body.addView(image, params);
            }
            body.addView(identity(student, grade, "Secure invitation"), space(12));
            action("Share QR Code", true, this::shareQr);
            action("Copy Link", false, this::copy);
            action("Back to invitation", false, () -> {
                mode = "waiting";
                render();
            });
            note("Expires " + expiry() + ". Share only with the intended recipient.");
            return;
        }
        // "share" and "waiting" share this layout and differ only in the icon, the texts and the
        // primary button label.
        boolean waiting = mode.equals("waiting");
        hero(waiting ? SyraniaIconView.Icon.CLOCK : SyraniaIconView.Icon.PASSENGERS, SyraniaViews.BLUE);
        heading(waiting ? driver ? "Waiting for Parent" : "Waiting for Driver"
                        : driver ? "Connect a Parent" : "Connect School Service",
                waiting ? "Your invite is ready. We’ll update this screen when they connect."
                        : "Share this invite with your " + (driver ? "student’s parent or guardian" : "school-service driver")
                        + ". They only need to open the link or scan the QR to connect.");
        body.addView(identity(student, grade,
                driver ? "Waiting for Parent" : "Waiting for Driver"), space(16));
        action(waiting ? "Share Again" : "Share Invite Link", true, this::share);
        action("Show QR Code", false, () -> {
            mode = "qr";
            render();
        });
        action("Copy Link", false, this::copy);
        // Cancelling asks for confirmation first. The cancel post then returns the updated
        // invitation, which render() shows as no longer available.
        TextView cancel = label("Cancel Invite", 13, true);
        cancel.setTextColor(0xffd24444);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, dpToPx(16), 0, dpToPx(16));
        // The dialog parameter in the positive-button lambda shadows the field. The lambda only
        // uses invite.
        cancel.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle("Cancel this invitation?")
                .setMessage("The shared link and QR code will stop working.")
                .setNegativeButton("Keep invite", null)
                .setPositiveButton("Cancel invite", (dialog, which) -> post(object("action", "cancel",
                        "token", invite.optString("token")), "Cancelling invitation…")).show());
        note("Expires " + expiry() + " · No code needed. Waiting time does not use any trial days.");
        action("My invitations", false, this::loadList);
        action("Open an invite link", false, this::pasteInvite);
    }

    /**
     * The sheet switches to "waiting" before the chooser opens, so the right screen is showing
     * when the user returns.
     */
    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Connect with me on Syrania: " + invite.optString("link"));
        mode = "waiting";
        render();
        launch(intent);
    }

    /**
     * After copying, the sheet switches to waiting, except in the QR view, which stays open so the
     * code remains visible.
     */
    private void copy() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Syrania invitation", invite.optString("link")));
        toast("Invite link copied");
        if (!mode.equals("qr")) {
            mode = "waiting";
            render();
        }
    }

    /**
     * Writes the QR code as a PNG into the app cache and shares it through a FileProvider content
     * URI. Any failure along the way ends in a single toast pointing to link sharing.
     */
    private void shareQr() {
        try {
            Bitmap qr = qrBitmap(invite.optString("link"));
            if (qr == null) throw new Exception();
            // The same file name is used every time, so each share overwrites the previous image
            // instead of filling the cache.
            File directory = new File(activity.getCacheDir(), "invite-qr");
            if (!directory.exists() && !directory.mkdirs()) throw new Exception();
            File file = new File(directory, "syrania-invite.png");
            // Try-with-resources closes the stream before the URI is handed out, so the receiving
            // app reads a complete file.
            try (FileOutputStream output = new FileOutputStream(file)) {
                qr.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            // The authority is the package name plus ".invites". It must match a FileProvider
            // declared for this cache folder, or the call throws and the toast is shown.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".invites", file);
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, invite.optString("link"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting ClipData alongside the read-grant flag carries the URI permission through
            // the chooser to the app the user picks.
            intent.setClipData(ClipData.newUri(activity.getContentResolver(),
                    "Syrania invitation QR", uri));
            launch(intent);
        } catch (Exception e) {
            toast("Unable to share the image. Use Share Invite Link instead.");
        }
    }

    /**
     * Always shows the chooser, wrapping the given intent. If no activity can handle it, a toast
     * is shown instead.
     */
    private void launch(Intent intent) {
        try {
            activity.startActivity(Intent.createChooser(intent, "Share Syrania invite"));
        } catch (ActivityNotFoundException e) {
            toast("No sharing app available. Copy the link instead.");
        }
    }

    /**
     * Encodes the link as a 720 by 720 QR matrix and turns each module into a dark navy or white
     * pixel. Any encoding failure returns null.
     */
    static Bitmap qrBitmap(String link) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(
                    link, BarcodeFormat.QR_CODE, 720, 720);
            int[] pixels = new int[720 * 720];
            // The BitMatrix is indexed as get(x, y), while the pixel array is row-major, so y *
            // 720 + x.
            for (int y = 0; y < 720; y++) for (int x = 0; x < 720; x++)
                pixels[y * 720 + x] = matrix.get(x, y) ? 0xff061947 : 0xffffffff;
            return Bitmap.createBitmap(pixels, 720, 720, Bitmap.Config.ARGB_8888);
        } catch (Exception e) { return null; }
    }

    /**
     * The ISO-8601 "expiresAt" is formatted as a medium date in the default locale. A missing or
     * unparsable value falls back to the text "in 7 days".
     */
    private String expiry() {
        String expires = invite.optString("expiresAt");
        try { return DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                Date.from(Instant.parse(expires))); }
        catch (Exception e) { return "in 7 days"; }
    }

    /**
     * Clears the body and rebuilds the drag handle and a header with the title and a close button.
     * Every screen starts here, so views never pile up across renders.
     */
    private void reset(String title) {
        body.removeAllViews();
        View handle = new View(activity);
        handle.setBackground(SyraniaViews.bg(0xffcbd4e1, dpToPx(3), 0, 0));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                dpToPx(38), dpToPx(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dpToPx(12);
        body.addView(handle, handleParams);
        LinearLayout header = SyraniaViews.row(activity);
        TextView titleView = SyraniaViews.text(activity, title, 12, SyraniaViews.MUTED, true);
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = SyraniaViews.text(activity, "×", 25, SyraniaViews.MUTED, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Close invitation");
        close.setOnClickListener(v -> close());
        header.addView(close, new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
        body.addView(header);
    }

    /**
     * Replaces the screen with a spinner and a heading. Buttons are removed until the reply
     * redraws the sheet.
     */
    private void loading(String message) {
        reset("Syrania connections");
        ProgressBar progress = new ProgressBar(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(38), dpToPx(38));
        params.gravity = Gravity.CENTER;
        params.topMargin = dpToPx(50);
        params.bottomMargin = dpToPx(22);
        body.addView(progress, params);
        heading(message, "Please keep this screen open for a moment.");
    }

    /**
     * The server's error text is used when there is a body. A null body, meaning no usable
     * response, gets the connection message. The retry re-runs whatever request failed.
     */
    private void showError(JSONObject json, Runnable retry) {
        reset("Invitation");
        hero(SyraniaIconView.Icon.BLOCK, 0xffe57539);
        heading("Let’s try that again", json == null ? "Check your connection and try again."
                : json.optString("error", "Unable to open the invitation."));
        action("Try Again", true, retry);
        action("Close", false, this::close);
    }

    private void hero(SyraniaIconView.Icon icon, int color) {
        FrameLayout hero = new FrameLayout(activity);
        // Any colour other than SyraniaViews.BLUE gets the light-green tint.
        hero.setBackground(SyraniaViews.bg(color == SyraniaViews.BLUE ? 0xffedf4ff : 0xffeff9f3, dpToPx(48), 0, 0));
        SyraniaIconView iconView = new SyraniaIconView(activity, icon, color);
        hero.addView(iconView, new FrameLayout.LayoutParams(dpToPx(43), dpToPx(43), Gravity.CENTER));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(92), dpToPx(92));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = dpToPx(14);
        params.bottomMargin = dpToPx(20);
        body.addView(hero, params);
    }

    /**
     * Adds a centred title and a muted detail line to the body, in that order.
     */
    private void heading(String title, String detail) {
        TextView heading = label(title, 24, true);
        heading.setGravity(Gravity.CENTER);
        heading.setLineSpacing(dpToPx(2), 1);
        TextView subtitle = label(detail, 14, false);
        subtitle.setTextColor(SyraniaViews.MUTED);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setLineSpacing(dpToPx(3), 1);
        subtitle.setPadding(0, dpToPx(9), 0, dpToPx(15));
    }

    /**
     * Adds a full-width text view to the end of the body and returns it for styling. Callers rely
     * on it already being attached.
     */
    private TextView label(String value, float size, boolean bold) {
        TextView view = SyraniaViews.text(activity, value, size, SyraniaViews.NAVY, bold);
        body.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * A muted, padded, tinted text block used for hints and inline errors.
     */
    private void note(String value) {
        TextView note = label(value, 12, false);
        note.setTextColor(SyraniaViews.MUTED);
        note.setLineSpacing(dpToPx(3), 1);
        note.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        note.setBackground(SyraniaViews.bg(0xfff2f7ff, dpToPx(16), 0, 0));
    }

    /**
     * Builds, but does not add, a card with an initial avatar, a name, a detail line and an
     * optional badge. The caller places it with its own margin.
     */
    private View identity(String name, String detail, String status) {
        LinearLayout card = SyraniaViews.row(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        card.setBackground(SyraniaViews.bg(0xfff5f8fd, dpToPx(19), 0, 0));
        // The avatar shows the first character of the name in upper case. An empty name gets a
        // fixed letter so the avatar is never blank.
        TextView avatar = SyraniaViews.text(activity, name.isEmpty() ? "K" : name.substring(0, 1).toUpperCase(Locale.ROOT), 20, SyraniaViews.BLUE, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(SyraniaViews.bg(0xffe0edff, dpToPx(16), 0, 0));
        card.addView(avatar, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dpToPx(12), 0, 0, 0);
        text.addView(SyraniaViews.text(activity, name, 16, SyraniaViews.NAVY, true));
        text.addView(SyraniaViews.text(activity, detail, 12, SyraniaViews.MUTED, false));
        // An empty status leaves out the badge. The exact text "Connected" is green and any other
        // text is amber.
        if (!status.isEmpty()) {
            TextView badge = SyraniaViews.text(activity, status, 11,
                    status.equals("Connected") ? 0xff078557 : 0xffad6419, true);
            badge.setPadding(0, dpToPx(5), 0, 0);
            text.addView(badge);
        }
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        return card;
    }

    /**
     * Adds a full-width button: filled buttons use the blue gradient with white text, and outlined
     * ones use blue text.
     */
    private void action(String title, boolean filled, Runnable click) {
        TextView button = SyraniaViews.text(activity, title, 15,
                filled ? Color.WHITE : SyraniaViews.BLUE, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dpToPx(12), dpToPx(14), dpToPx(12), dpToPx(14));
        button.setMinimumHeight(dpToPx(52));
        SyraniaViews.ripple(button, filled ? SyraniaViews.gradient(0xff007fff, 0xff005beb,
                dpToPx(16)) : SyraniaViews.bg(0xfff5f8ff, dpToPx(16), 0xffdbe7fb, dpToPx(1)),
                0x22558fff);
        button.setContentDescription(title);
        // Taps are ignored while a post is running, which keeps duplicate create, accept or cancel
        // requests from being sent.
        button.setOnClickListener(v -> {
            if (!busy) click.run();
        });
        body.addView(button, space(10));
    }

    /**
     * Full-width, wrap-content params whose top margin is given in dp.
     */
    private LinearLayout.LayoutParams space(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dpToPx(top);
        return params;
    }
    private int dpToPx(float value) { return SyraniaViews.dp(activity, value); }
    // A response is only applied if nothing newer was started and the sheet is still visible.
    private boolean valid(int requestGeneration) {
        // Also rejects replies once the activity is finishing, so no views are built for a closing
        // activity.
        return generation == requestGeneration && isShowing() && !activity.isFinishing();
    }
    private void toast(String value) { Toast.makeText(activity, value, Toast.LENGTH_SHORT).show(); }
    /**
     * Takes alternating keys and values, so callers must pass an even number of strings.
     */
    private static JSONObject object(String... pairs) {
        JSONObject json = new JSONObject();
        // A JSONException from put is swallowed, and the object is returned with whatever pairs
        // were added before it.
        try { for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1]); }
        catch (JSONException ignored) {}
        return json;
    }

    /**
     * Success means a 2xx status and a parsed body. A 2xx with a null body counts as a failure.
     */
    private boolean okay(int status, JSONObject json) {
        return status >= 200 && status < 300 && json != null;
    }
}
