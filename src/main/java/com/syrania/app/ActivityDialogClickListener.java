package com.syrania.app;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

// Click listener that forwards a child dialog's attendance buttons to MainActivity.submitAttendance.
public final class ActivityDialogClickListener implements View.OnClickListener {
    /**
     * Each field is set once in the constructor, so every click sees the same captured values.
     */
    public final MainActivity activity;
    public final Dialog dialog;
    public final JSONObject child;
    public final Button ridingButton;
    public final Button notRidingButton;

    public ActivityDialogClickListener(MainActivity activity, Dialog dialog, JSONObject child, Button ridingButton, Button notRidingButton) {
        this.activity = activity;
        this.dialog = dialog;
        this.child = child;
        this.ridingButton = ridingButton;
        this.notRidingButton = notRidingButton;
    }

    @Override
    public final void onClick(View view) {
        // Passes the captured dialog, child and both buttons together with the clicked view,
        // in the same order as the constructor stored them.
        MainActivity.submitAttendance(activity, dialog, child, ridingButton, notRidingButton, view);
    }
}
