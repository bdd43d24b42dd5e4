/*
 * Wraps a Play Billing client for a single in-app product. The constructor starts the connection;
 * once setup reports OK, it marks the helper connected, reinstalls the activity and listener, and
 * calls onConnected. Callers then use queryOwned to check ownership, querySkuDetails to load
 * product details, and launchPurchase to buy, which re-checks existing purchases before opening
 * the purchase screen. Purchase results come back through onPurchasesUpdated, which acknowledges
 * new purchases, stores the purchased flag in SettingsDatabase and reports user-facing messages
 * through the listener's onSnackbar. The activity and listener fields are shared by all these
 * callbacks and cleared by disconnect, so most handlers check them for null before use.
 */
package com.obvelio.vToggle;

import android.app.Activity;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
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
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper implements PurchasesUpdatedListener {
    /**
     * Becomes true only when setup finishes with OK, and false again when the service disconnects;
     * queryOwned and launchPurchase check it before calling the client.
     */
    private boolean connected;
    private BillingClient billingClient;
    /**
     * Used to resolve strings and colors and to launch the purchase screen; disconnect sets it to
     * null, after which messages are dropped.
     */
    private Activity activity;
    private BillingListener listener;

    /**
     * Events delivered to the screen that owns the helper; onSnackbar receives a resolved string
     * and color value, not resource ids.
     */
    public interface BillingListener {
        void onConnected();
        void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList);
        void onPurchaseCompleted(Purchase purchase, int purchaseState);
        void onSnackbar(String message, int color, int length);
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    BillingHelper(final Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        if (!connected) {
            // The helper registers itself as the purchases listener, so every purchase flow result
            // arrives in onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                    Log.e("DB", "billing no connection");
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Any setup result other than OK leaves connected false and sends no
                    // onConnected, so ownership queries and purchase launches stay blocked.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        connected = true;
                        // Restores the constructor arguments captured by this anonymous class,
                        // replacing anything passed to setCallbacks before setup finished.
                        setCallbacks(activity, listener);
                        if (BillingHelper.this.listener != null) BillingHelper.this.listener.onConnected();
                        Log.e("DB", "billing ready");
                    }
                }
            });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
            }
        } else {
            // Zero means "no message": codes without a case below keep both at zero, so they are
            // only logged and no snackbar appears.
            int id = 0;
            int color = 0;
            switch (responseCode) {
                case BillingClient.BillingResponseCode.USER_CANCELED: {
                    id = R.string.paymentSnackar_canceled;
                    color = R.color.snackbarPaymentCanceled;
                    break;
                }
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                    id = R.string.paymentSnackar_owned;
                    color = R.color.snackbarPaymentOwned;
                    break;
                }
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
                    id = R.string.paymentSnackar_unavailable;
                    color = R.color.snackbarPaymentUnavailable;
                    break;
                }
                case BillingClient.BillingResponseCode.ERROR: {
                    id = R.string.paymentSnackar_declined;
                    color = R.color.snackbarPaymentDeclined;
                    break;
                }
                default: {
                    Log.e("DB", "Billing error. Response code: " + billingResult.getResponseCode());
                    break;
                }
            }
            if (id != 0 && color != 0) showSnackbar(id, color, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * When not connected, no query is made and the callback is never called, so callers must cope
     * with getting no answer.
     */
    void queryOwned(final ResultCallback<Boolean> callback) {
        if (connected && billingClient != null) {
            billingClient.queryPurchasesAsync(
                    BillingClient.SkuType.INAPP,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            handleOwnedPurchases(callback, billingResult, list);
                        }
                    }
            );
        }
    }

    /**
     * Asks for details of the one product id; the response goes to handleSkuDetails, which hands
     * the list to the listener or shows the unavailable message.
     */
    void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("premium_1");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        handleSkuDetails(billingResult, skuDetailsList);
                    }
                });
    }

    /**
     * Existing purchases are queried first, so an item that is already owned or still pending
     * produces a message instead of a second purchase screen.
     */
    void launchPurchase(SkuDetails skuDetails) {
        if (connected && skuDetails != null) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    launchIfNotOwned(skuDetails, billingResult, list);
                }
            });
        } else {
            Log.e("DB", "billing: not connected");
            showSnackbar(R.string.paymentSnackar_unavailable, R.color.snackbarPaymentUnavailable, Snackbar.LENGTH_LONG);
        }
    }
    /**
     * Compares only the first product id of each purchase. For example, a PURCHASED purchase for
     * premium_1 shows the owned message and returns, and a PENDING one shows the pending message;
     * if nothing matches, the purchase screen opens on the stored activity.
     */
    private void launchIfNotOwned(SkuDetails skuDetails, BillingResult billingResult, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSkus().get(0).equals(skuDetails.getSku())) {
                showSnackbar(R.string.paymentSnackar_owned, R.color.snackbarPaymentOwned, Snackbar.LENGTH_LONG);
                return;
            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING && purchase.getSkus().get(0).equals(skuDetails.getSku())) {
                showSnackbar(R.string.paymentSnackar_pending, R.color.snackbarPaymentPending, Snackbar.LENGTH_LONG);
                return;
            }
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Turns resource ids into a string and a color through the activity, and drops the message
     * when the activity or listener is null, as it is after disconnect.
     */
    private void showSnackbar(int id, int color, int length) {
        if (listener != null && activity != null) {
            listener.onSnackbar(activity.getResources().getString(id), ContextCompat.getColor(activity, color), length);
        }
    }

    /**
     * Runs when the acknowledgement responds to a fresh purchase: it shows the success message,
     * tells the listener the state is PURCHASED, and stores the purchased flag unless the activity
     * is finishing.
     */
    private void handleNewPurchase(Purchase purchase, BillingResult billingResult) {
        showSnackbar(R.string.paymentSnackar_success, R.color.snackbarPaymentSuccess, Snackbar.LENGTH_LONG);
        if (listener != null) listener.onPurchaseCompleted(purchase, Purchase.PurchaseState.PURCHASED);
        if (activity != null && !activity.isFinishing()) new SettingsDatabase(activity).updatePurchased(true);
    }

    /**
     * Used when the ownership query finds an unacknowledged purchase; it stores the flag and shows
     * the success message, but does not call the listener.
     */
    private void handleAcknowledgeResult(BillingResult billingResult) {
        if (activity != null && !activity.isFinishing()) new SettingsDatabase(activity).updatePurchased(true);
        showSnackbar(R.string.paymentSnackar_success, R.color.snackbarPaymentSuccess, Snackbar.LENGTH_LONG);
    }

    /**
     * A PURCHASED purchase that is already acknowledged produces nothing here, and states other
     * than PURCHASED or PENDING are ignored.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, billingResult -> handleNewPurchase(purchase, billingResult));
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            showSnackbar(R.string.paymentSnackar_pending, R.color.snackbarPaymentPending, Snackbar.LENGTH_LONG);
            if (listener != null) listener.onPurchaseCompleted(purchase, Purchase.PurchaseState.PENDING);
        }
    }

    /**
     * Reports true if any purchase is PURCHASED, without waiting for the acknowledgements started
     * here; the callback runs once, before those return. For example, an empty list or one holding
     * only a PENDING purchase gives false.
     */
    private void handleOwnedPurchases(ResultCallback<Boolean> callback, BillingResult billingResult, List<Purchase> list) {
        boolean purchased = false;
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgeParams =
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                    billingClient.acknowledgePurchase(acknowledgeParams, innerBillingResult -> handleAcknowledgeResult(innerBillingResult));
                }
                purchased = true;
            }
        }
        callback.onResult(purchased);
    }

    /**
     * A null listener also leads to the else branch, but showSnackbar then drops the message as
     * well.
     */
    private void handleSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                skuDetailsList != null && listener != null) {
            listener.onSkuDetailsLoaded(skuDetailsList);
        } else {
            showSnackbar(R.string.paymentSnackar_unavailable, R.color.snackbarPaymentUnavailable, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Clears the activity and listener, so later client callbacks show nothing and store nothing.
     */
    void disconnect() {
        billingClient.endConnection();
        activity = null;
        setCallbacks(null, null);
    }

    void setCallbacks(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
