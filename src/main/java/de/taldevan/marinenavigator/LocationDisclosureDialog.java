/*
 * Shows a modal notice before asking for location permissions; its single OK button requests fine
 * and background location access together. Because the dialog is not cancelable, the permission
 * request is reached only through OK.
 */
package de.taldevan.marinenavigator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import de.taldevan.marinenavigator2serial.R;

public class LocationDisclosureDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getActivity().getString(R.string.location_update_disclosure_title))
                .setMessage(getActivity().getString(R.string.location_update_disclosure_message))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                        // The outcome arrives in the host activity's onRequestPermissionsResult
                        // with request code 0.
                        ActivityCompat.requestPermissions(getActivity(), permissions, 0);
                    }
                })
                .create();

        return dialog;
    }
}
