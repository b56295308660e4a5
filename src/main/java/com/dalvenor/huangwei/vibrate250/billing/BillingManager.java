/*
 * Wraps a Play Billing client for one activity. The constructor opens the connection; when setup
 * finishes, the listener is told and owned subscriptions are queried. Purchases reach the listener
 * by two paths: that query, and the client's purchase-update callback, which arrives here because
 * this object is the client's listener. initiatePurchaseFlow first fetches the product's details
 * and only then launches the purchase screen on the stored activity.
 */
package com.dalvenor.huangwei.vibrate250.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to the billing service and reports the subscription purchases to its listener. Lists
 * handed on are never null.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * Callbacks to the owner. Setup-finished comes before the first purchase list, because
     * queryPurchases starts only after it.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Setting this object as listener sends purchase results to onPurchasesUpdated below. The
        // builder requires pending purchases to be enabled before build.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
                // Runs whatever the response code, so the owner hears that setup finished even
                // when it failed.
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; nothing in this class opens a new connection.
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any other response code, or OK with a null list, is logged and not forwarded.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.w(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        }
    }

    public void queryPurchases() {
        // The list is forwarded without looking at the response code; a null list becomes empty.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) ->
                mBillingUpdatesListener.onPurchasesUpdated(purchases == null ? new ArrayList<>() : purchases));
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) ->
                listener.onSkuDetailsResponse(billingResult, skuDetailsList == null ? new ArrayList<>() : skuDetailsList));
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        // launchBillingFlow needs a SkuDetails object, so the id alone is first turned into
        // details.
        querySkuDetailsAsync(billingType, Collections.singletonList(skuId), (billingResult, skuDetailsList) -> {
            for (SkuDetails skuDetails : skuDetailsList) {
                // The first details whose id equals skuId start the flow. The response code is
                // ignored, so a failed query, which arrives as an empty list, falls through to the
                // warning.
                if (skuId.equals(skuDetails.getSku())) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    mBillingClient.launchBillingFlow(mActivity, flowParams);
                    return;
                }
            }
            Log.w(TAG, "initiatePurchaseFlow: no details for " + skuId);
        });
    }
}
