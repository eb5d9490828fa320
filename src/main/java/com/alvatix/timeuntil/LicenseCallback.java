/*
 * Supplies the donation SKU to LicenseChecker and records a positive donation answer on
 * ImageEditingwidget.
 */
package com.alvatix.timeuntil;

import android.content.Context;

import com.alvatix.timeuntil.licensing.LicenseChecker;

/**
 * Marks ImageEditingwidget donated when the billing service reports its donation SKU bought, and
 * stores the flag it compares on later opens. A false answer changes nothing.
 */
class LicenseCallback implements LicenseChecker.OnDonationCheckedListener {
    private final ImageEditingwidget activity;

    LicenseCallback(ImageEditingwidget activity) {
        this.activity = activity;
    }

    @Override
    public String donationSku() {
        // Read on every call, so it reflects the activity's current donatePackage.
        return activity.donatePackage;
    }

    @Override
    public void onChecked(boolean donated) {
        if (donated) {
            activity.markDonated();
            // Stored in the "opfer" file under "ofrenda", as a value built from the activity's
            // offering field.
            activity.getSharedPreferences("opfer", Context.MODE_PRIVATE).edit()
                    .putString("ofrenda", "die" + "heilige" + activity.offering).apply();
        }
    }
}
