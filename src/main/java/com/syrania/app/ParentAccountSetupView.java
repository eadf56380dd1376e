/*
 * Builds a scrollable parent onboarding form entirely in code: guardian name and relationship, up
 * to ten children each with name, grade and school, a pickup address search, an embedded map that
 * can be enlarged, and a pinned Continue bar. The constructor restores fields from a saved JSON
 * draft, then sets ready so later edits push a fresh draft through Listener.changed. draft()
 * flattens the form back into the same keys it was restored from. Continue calls Listener.submit
 * only when validationError() returns null, and the saving flag, set through setSaving, makes the
 * buttons, dropdowns and change callbacks do nothing.
 */
package com.syrania.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Parent onboarding form: guardian details, one or more children and a home pickup point.
final class ParentAccountSetupView extends LinearLayout {
    /**
     * The form hands location lookup, address and school search, map sizing, navigation and
     * persistence to these callbacks instead of doing them itself.
     */
    interface Listener {
        void changed(JSONObject draft);
        void currentLocation();
        void submit(JSONObject draft);
        void attachPickupSearch(EditText field, LinearLayout results);
        void schoolSuggestions(String query, SchoolLocationPickerView.SuggestionsListener callback);
        void compactMap(boolean compact);
        void back();
    }
    /**
     * INK is used for main text and icons, SOFT for secondary text, LINE for borders and divider
     * lines.
     */
    private static final int INK = 0xff070b52;
    private static final int SOFT = 0xff71809f;
    private static final int LINE = 0xffcedcf3;
    private final Listener listener;
    private final FrameLayout mapFrame;
    private final TextView pickupHelp;
    private final EditText guardian;
    private final TextView relationship;
    private final LinearLayout childrenBox;
    final Button continueButton;
    private final Button pinButton;
    final TextView pinLabel;
    /**
     * Options for every child's grade dropdown; a restored grade that is not in this array is
     * cleared.
     */
    private final String[] levels;
    /**
     * Order matters: index 0 maps to the childName, childGrade and childSchool keys in draft(),
     * all later entries to additionalChildren.
     */
    private final List<ChildFields> children = new ArrayList<>();
    /**
     * Main-thread handler that debounces school searches; its queue is emptied in
     * onDetachedFromWindow.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * ready stays false until the constructor finishes, so notifyChanged sends nothing while the
     * form is still being built; expanded tracks the map height; saving locks interaction during
     * submission.
     */
    private boolean ready, expanded, saving;

    /**
     * Views for one child; box is the container added to or removed from childrenBox, and grade
     * keeps its real selection in its tag rather than its text.
     */
    private class ChildFields {
        LinearLayout box; EditText name; TextView grade; EditText school;
    }

    ParentAccountSetupView(Context context, JSONObject restored, String[] schoolLevels,
                           View interactiveMap, Listener actions) {
        super(context); listener = actions; levels = schoolLevels;
        setOrientation(LinearLayout.VERTICAL); setBackgroundColor(0xfff0f8ff);
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false); LinearLayout page = column();
        page.setPadding(dp(20), dp(8), dp(20), dp(10)); scroll.addView(page);
        // Zero height with weight 1 lets the scroll area fill whatever the bottom Continue bar
        // leaves, so that bar, added later with wrap-content height, stays visible below it.
        addView(scroll, new LayoutParams(-1, 0, 1f));

