/*
 * Builds an alert dialog whose title and message travel in the fragment's argument bundle, so they
 * survive the fragment being recreated. Confirming asks the host activity's purchase manager to
 * restore the "ais" item; declining only dismisses the dialog.
 */
package de.taldevan.marinenavigator.ais;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.v0.PurchaseManager;

public class PurchaseDialogFragment extends DialogFragment {

    private static final String TAG = PurchaseDialogFragment.class.getName();

    /**
     * Use this factory instead of the constructor; onCreateDialog reads the same "title" and
     * "message" keys back, so both places must change together.
     */
    public static PurchaseDialogFragment newInstance(String title, String message) {
        PurchaseDialogFragment fragment = new PurchaseDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is only filled when the fragment came from newInstance, so this relies on
        // that factory having been used.
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requires the host activity to be a MarineNavigator, otherwise the cast
                        // throws; a null manager is only logged and nothing else happens.
                        PurchaseManager purchaseManager = ((MarineNavigator) getActivity()).getPurchaseManager();
                        if (purchaseManager != null) {
                            purchaseManager.restore("ais");

                        } else {
                            Log.e(TAG, "IAB not available.");
                        }
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
