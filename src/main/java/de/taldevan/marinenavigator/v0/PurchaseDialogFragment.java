/*
 * Passes a purchase to the dialog through the fragment's arguments only. newInstance stores a
 * title and the purchase's raw JSON and signature there, and onCreateDialog rebuilds the Purchase
 * from those strings to build the message: its product ids, order id and formatted purchase time.
 */
package de.taldevan.marinenavigator.v0;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the details of an owned purchase.
 */
public class PurchaseDialogFragment extends DialogFragment {

    private static final String TAG = PurchaseDialogFragment.class.getName();

    /**
     * The purchase goes in the bundle as its JSON and signature, so it survives when the framework
     * recreates the fragment through its no-argument constructor. A null purchase shows no details.
     */
    public static PurchaseDialogFragment newInstance(String title, Purchase purchase) {
        PurchaseDialogFragment fragment = new PurchaseDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        if (purchase != null) {
            bundle.putString("json", purchase.getOriginalJson());
            bundle.putString("signature", purchase.getSignature());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message stays empty when no JSON was stored or the JSON fails to parse, so the
        // dialog then shows only the title and the OK button.
        String message = "";
        String json = getArguments().getString("json");
        if (json != null) {
            try {
                Purchase purchase = new Purchase(json, getArguments().getString("signature"));
                // Several product ids of one purchase are joined with a comma and a space. The
                // purchase time is in milliseconds since the epoch, as Date expects, and is
                // formatted in the device locale's default date and time style.
                message = "Product: " + TextUtils.join(", ", purchase.getSkus())
                        + "\nOrder: " + purchase.getOrderId()
                        + "\nPurchased: " + DateFormat.getDateTimeInstance().format(new Date(purchase.getPurchaseTime()));
            } catch (JSONException e) {
                // A parse failure is only logged, and the dialog still opens with the empty
                // message.
                Log.e(TAG, "Invalid purchase data", e);
            }
        }
        // Passing a null listener to the OK button means a click just dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getArguments().getString("title"))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
    }
}
