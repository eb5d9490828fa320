/*
 * Callback receiving whether a premium purchase was found.
 */
package com.alvatix.timeuntil;

/**
 * Answer of BillingManager.checkPremium, delivered on the main thread.
 */
public interface PremiumListener {
    void onResult(boolean premiumPurchased);
}
