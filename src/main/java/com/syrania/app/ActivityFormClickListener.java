package com.syrania.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

// Click listener that forwards to a MainActivity lambda.
public final class ActivityFormClickListener implements View.OnClickListener {
    /**
     * Every field is set once in the constructor and never reassigned, so each click reads the
     * same widgets and JSON object.
     */
    public final MainActivity activity;
    public final JSONObject object;
    public final EditText text;
    public final EditText text1;
    public final TextView label;
    public final EditText text2;
    public final TextView label1;
    public final EditText text3;
    public final EditText text4;
    public final EditText text5;
    public final Button button;

    /**
     * Parameters arrive in the same order that onClick forwards them. Reordering them here without
     * reordering them there would silently swap fields of the same type.
     */
    public ActivityFormClickListener(MainActivity activity, JSONObject object, EditText text, EditText text1, TextView label, EditText text2, TextView label1, EditText text3, EditText text4, EditText text5, Button button) {
        this.activity = activity;
        this.object = object;
        this.text = text;
        this.text1 = text1;
        this.label = label;
        this.text2 = text2;
        this.label1 = label1;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Forwards all ten captured values and the clicked view. The argument order must match the
        // static target exactly, because most of them share the types EditText or TextView.
        MainActivity.$r8$lambda$Bc3cBPIAfiCtU6M7bUV70yZWZ8U(activity, object, text, text1, label, text2, label1, text3, text4, text5, button, view);
    }
}
