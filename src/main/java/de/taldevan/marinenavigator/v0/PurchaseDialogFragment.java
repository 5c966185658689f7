package de.taldevan.marinenavigator.v0;

import android.app.DialogFragment;

public class PurchaseDialogFragment extends DialogFragment {
    public static PurchaseDialogFragment newInstance(String str, com.android.billingclient.api.Purchase billingItem) {
        return null;
    }
}