        FrameLayout top = new FrameLayout(context);
        ImageView logo = SyraniaViews.image(context, R.drawable.syrania_brand, 0);
        logo.setContentDescription("Syrania");
        top.addView(logo, new FrameLayout.LayoutParams(dp(100), dp(36), Gravity.CENTER));
        FrameLayout back = SyraniaViews.driverIconButton(context, SyraniaIconView.Icon.CHEVRON, INK, 0,
                view -> { if (!saving) listener.back(); }, "Back");
        back.setRotation(180f);
        top.addView(back, new FrameLayout.LayoutParams(dp(44), dp(48), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        page.addView(top, new LayoutParams(-1, dp(44))); space(page, 8);
        center(page, "PARENT ACCOUNT SETUP", 11, 0xff6686c8, false); space(page, 6);
        center(page, "Add your child", 24, INK, true); space(page, 6);
        center(page, "A few details to get started.", 14, 0xff43517d, false);

        section(page, "Guardian information", 18);
        guardian = input("Guardian full name");
        // optString yields an empty string for a missing key, so a fresh draft starts with empty
        // fields.
        guardian.setText(restored.optString("parentName"));
        labelled(page, "Guardian name", control(guardian, SyraniaIconView.Icon.ACCOUNT), 0);
        relationship = dropdown(restored.optString("parentRelationship"), "Select relationship",
                new String[]{"Mother","Father","Grandmother","Grandfather","Aunt","Uncle","Guardian","Other"},
                "Relationship to child");
        labelled(page, "Relationship to child", control(relationship, SyraniaIconView.Icon.PASSENGERS), 10);

        childrenBox = column(); page.addView(childrenBox);
        // The first child is always created from the flat keys; grade defaults to "Kinder", which
        // dropdown then clears if levels does not contain it.
        addChild(restored.optString("childName"), restored.optString("childGrade", "Kinder"),
                restored.optString("childSchool"));
        try {
            // additionalChildren is stored as a JSON string, not a nested array, matching what
            // draft() writes; unparseable text or a non-object entry ends the loop silently and
            // keeps the children added so far.
            JSONArray additional = new JSONArray(restored.optString("additionalChildren", "[]"));
            // The size check caps the total at 10 children including the first, the same limit the
            // add button enforces.
            for (int i = 0; i < additional.length() && children.size() < 10; i++) {
                JSONObject item = additional.getJSONObject(i);
                addChild(item.optString("fullName"), item.optString("grade", "Kinder"), item.optString("school"));
            }
        } catch (Exception ignored) { }

        section(page, "Pickup location", 18);
        pickupHelp = SyraniaViews.text(context, "Set the exact home pickup point on the map.", 14, SOFT, false);
        page.addView(pickupHelp); space(page, 10);
        EditText pickupSearch = input("Search address or landmark");
        page.addView(control(pickupSearch, SyraniaIconView.Icon.LOCATION),
                new LayoutParams(-1, dp(48)));
        LinearLayout pickupResults = column(); pickupResults.setVisibility(View.GONE);
        // The host wires the address search and its result list; this view does not touch
        // pickupResults again after handing it over.
        page.addView(pickupResults); listener.attachPickupSearch(pickupSearch, pickupResults); space(page, 6);

        mapFrame = new FrameLayout(context); mapFrame.setBackground(SyraniaViews.bg(0xffe7f0f5, dp(14), 0, 0));
        // Clipping to the outline lets the rounded background trim the map's corners.
        mapFrame.setClipToOutline(true); mapFrame.addView(interactiveMap, new FrameLayout.LayoutParams(-1, -1));
        page.addView(mapFrame, new LayoutParams(-1, dp(104)));
        pinButton = SyraniaViews.button(context, "⊙  Set exact pin", Color.WHITE, SyraniaViews.BLUE);
        pinButton.setTextSize(12); pinButton.setPadding(dp(10), 0, dp(10), 0); pinButton.setElevation(dp(3));
        FrameLayout.LayoutParams pinParams = new FrameLayout.LayoutParams(-2, dp(40), Gravity.TOP | Gravity.END);
        pinParams.setMargins(dp(6), dp(6), dp(6), 0);
        mapFrame.addView(pinButton, pinParams);
        // Toggles between the compact and enlarged map heights set in expandMap.
        pinButton.setOnClickListener(view -> expandMap(!expanded));
        // Shows the saved pickup address; the field is package-visible, so code outside this class
        // can update it.
        pinLabel = SyraniaViews.text(context, restored.optString("pickupAddress"), 12, SOFT, false);
        pinLabel.setMaxLines(3); pinLabel.setPadding(0, dp(6), 0, dp(4)); page.addView(pinLabel);

        Button current = SyraniaViews.button(context, "⊙  Use current location", Color.WHITE, SyraniaViews.BLUE);
        current.setTextSize(15); current.setTypeface(Typeface.DEFAULT);
        current.setBackground(SyraniaViews.bg(Color.WHITE, dp(13), 0xffb8d0fa, dp(1)));
        current.setOnClickListener(view -> { if (!saving) listener.currentLocation(); });
        page.addView(current, new LayoutParams(-1, dp(48)));
        LinearLayout addRow = SyraniaViews.row(context); View leftLine = line(); View rightLine = line();
        addRow.addView(leftLine, new LayoutParams(0, dp(1), 1f));
        Button add = SyraniaViews.button(context, "＋  Add another child", 0, SyraniaViews.BLUE);
        add.setTextSize(14); add.setPadding(dp(12), 0, dp(12), 0);
        add.setOnClickListener(view -> {
            if (saving) return;
            // Same 10-child cap as the restore loop in the constructor.
            if (children.size() >= 10) { Toast.makeText(context, "You can add up to 10 children during setup.", Toast.LENGTH_SHORT).show(); return; }
            // A new child starts blank with grade "Kinder"; the help text is refreshed because
            // with more than one child it describes a shared pickup point.
            addChild("", "Kinder", ""); updatePickupHelp(); notifyChanged();
        });
        addRow.addView(add, new LayoutParams(-2, dp(50)));
        addRow.addView(rightLine, new LayoutParams(0, dp(1), 1f));
        space(page, 8); page.addView(addRow);

        LinearLayout bottom = column(); bottom.setPadding(dp(12), dp(8), dp(12), dp(10));
        bottom.setBackgroundColor(Color.WHITE); continueButton = SyraniaViews.button(context, "Continue", SyraniaViews.BLUE, Color.WHITE);
        continueButton.setBackground(SyraniaViews.gradient(0xff006aff, 0xff0858ef, dp(13)));
        continueButton.setOnClickListener(view -> {
            if (saving) return;
            // The first problem found is shown and nothing is submitted; on success submit
            // receives the same draft that changed would.
            String error = validationError();
            if (error != null) { Toast.makeText(context, error, Toast.LENGTH_LONG).show(); return; }
            listener.submit(draft());
        });
        bottom.addView(continueButton, new LayoutParams(-1, dp(48))); space(bottom, 8);
        center(bottom, "Connect your school service later in the app.", 12, SOFT, false);
        addView(bottom, new LayoutParams(-1, -2));
        // Watching the guardian field only now keeps the restored text from firing a change; ready
        // then enables notifications, and the map starts compact.
        watch(guardian); ready = true; updatePickupHelp(); listener.compactMap(true);
    }

    private LinearLayout column() { LinearLayout c = new LinearLayout(getContext()); c.setOrientation(VERTICAL); return c; }
    private int dp(float v) { return SyraniaViews.dp(getContext(), v); }
    private void space(LinearLayout parent, int height) { parent.addView(SyraniaViews.gap(getContext(), height)); }
    private View line() { View v = new View(getContext()); v.setBackgroundColor(LINE); return v; }
    private void center(LinearLayout parent, String text, int sp, int color, boolean bold) {
        TextView t = SyraniaViews.text(getContext(), text, sp, color, bold); t.setGravity(Gravity.CENTER);
        parent.addView(t, new LayoutParams(-1, -2));
    }
    private void section(LinearLayout parent, String text, int top) {
        space(parent, top); parent.addView(SyraniaViews.text(getContext(), text, 18, INK, true)); space(parent, 8);
    }
    private EditText input(String hint) {
        // Words are capitalised, and the background is cleared because the surrounding control row
        // draws the border.
        EditText e = SyraniaViews.field(getContext(), hint, android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        e.setTextSize(15); e.setTextColor(INK); e.setHintTextColor(0xff808ba8); e.setMinWidth(0); e.setMinimumWidth(0);
        e.setMinHeight(0); e.setId(View.generateViewId()); e.setPadding(dp(10), 0, dp(8), 0); e.setBackgroundColor(0); return e;
    }
    /**
     * Builds a bordered row with the leading icon at child index 0 and the field at index 1, which
     * labelled relies on. For a non-EditText field, such as a dropdown, a chevron is added and a
     * tap anywhere on the row is forwarded to the field's own click handler.
     */
    private View control(TextView field, SyraniaIconView.Icon icon) {
        LinearLayout row = SyraniaViews.row(getContext()); row.setBackground(SyraniaViews.bg(Color.WHITE, dp(13), LINE, dp(1)));
        row.setPadding(dp(12), 0, dp(7), 0);
        SyraniaIconView leading = new SyraniaIconView(getContext(), icon, 0xff7c86a3);
        leading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(leading, new LayoutParams(dp(20), dp(20)));
        row.addView(field, new LayoutParams(0, -1, 1f));
        if (!(field instanceof EditText)) {
            SyraniaIconView down = new SyraniaIconView(getContext(), SyraniaIconView.Icon.CHEVRON, INK);
            down.setRotation(90);
            row.addView(down, new LayoutParams(dp(16), dp(16)));
            row.setOnClickListener(view -> field.performClick());
        }
        return row;
    }
    private void labelled(LinearLayout parent, String text, View control, int top) {
        space(parent, top); TextView label = SyraniaViews.text(getContext(), text, 14, INK, false);
        // Child 1 of a control row is the field, so the label's labelFor points at it instead of
        // the icon; any other view is used as it is.
        View field = control instanceof ViewGroup ? ((ViewGroup) control).getChildAt(1) : control;
        label.setLabelFor(field.getId());
        parent.addView(label); space(parent, 5); parent.addView(control, new LayoutParams(-1, dp(48)));
    }
    private TextView dropdown(String value, String hint, String[] options, String label) {
        TextView t = SyraniaViews.text(getContext(), "", 15, INK, false); t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(10), 0, dp(2), 0); t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // A saved value not among the options becomes empty, so the tag is always either "" or one
        // of the options; the hint appears only as text, never as the tag.
        boolean exists = false; for (String option : options) if (option.equals(value)) exists = true;
        if (!exists) value = "";
        t.setTag(value); t.setId(View.generateViewId());
        t.setText(!value.isEmpty() ? value : hint); t.setContentDescription(label + ": " + t.getText());
        t.setFocusable(true);
        t.setOnClickListener(view -> {
            if (saving) return;
            // Finds the preselected index from the tag; -1, as with a blank new child, opens the
            // dialog with nothing checked.
            int selected = -1; for (int i = 0; i < options.length; i++) if (options[i].equals(t.getTag())) selected = i;
            new AlertDialog.Builder(getContext()).setTitle(label)
                .setSingleChoiceItems(options, selected, (dialog, which) -> {
                    // Tag, visible text and spoken description are updated together before the
                    // change is reported.
                    t.setTag(options[which]); t.setText(options[which]); t.setContentDescription(label + ": " + options[which]);
                    dialog.dismiss(); notifyChanged();
                }).setNegativeButton("Cancel", null).show();
        });
        return t;
    }
    private void addChild(String name, String grade, String school) {
        // Only children added after the first get the "Another child" header and a Remove button,
        // so the first child can never be removed and always fills the flat keys in draft().
        ChildFields c = new ChildFields(); c.box = column(); section(c.box, children.isEmpty() ? "Child details" : "Another child", 18);
        c.name = input("Enter child’s name"); c.name.setText(name);
        c.grade = dropdown(grade, "Select", levels, "Grade level"); c.school = input("Search school");
        c.school.setText(school);
        LinearLayout row = SyraniaViews.row(getContext());
        LinearLayout leftColumn = column(), rightColumn = column();
        labelled(leftColumn, "Child’s name", control(c.name, SyraniaIconView.Icon.ACCOUNT), 0);
        labelled(rightColumn, "Grade level", control(c.grade, SyraniaIconView.Icon.GRADUATION), 0);
        // Name and grade sit side by side at a 1.35 to 1 width ratio unless the font scale exceeds
        // 1.3 or the screen is narrower than 360dp, in which case they stack at full width.
        boolean stacked = getResources().getConfiguration().fontScale > 1.30f ||
                getResources().getConfiguration().screenWidthDp < 360;
        row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (stacked) {
            row.addView(leftColumn, new LayoutParams(-1, -2)); space(row, 10);
            row.addView(rightColumn, new LayoutParams(-1, -2));
        } else {
            row.addView(leftColumn, new LayoutParams(0, -2, 1.35f));
            LayoutParams right = new LayoutParams(0, -2, 1f); right.leftMargin = dp(10);
            row.addView(rightColumn, right);
        }
        c.box.addView(row);
        labelled(c.box, "School", control(c.school, SyraniaIconView.Icon.SCHOOL), 10);
        // Suggestions for this child's school appear directly under its field.
        LinearLayout results = column(); c.box.addView(results); attachSchool(c.school, results);
        if (!children.isEmpty()) {
            Button remove = SyraniaViews.button(getContext(), "Remove child", 0, SOFT); remove.setTextSize(12);
            remove.setOnClickListener(view -> {
                // The child leaves both the list and the layout, and the remaining children keep
                // their order in draft().
                if (saving) return; children.remove(c); childrenBox.removeView(c.box); updatePickupHelp(); notifyChanged();
            });
            c.box.addView(remove, new LayoutParams(-1, dp(44)));
        }
        children.add(c); childrenBox.addView(c.box);
        watch(c.name); watch(c.school);
    }
    /**
     * After attachment every text edit sends a new draft through notifyChanged.
     */
    private void watch(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { notifyChanged(); }
        });
    }
    private void attachSchool(EditText field, LinearLayout results) {
        // A one-slot array lets the watcher replace its queued search from inside the inner class;
        // each school field gets its own slot, so fields debounce independently.
        Runnable[] pending = new Runnable[1];
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Each edit cancels the queued lookup and clears old suggestions before posting a
                // new one 400 ms later, so typing "sch" then "scho" in quick succession sends only
                // "scho".
                if (pending[0] != null) handler.removeCallbacks(pending[0]);
                results.removeAllViews(); String query = s.toString().trim();
                // Queries under two characters after trimming are skipped; a TRUE tag marks text
                // set by picking a suggestion, so that setText does not reopen the list.
                if (query.length() < 2 || Boolean.TRUE.equals(field.getTag())) return;
                pending[0] = () -> listener.schoolSuggestions(query, suggestions -> {
                    // Late results are dropped if saving has started, the view has left the
                    // window, the field's text no longer matches this query, or the field has lost
                    // focus.
                    if (saving || !isAttachedToWindow() || !query.equals(field.getText().toString().trim()) || !field.hasFocus()) return;
                    results.removeAllViews();
                    for (SchoolLocationPickerView.Suggestion suggestion : suggestions) {
                        TextView option = SyraniaViews.text(getContext(), suggestion.title + "\n" + suggestion.address, 13, INK, false);
                        option.setPadding(dp(12), dp(12), dp(12), dp(12));
                        option.setBackground(SyraniaViews.bg(Color.WHITE, dp(8), LINE, dp(1)));
                        // The tag is TRUE only around setText so the watcher skips a new search,
                        // then cleared so later typing searches again; clearing focus also makes
                        // any still-running lookup discard its results.
                        option.setOnClickListener(view -> { field.setTag(Boolean.TRUE); field.setText(suggestion.title); field.setTag(null); results.removeAllViews(); field.clearFocus(); });
                        results.addView(option, new LayoutParams(-1, -2));
                    }
                });
                handler.postDelayed(pending[0], 400);
            }
        });
    }
    private void updatePickupHelp() { if (pickupHelp != null) pickupHelp.setText(children.size() > 1 ? "Shared home pickup point for these children. You can edit each one later." : "Set the exact home pickup point on the map."); }
    /**
     * Enlarged height is 300dp and compact is 104dp; compactMap receives the opposite of value,
     * and the call is ignored while saving.
     */
    void expandMap(boolean value) { if (saving) return; expanded = value; mapFrame.getLayoutParams().height = dp(value ? 300 : 104); mapFrame.requestLayout(); pinButton.setText(value ? "Done" : "⊙  Set exact pin"); listener.compactMap(!value); }
    /**
     * Only the guardian, child name and school fields and Continue are disabled; dropdowns and the
     * other buttons stay enabled but their handlers check saving themselves.
     */
    void setSaving(boolean value) { saving = value; guardian.setEnabled(!value); for (ChildFields c : children) { c.name.setEnabled(!value); c.school.setEnabled(!value); } continueButton.setEnabled(!value); continueButton.setText(value ? "Creating account…" : "Continue"); }
    /**
     * Nothing is sent during construction or while saving.
     */
    private void notifyChanged() { if (ready && !saving) listener.changed(draft()); }
    /**
     * Children after the first go into a JSONArray stored as a string under additionalChildren,
     * the form the constructor parses; relationship and grade tags are written as they are, ""
     * when unselected. Any JSONException leaves a partly filled object.
     */
    JSONObject draft() {
        JSONObject remembered = new JSONObject();
        try { remembered.put("parentName", guardian.getText().toString().trim()).put("parentRelationship", relationship.getTag());
            JSONArray additional = new JSONArray();
            for (int i = 0; i < children.size(); i++) { ChildFields c = children.get(i); if (i == 0) remembered.put("childName", c.name.getText().toString().trim()).put("childGrade", c.grade.getTag()).put("childSchool", c.school.getText().toString().trim());
                else additional.put(new JSONObject().put("fullName", c.name.getText().toString().trim()).put("grade", c.grade.getTag()).put("school", c.school.getText().toString().trim())); }
            remembered.put("additionalChildren", additional.toString());
        } catch (Exception ignored) { }
        return remembered;
    }
    /**
     * Checks in a fixed order and returns the first message: guardian name, relationship, then for
     * each child its name, a duplicate name, grade and school; null means valid. Focus moves only
     * for the text-field errors, and names clash case-insensitively after trimming, so "Kid One"
     * and "kid one" are rejected.
     */
    String validationError() {
        if (guardian.getText().toString().trim().length() < 2) { guardian.requestFocus(); return "Enter the guardian’s complete name."; }
        // The dropdown tag is always a String, so this is true only when nothing has been
        // selected.
        if (String.valueOf(relationship.getTag()).isEmpty()) return "Select your relationship to the child.";
        HashSet<String> names = new HashSet<>();
        for (ChildFields c : children) { String name = c.name.getText().toString().trim(); if (name.length() < 2) { c.name.requestFocus(); return "Enter each child’s complete name."; }
            if (!names.add(name.toLowerCase(Locale.ROOT))) return "Each child must have a different full name.";
            if (String.valueOf(c.grade.getTag()).isEmpty()) return "Select each child’s grade or college year.";
            if (c.school.getText().toString().trim().length() < 2) { c.school.requestFocus(); return "Enter each child’s school."; } }
        return null;
    }
    /**
     * Cancels queued school lookups when the view leaves the window; results that still arrive
     * later are dropped by the isAttachedToWindow check.
     */
    @Override protected void onDetachedFromWindow() { handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow(); }
}
