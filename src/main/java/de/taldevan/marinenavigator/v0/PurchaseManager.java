/*
 * Tracks the in-app products the store reports as owned and buys one on request, through one
 * BillingClient for which this object is both the purchase listener and the connection listener.
 * The constructor connects at once, and a successful setup queries the owned purchases. A
 * successful query replaces the list, while each successful purchase update merges into it; both
 * end by giving the PurchaseListener a copy. restore records the wanted product in requestedSku,
 * and the next successful query either finds it owned or looks up its details and launches the
 * purchase flow, whose result comes back through onPurchasesUpdated. All callbacks share the
 * purchases list and requestedSku.
 */
package de.taldevan.marinenavigator.v0;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app purchases over Google Play Billing: knows the owned purchases and buys or restores a
 * product. The listener hears of every change of the owned purchases.
 */
public class PurchaseManager implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = PurchaseManager.class.getName();

    public interface PurchaseListener {
        /**
         * The owned purchases as now known (never null, empty while the store has answered none).
         */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final PurchaseListener purchaseListener;
    private final BillingClient billingClient;
    /**
     * Holds only purchases in the PURCHASED state, as addPurchases filters them; outside code sees
     * copies through getPurchases.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * The product restore() was asked for, bought once the owned purchases are known and it is not
     * among them; null when nothing is asked.
     */
    private String requestedSku;

    public PurchaseManager(Activity activity, PurchaseListener purchaseListener) {
        this.activity = activity;
        this.purchaseListener = purchaseListener;
        // With pending purchases enabled, a pending purchase can still reach addPurchases, but it
        // is skipped there until the store reports it as purchased.
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Connecting in the constructor means the owned purchases are queried as soon as setup
        // succeeds, even if restore is never called.
        connect();
    }

    public List<Purchase> getPurchases() {
        // Returns a copy, so callers and the listener cannot change the tracked list.
        return new ArrayList<>(purchases);
    }

    /**
     * Whether purchases unlock features in this app. They do even while the store can't be
     * reached: the features then stay locked until the store reports them owned.
     */
    public boolean isSupported() {
        return true;
    }

    public void connect() {
        // Only a disconnected client is started, so calling this while a connection is under way
        // or open does not open a second one.
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient.startConnection(this);
        }
    }

    /**
     * Restores the product when the store reports it owned, otherwise starts the store's purchase
     * flow for it.
     */
    public void restore(String sku) {
        // Set before the query or the connection starts, so the asynchronous answer finds it. A
        // second call before that answer replaces the first product.
        requestedSku = sku;
        if (billingClient.isReady()) {
            queryPurchases();
        } else {
            // If the client is already connecting, connect does nothing, and the query after that
            // setup picks up requestedSku.
            connect();
        }
    }

    public void destroy() {
        billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        } else {
            Log.e(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
            // The user is told only when a restore was waiting. Clearing requestedSku stops a
            // later successful setup from buying the product without a new request.
            if (requestedSku != null) {
                requestedSku = null;
                Toast.makeText(activity, "Google Play Store not available, purchase not possible", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Nothing reconnects here; the next connect or restore call starts a new connection.
        Log.w(TAG, "Billing service disconnected");
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The list is cleared before merging, so purchases the store no longer reports
                    // drop out. A failed query keeps the old list.
                    purchases.clear();
                    addPurchases(list);
                    if (requestedSku != null) {
                        // The product is copied and cleared before purchase, so a later query,
                        // such as the one after ITEM_ALREADY_OWNED, does not start the flow again.
                        String sku = requestedSku;
                        requestedSku = null;
                        if (!owns(sku)) {
                            purchase(sku);
                        }
                    }
                } else {
                    Log.e(TAG, "Query of purchases failed: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Linear search that is true when any tracked purchase lists the product among its SKUs.
     */
    private boolean owns(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    private void purchase(String sku) {
        // The details are fetched for each purchase because launchBillingFlow takes a SkuDetails
        // object, not a product id.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku)).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Only the first entry is used because exactly one product id was requested. An OK
                // answer with an empty list counts as unavailable.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
                    billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build());
                } else {
                    Log.e(TAG, "Product not available: " + billingResult.getDebugMessage());
                    Toast.makeText(activity, "Product not available", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Keeps the purchases paid for, acknowledges those not yet acknowledged (the store refunds
     * them otherwise) and tells the listener.
     */
    private void addPurchases(List<Purchase> list) {
        if (list != null) {
            for (Purchase purchase : list) {
                // Pending and unspecified purchases are skipped, so they are neither kept nor
                // acknowledged.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Removing before adding replaces an equal purchase already in the list instead of
                // keeping both.
                purchases.remove(purchase);
                purchases.add(purchase);
                if (!purchase.isAcknowledged()) {
                    // The answer is only logged, so a failed acknowledgement is tried again only
                    // when a later query or update reports the purchase still unacknowledged.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.i(TAG, "Acknowledged purchase: " + billingResult.getResponseCode());
                        }
                    });
                }
            }
        }
        // Runs even for a null or fully skipped list, so the listener hears of every successful
        // query and update.
        purchaseListener.onPurchasesUpdated(getPurchases());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            addPurchases(list);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();
        } else {
            // A purchase the user cancelled also ends here and is only logged.
            Log.e(TAG, "Purchase not completed: " + billingResult.getDebugMessage());
        }
    }
}
