package de.taldevan.marinenavigator.v0;

import android.app.Activity;

import java.util.List;

public class PurchaseManager {

    public interface PurchaseListener {
    }

    public PurchaseManager(Activity activity, PurchaseListener purchaseListener) {
    }

    public List<com.android.billingclient.api.Purchase> getPurchases() {
        return null;
    }

    public boolean isSupported() {
        return false;
    }

    public void connect() {
    }

    public void restore(String str) {
    }

    public void destroy() {
    }
}
