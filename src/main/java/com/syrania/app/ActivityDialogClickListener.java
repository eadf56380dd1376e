package com.syrania.app;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

// Click listener that forwards to a MainActivity lambda.
public final class ActivityDialogClickListener implements View.OnClickListener {
    /**
     * Each field is set once in the constructor, so every click sees the same captured values.
     */
    public final MainActivity activity;
    public final Dialog dialog;
    public final JSONObject object;
    public final Button button;
    public final Button button1;

    public ActivityDialogClickListener(MainActivity activity, Dialog dialog, JSONObject object, Button button, Button button1) {
        this.activity = activity;
        this.dialog = dialog;
        this.object = object;
        this.button = button;
        this.button1 = button1;
    }

    @Override
    public final void onClick(View view) {
        // Passes the captured dialog, JSON object and both buttons together with the clicked view,
        // in the same order as the constructor stored them.
        MainActivity.$r8$lambda$jdfEKjo49jbU__gVZJ7RLzOCoKU(activity, dialog, object, button, button1, view);
    }
}
