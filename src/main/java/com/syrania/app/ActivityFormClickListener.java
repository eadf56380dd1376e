/*
 * Bundles the driver setup form's views so one click handler can pass them on. The constructor
 * captures the activity, a JSON object, nine input and label views and a button, and onClick hands
 * them all, plus the clicked view, to the static MainActivity.submitDriverForm. The listener reads
 * no field values itself and keeps no state beyond these final references.
 */
package com.syrania.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

// Click listener that forwards the driver setup form to MainActivity.submitDriverForm.
public final class ActivityFormClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject acceptanceOrProfile;
    public final EditText serviceName;
    public final EditText driverName;
    public final TextView honorific;
    public final EditText driverMobile;
    public final TextView vehicleType;
    public final EditText vehicleName;
    public final EditText plateNumber;
    public final EditText pickupTime;
    public final Button button;

    public ActivityFormClickListener(MainActivity activity, JSONObject acceptanceOrProfile, EditText serviceName, EditText driverName, TextView honorific, EditText driverMobile, TextView vehicleType, EditText vehicleName, EditText plateNumber, EditText pickupTime, Button button) {
        this.activity = activity;
        this.acceptanceOrProfile = acceptanceOrProfile;
        this.serviceName = serviceName;
        this.driverName = driverName;
        this.honorific = honorific;
        this.driverMobile = driverMobile;
        this.vehicleType = vehicleType;
        this.vehicleName = vehicleName;
        this.plateNumber = plateNumber;
        this.pickupTime = pickupTime;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match submitDriverForm's parameter list exactly; several neighbours
        // share the EditText type, so a swap would still compile but send the wrong field.
        MainActivity.submitDriverForm(activity, acceptanceOrProfile, serviceName, driverName, honorific, driverMobile, vehicleType, vehicleName, plateNumber, pickupTime, button, view);
    }
}
