/*
 * Loads the signup terms from a bundled JSON asset and shows a consent dialog before an account is
 * created. Two buttons open read-only views of the terms or privacy sections on top of the dialog.
 * The create button stays disabled until both checkboxes are ticked. A tap on it then builds an
 * acceptance object from the document's version strings, closes the dialog and hands that object
 * to the callback. If the asset cannot be read or parsed, an error alert appears instead and the
 * callback is never called.
 */
package com.syrania.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignupAgreementDialog {
    /**
     * Receives the acceptance object only after both boxes are ticked and both version strings
     * were found in the document.
     */
    interface Accepted {
        void submit(JSONObject acceptance);
    }

    /**
     * Reads the whole asset into memory, decodes it as UTF-8 and parses it; I/O and JSON errors
     * reach the caller, and try-with-resources closes both streams.
     */
    static JSONObject document(Activity activity) throws Exception {
        try (InputStream input = activity.getAssets().open("syrania-terms.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Only the bytes read in each pass are written, because the last chunk can be shorter
            // than the 4096-byte buffer.
            for (int read; (read = input.read(buffer)) != -1; )
                output.write(buffer, 0, read);
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * simplifiedService changes only the wording of the authority checkbox.
     */
    static void show(Activity activity, boolean simplifiedService, Accepted accepted) {
        JSONObject document;
        try {
            // Any failure here stops the method before any agreement UI is built.
            document = document(activity);
        } catch (Exception error) {
            new AlertDialog.Builder(activity)
                    .setTitle("Terms unavailable")
                    .setMessage("Please reopen Syrania and try again. Your account has not been created.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = SyraniaViews.dp(activity, 20);
        container.setPadding(padding, SyraniaViews.dp(activity, 8), padding,
                SyraniaViews.dp(activity, 8));
        // optString returns an empty string when "summary" is missing, so a missing summary shows
        // blank text and raises no error.
        container.addView(SyraniaViews.text(activity, document.optString("summary"), 16,
                SyraniaViews.NAVY, false));

        Button termsButton = SyraniaViews.button(
                activity, "Read Terms & Conditions",
                0xFFEAF3FF, SyraniaViews.BLUE);
        Button privacyButton = SyraniaViews.button(
                activity, "Read Privacy Policy",
                0xFFEAF3FF, SyraniaViews.BLUE);
        // Each tap builds a new reader dialog from the already-loaded document, stacked over the
        // agreement dialog.
        termsButton.setOnClickListener(view -> read(activity, document, false));
        privacyButton.setOnClickListener(view -> read(activity, document, true));
        container.addView(termsButton);
        container.addView(privacyButton);

        CheckBox termsCheck = new CheckBox(activity);
        termsCheck.setText("I have read and agree to the Terms & Conditions and acknowledge the Privacy Policy.");
        termsCheck.setTextSize(16);
        termsCheck.setTextColor(SyraniaViews.NAVY);
        termsCheck.setTag("terms-accepted");
        CheckBox authorityCheck = new CheckBox(activity);
        authorityCheck.setText(simplifiedService
                ? "I am at least 18 and authorized to provide and share this child's information."
                : "I am at least 18 and authorized to create this school-service account and provide its information.");
        authorityCheck.setTextSize(16);
        authorityCheck.setTextColor(SyraniaViews.NAVY);
        authorityCheck.setTag("authority-confirmed");
        container.addView(termsCheck);
        container.addView(authorityCheck);
        container.addView(SyraniaViews.text(activity,
                "This does not enable GPS permission, marketing, or automatic payment charges.",
                14, SyraniaViews.MUTED, false));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(container);
        // The positive button is given no listener here and gets its own click handler after
        // show(), so a tap with a missing version does not dismiss the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Before you create your account")
                .setView(scroll)
                // Back, from its button or the system, goes back from the account setup as well.
                .setNegativeButton("Back", (shown, which) -> activity.onBackPressed())
                .setOnCancelListener(shown -> activity.onBackPressed())
                .setPositiveButton("Agree & Create Account", null)
                .create();
        dialog.show();

        // getButton only returns the button once the dialog is shown, so this has to follow
        // dialog.show().
        Button create = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        create.setEnabled(false);
        // One listener serves both boxes and checks the current state of both, whichever box
        // changed.
        CompoundButton.OnCheckedChangeListener listener =
                (button, checked) -> create.setEnabled(termsCheck.isChecked()
                        && authorityCheck.isChecked());
        termsCheck.setOnCheckedChangeListener(listener);
        authorityCheck.setOnCheckedChangeListener(listener);

        create.setOnClickListener(view -> {
            // Checked again at tap time, so nothing is submitted unless both boxes are ticked.
            if (!termsCheck.isChecked() || !authorityCheck.isChecked()) return;
            JSONObject acceptance = new JSONObject();
            try {
                // getString throws when "termsVersion" or "privacyVersion" is missing; the tap
                // then returns and the dialog stays open.
                acceptance.put("termsAccepted", true)
                        .put("authorityConfirmed", true)
                        .put("termsVersion", document.getString("termsVersion"))
                        .put("privacyVersion", document.getString("privacyVersion"));
            } catch (Exception error) { return; }
            // The button is disabled before dismissing and submitting, so a second tap cannot
            // submit again.
            create.setEnabled(false);
            dialog.dismiss();
            accepted.submit(acceptance);
        });
    }

    /**
     * Shows a header with the effective date and the matching version, then each section's title
     * and body, then the "details" entries as key: value lines, then a support note. Missing
     * fields show as empty text, and a missing section list or details object is skipped.
     */
    private static void read(Activity activity, JSONObject document, boolean privacy) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(SyraniaViews.dp(activity, 20), SyraniaViews.dp(activity, 10),
                SyraniaViews.dp(activity, 20), SyraniaViews.dp(activity, 10));
        content.addView(SyraniaViews.text(activity,
                "Effective " + document.optString("effectiveDate") + " · Version "
                        + document.optString(privacy ? "privacyVersion" : "termsVersion"),
                14, SyraniaViews.MUTED, false));
        JSONArray sections = document.optJSONArray(privacy ? "privacy" : "terms");
        if (sections != null) {
            for (int index = 0; index < sections.length(); index++) {
                JSONObject section = sections.optJSONObject(index);
                // Entries that are not JSON objects are skipped.
                if (section == null) continue;
                content.addView(SyraniaViews.gap(activity, 16));
                content.addView(SyraniaViews.text(activity, section.optString("title"), 18,
                        SyraniaViews.NAVY, true));
                content.addView(SyraniaViews.text(activity, section.optString("body"), 16,
                        SyraniaViews.NAVY, false));
            }
        }
        JSONObject details = document.optJSONObject("details");
        if (details != null) {
            for (Iterator<String> keys = details.keys(); keys.hasNext(); ) {
                String key = keys.next();
                content.addView(SyraniaViews.gap(activity, 12));
                content.addView(SyraniaViews.text(activity, key + ": " + details.optString(key),
                        14, SyraniaViews.MUTED, false));
            }
        }
        content.addView(SyraniaViews.text(activity,
                "For questions and requests, use Syrania Support or Account Deletion at schoolvan.example.",
                14, SyraniaViews.MUTED, false));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // The button has no listener and only closes this dialog, which reveals the agreement
        // dialog underneath.
        new AlertDialog.Builder(activity)
                .setTitle(privacy ? "Privacy Policy" : "Terms & Conditions")
                .setView(scroll)
                .setPositiveButton("Back to agreement", null)
                .show();
    }
}
