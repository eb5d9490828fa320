/*
 * Shows a premium upgrade offer in a dialog whose layout depends on which incentive flag the
 * starting intent carries. A stored purchase stage decides which price text is shown and which
 * in-app product is bought. BillingManager.checkPremium returns the shared billing client through
 * a callback. That callback either marks the user as upgraded or queries product details, and the
 * query's results fill both the price text and skuDetailsList. Tapping the upgrade button starts a
 * billing flow for the product matching the current stage. A looping color animation tints the
 * button, title and icons. Cancelling the dialog finishes the activity.
 */
package com.alvatix.timeuntil;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PremiumUpgrade extends Activity implements View.OnClickListener, DialogInterface.OnCancelListener {

    BillingClient billingClient;
    /**
     * The three product ids queried in querySkuDetails; stage 0 or 1 buys premiumSku, stage 2
     * donateSku, and 3 or any other value premium3Sku.
     */
    String premiumSku = "com.alvatix.tupremium1"; // premium sku variable
    String donateSku = "com.alvatix.tudonate"; // sku variable for donate
    String premium3Sku = "com.alvatix.tupremium3";
    boolean purchaseInProgress = false;
    /**
     * Set by markAlreadyUpgraded; once true, onClick starts no purchase and shows no toast.
     */
    boolean isUpgraded = false;
    ImageView noAdsIcon, backupsIcon, infinityIcon, alarmsIcon, fontsIcon;
    Button upgradeButton;
    TextView priceText, supportDevText, titleText;
    Dialog dialog;
    /**
     * Raw list assigned from the query callback even on a failed response; startPurchase treats
     * null as purchase unavailable.
     */
    List skuDetailsList;
    /**
     * Read from the timerStagedDialog extra in onCreate, which must happen before
     * loadPurchaseStage uses it.
     */
    boolean showStagedDialog;
    /**
     * Selects both the price wording in showPrices and the product in startPurchase.
     */
    int purchaseStage = 1;

    /**
     * Interpolates through four colors over 10 seconds, then reverses, repeating forever.
     */
    private void startColorAnimation() {
        int colorFrom = Color.parseColor("#3b50ce");
        int colorTo = Color.parseColor("#FF2196F3");
        int colorFrom2 = Color.parseColor("#97d1ff");
        int colorTo2 = Color.parseColor("#3b50ce");
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo, colorFrom2, colorTo2);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.setDuration(10000); // milliseconds
        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Every update applies the same color to the button background, title text and all
                // five icon tints, so each of these views must have been found in the dialog.
                upgradeButton.setBackgroundColor((int) animator.getAnimatedValue());
                titleText.setTextColor((int) animator.getAnimatedValue());
                noAdsIcon.setBackgroundTintList(ColorStateList.valueOf((int) animator.getAnimatedValue()));
                backupsIcon.setBackgroundTintList(ColorStateList.valueOf((int) animator.getAnimatedValue()));
                infinityIcon.setBackgroundTintList(ColorStateList.valueOf((int) animator.getAnimatedValue()));
                alarmsIcon.setBackgroundTintList(ColorStateList.valueOf((int) animator.getAnimatedValue()));
                fontsIcon.setBackgroundTintList(ColorStateList.valueOf((int) animator.getAnimatedValue()));
            }

        });
        colorAnimation.start();
    }

    /**
     * Outside touches are ignored for the first second after onCreate; after that they cancel the
     * dialog, which finishes the activity through onCancel.
     */
    private void enableCancelOnTouchOutside() {
        // Make the dialog cancelable on touch outside only after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.setCanceledOnTouchOutside(true);
            }
        }, 1000);
    }

    /**
     * Expects prices[0] premium, prices[1] donate, prices[2] premium3; for stages outside 0 to 3
     * the price text is left unchanged.
     */
    private void showPrices(String[] prices) {
        SpannableString priceString = null;
        switch (purchaseStage) {
            case 3:
                String before = getString(R.string.Before) + " ";
                String now = getString(R.string.Now_only) + " ";
                // Stage 3 shows the premium price struck through and the premium3 price in red.
                priceString = new SpannableString(before + prices[0] + now + prices[2]);
                StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
                // Worked example: with "Before " (7 chars) and "$5.99" (5 chars), the
                // strikethrough covers indices 7 to 12, exactly the old price.
                priceString.setSpan(STRIKE_THROUGH_SPAN, before.length(), before.length() + prices[0].length(), 0);
                ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.rgb(224, 3, 0));
                // The red span starts after the "now" label and runs to the end, covering only the
                // new price.
                priceString.setSpan(fcsRed, before.length() + prices[0].length() + now.length(), priceString.length(), 0);
                break;
            case 2:
                before = getString(R.string.Before) + " ";
                now = getString(R.string.Now_only) + " ";
                priceString = new SpannableString(before + prices[0] + now + prices[1]);
                STRIKE_THROUGH_SPAN = new StrikethroughSpan();
                priceString.setSpan(STRIKE_THROUGH_SPAN, before.length(), before.length() + prices[0].length(), 0);
                fcsRed = new ForegroundColorSpan(Color.rgb(224, 3, 0));
                priceString.setSpan(fcsRed, before.length() + prices[0].length() + now.length(), priceString.length(), 0);
                break;
            case 1:
            case 0:
                // Stages 0 and 1 show a single plain price with no discount styling.
                String only = getString(R.string.Only);
                priceString = new SpannableString(only + " " + prices[0]);
                break;
            default:
                return;

        }
        priceText.setText(priceString);
    }

    /**
     * Each failure path, whether there is no list yet, the product is missing or the launch is
     * refused, shows the same "purchase not available" toast.
     */
    private void startPurchase(int purchaseStage) {
        if (skuDetailsList != null) {
            SkuDetails skuDetails = null;
            String sku;
            switch (purchaseStage) {
                case 3:
                default:
                    sku = premium3Sku;
                    break;
                case 2:
                    sku = donateSku;
                    break;
                case 1:
                case 0:
                    sku = premiumSku;

                    break;

            }
            // Scans the whole list; if an id somehow appeared twice, the last match would be used.
            for (SkuDetails sku1 : ((List<SkuDetails>) skuDetailsList)) {
                if (sku1.getSku().equals(sku)) {
                    skuDetails = sku1;

                }
            }
            if (skuDetails != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // Response code 0 is BillingResponseCode.OK; any other code from launching the
                // flow counts as unavailable.
                if (billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode() != 0) {
                    Toast.makeText(this, R.string.purchasenotavailable, Toast.LENGTH_SHORT).show();

                }
            } else {
                Toast.makeText(this, R.string.purchasenotavailable, Toast.LENGTH_SHORT).show();

            }
        } else {
            Toast.makeText(this, R.string.purchasenotavailable, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Stored stage defaults to 1. A staged launch increments and saves it with a timestamp, then
     * the local copy is decremented. For example, stored 1 with a staged launch saves 2 and uses
     * 1; stored 2 with no staged launch uses 1.
     */
    private void loadPurchaseStage() {
        SharedPreferences preferences = getSharedPreferences("premiumStages", MODE_PRIVATE);
        purchaseStage = preferences.getInt("stage", 1);
        if (showStagedDialog) {
            SharedPreferences.Editor editor = preferences.edit();
            purchaseStage++;
            editor.putInt("stage", purchaseStage);
            editor.putLong("lastStageMillis", System.currentTimeMillis());
            editor.apply();
        }
        purchaseStage--;
    }

    /**
     * Requests details for all three products at once; the callback runs asynchronously after
     * onCreate has returned.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(premiumSku);
        skuList.add(donateSku);
        skuList.add(premium3Sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List paramList) {
                skuDetailsList = paramList;
                if (billingResult.getResponseCode() == 0 && paramList != null) {
                    // A product missing from the response leaves its slot null when showPrices
                    // runs.
                    String[] prices = new String[3];
                    for (SkuDetails sku : ((List<SkuDetails>) paramList)) {
                        if (sku.getSku().equals(premiumSku)) {
                            prices[0] = sku.getPrice();

                        }
                        if (sku.getSku().equals(donateSku)) {
                            prices[1] = sku.getPrice();

                        }
                        if (sku.getSku().equals(premium3Sku)) {
                            prices[2] = sku.getPrice();

                        }
                    }
                    // Replaces the prices that onCreate displayed, using the store's localized
                    // price strings.
                    showPrices(prices);

                }
            }
        });
    }

    /**
     * Called from the checkPremium callback; priceText is used unguarded, while the button and
     * support text are hidden only if both were found.
     */
    public void markAlreadyUpgraded() {
        Toast.makeText(this, R.string.Already_upgraded, Toast.LENGTH_SHORT).show();
        priceText.setText(R.string.thankyouforyourpurchase);
        if (upgradeButton != null && supportDevText != null) {
            upgradeButton.setVisibility(View.GONE);
            supportDevText.setVisibility(View.GONE);
        }
        isUpgraded = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Back press and dialog cancel both end the activity rather than only dismissing the dialog.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onBackPressed();
    }

    /**
     * Does nothing for upgraded users; otherwise needs the billing client delivered by the
     * checkPremium callback.
     */
    @Override
    public void onClick(View v) {
        if (billingClient != null && !isUpgraded) {
            // Disabling the button for 500 ms keeps rapid taps from launching several billing
            // flows.
            upgradeButton.setEnabled(false);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upgradeButton.setEnabled(true);
                }
            }, 500);
            try {

                startPurchase(purchaseStage);

            } catch (Exception ignored) {
                Toast.makeText(PremiumUpgrade.this, R.string.purchasenotavailable, Toast.LENGTH_SHORT).show();
            }
        } else if (!isUpgraded && !purchaseInProgress) {
            Toast.makeText(PremiumUpgrade.this, R.string.purchasenotavailable, Toast.LENGTH_SHORT).show();
            return;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside-touch cancelling starts disabled and is switched on by
        // enableCancelOnTouchOutside one second later.
        dialog = new Dialog(this, R.style.Remindertheme);
        dialog.setCanceledOnTouchOutside(false);
        enableCancelOnTouchOutside();
        Bundle extras = getIntent().getExtras();
        // Flags are checked in this order and the first true one picks the layout; with no extras
        // or no flag set, the general layout is used.
        if (extras != null && extras.getBoolean("com.alvatix.timeuntil.BackupIncentive", false)) {
            dialog.setContentView(R.layout.getpremiumbackups);
        } else if (extras != null && extras.getBoolean("com.alvatix.timeuntil.BWTextIncentive", false)) {
            dialog.setContentView(R.layout.getpremiumbwtext);
        } else if (extras != null && extras.getBoolean("com.alvatix.timeuntil.CountdownLimitIncentive", false)) {
            dialog.setContentView(R.layout.getpremiumcdlimit);
        } else if (extras != null && extras.getBoolean("com.alvatix.timeuntil.FontsIncentive", false)) {
            dialog.setContentView(R.layout.getpremiumfonts);
        } else {
            dialog.setContentView(R.layout.getpremiumlay);
        }
        if (extras != null) {
            showStagedDialog = extras.getBoolean("com.alvatix.timeuntil.timerStagedDialog", false);
        }
        // Applied after setContentView so the dialog spans the screen width and wraps its content
        // height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        // A failure to show the dialog is swallowed, and setup continues; in that case the cancel
        // listener is not attached.
        try {
            dialog.show();
            dialog.setOnCancelListener(this);
        } catch (Exception ignored) {
        }
        // Must run before showPrices below, since the stage decides the price wording.
        loadPurchaseStage();
        priceText = dialog.findViewById(R.id.price);
        supportDevText = dialog.findViewById(R.id.support_the_dev_msg_text);
        // A view with the No Ads icon
        noAdsIcon = dialog.findViewById(R.id.noadsicon);
        // A view with the backups icon
        backupsIcon = dialog.findViewById(R.id.backupsicon);
        // A view with the infinity icon
        infinityIcon = dialog.findViewById(R.id.infinityicon);
        // A view with the alarms icon
        alarmsIcon = dialog.findViewById(R.id.alarmsicon);
        // A view with fonts icon
        fontsIcon = dialog.findViewById(R.id.fontsicon);

        upgradeButton = dialog.findViewById(R.id.upgradeBtn);
        titleText = dialog.findViewById(R.id.gettimeuntilpremiumtitle);
        // Shown immediately; querySkuDetails overwrites them when the billing query succeeds.
        showPrices(new String[]{"$5.99", "$3.99", "$1.99"});
        BillingManager.checkPremium(PremiumUpgrade.this,
                new PremiumListener() {
                    @Override
                    public void onResult(boolean premiumpurchased) {
                        // billingClient is only available after this callback, so taps before it
                        // arrives show the unavailable toast.
                        billingClient = BillingManager.billingClient;
                        if (premiumpurchased) {
                            markAlreadyUpgraded();
                        } else {
                            querySkuDetails();
                        }

                    }

                }, false);

        upgradeButton.setOnClickListener(this);
        startColorAnimation();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
