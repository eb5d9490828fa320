/*
 * Answers whether the user owns a premium in-app product. It connects a billing client, queries
 * its in-app purchases and matches them against SKUs read from the calling activity. Setup, query,
 * disconnect and later purchase callbacks all go through answer, which posts to the main thread. A
 * one-element flag shared by the callbacks of one check lets only the first answer through.
 * isPurchased is the matching rule for both the query and for purchases made later on the same
 * client.
 */
package com.alvatix.timeuntil;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Asks the billing service whether one of PremiumUpgrade's SKUs was bought. Only a purchase the
 * service reports as PURCHASED counts; a failed setup, query or a disconnect answers false.
 */
public class BillingManager {
    /**
     * Holds the client of the most recent checkPremium call; every call overwrites it with a new
     * one.
     */
    static BillingClient billingClient;

    /**
     * Builds a new billingClient, connects and answers the listener once, on the main thread.
     * endConnectionAfterCheck true closes the connection after the answer; false keeps it open
     * for PremiumUpgrade's SKU query and purchase flow. A purchase completed later through this
     * client also answers true.
     */
    static void checkPremium(Activity activity, final PremiumListener listener, final boolean endConnectionAfterCheck) {
        final Collection<String> skus = premiumSkus(activity);
        // A one-element array, so the anonymous callbacks share and flip the same flag. It is read
        // and set only inside answer's posted runnable, on the main thread.
        final boolean[] answered = {false};
        final BillingClient client = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && isPurchased(purchases, skus)) {
                    // Uses a fresh flag instead of answered, so a purchase reported later still
                    // reaches the listener after the check has already answered.
                    answer(listener, new boolean[1], true);
                }
            }
        }).enablePendingPurchases().build();
        billingClient = client;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    answer(listener, answered, false);
                    return;
                }
                // Only in-app products are queried, so a subscription never counts.
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        answer(listener, answered, result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && isPurchased(purchases, skus));
                        // Runs right after answer is called; the answer itself is posted, so the
                        // listener runs later on the main thread.
                        if (endConnectionAfterCheck) client.endConnection();
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Posted after any earlier answer of this check, so it reaches the listener only
                // when nothing answered before it.
                answer(listener, answered, false);
            }
        });
    }

    /**
     * True when one of the purchases is PURCHASED and holds one of the skus.
     */
    public static boolean isPurchased(List<Purchase> purchases, Collection<String> skus) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // A pending or otherwise unfinished purchase does not count. With an empty skus
                // collection, disjoint is always true, so nothing matches.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !Collections.disjoint(purchase.getSkus(), skus)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The SKUs are PremiumUpgrade's fields, its only caller; another activity has none, so it is
     * always answered false.
     */
    private static Collection<String> premiumSkus(Activity activity) {
        if (activity instanceof PremiumUpgrade) {
            PremiumUpgrade upgrade = (PremiumUpgrade) activity;
            // A fixed-size list of the three SKU fields as they are when the check starts.
            return Arrays.asList(upgrade.premiumSku, upgrade.donateSku, upgrade.premium3Sku);
        }
        return Collections.emptyList();
    }

    /**
     * Posts the answer to the main thread; answered keeps it to one answer per check.
     */
    private static void answer(final PremiumListener listener, final boolean[] answered, final boolean premium) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The check and the set both happen on the main thread, so callbacks arriving from
                // other threads still yield a single onResult.
                if (!answered[0]) {
                    answered[0] = true;
                    listener.onResult(premium);
                }
            }
        });
    }
}
