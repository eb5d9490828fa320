/*
 * Wraps a billing client to answer one question: was the listener's donation SKU bought.
 * startSetup connects, then queries in-app purchases and passes them to
 * BillingManager.isPurchased. A failed setup, a failed query or a disconnect answers false. Every
 * result goes through answer, which posts to the main looper and delivers at most once, and
 * dispose stops delivery and ends the connection.
 */
package com.alvatix.timeuntil.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvatix.timeuntil.BillingManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Collections;
import java.util.List;

/**
 * Asks the billing service whether the listener's donation SKU was bought. The answer comes once,
 * on the main thread; true only when the service reports that SKU PURCHASED.
 */
public class LicenseChecker {
    public interface OnDonationCheckedListener {
        /** The SKU whose purchase counts as a donation. */
        String donationSku();

        void onChecked(boolean donated);
    }

    private final BillingClient billingClient;
    /** Kept as given; the billing service's answer alone decides. */
    private final String base64Key;
    /**
     * Both flags are read in the posted runnable. answered makes the first answer win, so a
     * disconnect that follows a delivered result is dropped.
     */
    private boolean answered, disposed;

    public LicenseChecker(Context context, String base64Key) {
        this.base64Key = base64Key;
        // Nothing is bought here, so purchase updates are ignored.
        billingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            }
        }).enablePendingPurchases().build();
    }

    public void startSetup(final OnDonationCheckedListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    answer(listener, false);
                    return;
                }
                // Runs only after a successful setup; singletonList gives isPurchased the one SKU
                // to look for.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        answer(listener, result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && BillingManager.isPurchased(purchases, Collections.singletonList(listener.donationSku())));
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                answer(listener, false);
            }
        });
    }

    /** Ends the connection; no answer is delivered afterwards. */
    public void dispose() {
        disposed = true;
        billingClient.endConnection();
    }

    private void answer(final OnDonationCheckedListener listener, final boolean donated) {
        // Posting moves the callback to the main thread, whatever thread the billing library
        // called from. It also means a dispose made on the main thread before the runnable runs is
        // already seen by it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!answered && !disposed) {
                    answered = true;
                    listener.onChecked(donated);
                }
            }
        });
    }
}
