/*
 * Drives Google Play in-app purchases for the game. Init connects a BillingClient, showGoods looks
 * up the requested SKU and launches the purchase flow, and onPurchasesUpdated receives the
 * outcome. Bought items go to handlePurchase, which forwards them to the activity's server request
 * and sends an analytics notify; consume can later mark a purchase used. The order id, price and
 * role id of the current attempt sit in fields between these asynchronous steps, and _isPaying
 * blocks a second showGoods until finishPay or handlePurchase clears it. On each successful
 * connect, purchases still owned in PURCHASED state are replayed through the same handlePurchase
 * path.
 */
package com.calleno.esgame;

import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayBilling implements PurchasesUpdatedListener {

    public static final String TAG = "Google Play Billing";

    private QuickUnityPlayerproxyActivity mActivity;

    private BillingClient billingClient;
    /**
     * Set only when setup reports OK and cleared on disconnect; while false, showGoods returns
     * without doing anything.
     */
    private boolean _isClientInit;
    /**
     * One purchase at a time: set in showGoods, cleared by finishPay and by handlePurchase.
     */
    private boolean _isPaying;

    private String _goodId;
    /**
     * Values of the purchase in progress, read later by asynchronous callbacks; purchases replayed
     * by checkLostPurchases use whatever these hold at that moment.
     */
    private String _cpOrderId;
    private String _price;
    private String _roleId;

    public void Init(QuickUnityPlayerproxyActivity act) {
        mActivity = act;
        billingClient = BillingClient
                .newBuilder(act)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The connection is asynchronous, so a showGoods call made right after Init returns early
        // until this listener reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Google Play Billing init success");
                    _isClientInit = true;
                    // Runs on every successful setup, so purchases finished while the app was
                    // closed reach handlePurchase again.
                    checkLostPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "Google Play Billing init failed");
                // After a disconnect, showGoods refuses new payments because the flag is false.
                _isClientInit = false;
            }
        });
    }

    /**
     * Asks Play for the in-app purchases the user currently owns and hands each completed one to
     * handlePurchase.
     */
    private void checkLostPurchases(){
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        if (purchase == null) continue;
                        // Pending purchases are skipped, so only completed payments are forwarded.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
    }

    private void handlePurchase(Purchase purchase){
        // Passes the purchase, with the stored order id and price, to the activity for the server
        // request.
        mActivity.requestServerForPay(purchase, _cpOrderId, _price);
        _isPaying = false;
        // if the purchase is successful, send client notify
        try{
            // Reports the first SKU of the purchase. A null or non-numeric _price makes parseInt
            // throw; that is logged and swallowed, and the server request above has already gone
            // out.
            String goodId = purchase.getSkus().get(0);
            ESDataAnalyManager.getInstance().clientNotify(_cpOrderId, purchase.getOrderId(), goodId,
                    Integer.parseInt(_price));
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    // when business pay finish or cancel, this function will be called
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "on Purchase Updated response code: " + responseCode);
        // ITEM_ALREADY_OWNED with no list means the item is still owned; this attempt ends, and
        // the owned purchase is fetched again and sent through handlePurchase.
        if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED &&
                list == null) {
            finishPay("Item already owned", false);
            checkLostPurchases();
        } else if (responseCode == BillingClient.BillingResponseCode.OK
                && list != null) {
            // One update may carry several purchases; each completed one is handled separately.
            for (Purchase purchase : list) {
                if (purchase == null) continue;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(purchase);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            mActivity.showDialogMsg("中止了購買流程");
            finishPay("訂單取消", false);
        } else {
            mActivity.showDialogMsg("出現了錯誤，若您已經成功支付，請再次點擊購買按鈕。Error code: " + billingResult.getResponseCode());
            finishPay("訂單購買失敗 code: " + billingResult.getResponseCode(), false);
        }
    }

    /**
     * Ends the current attempt and clears _isPaying so showGoods accepts a new request. The toast
     * is posted to the UI thread because billing callbacks may arrive on another thread.
     */
    private void finishPay(String msg, boolean show) {
        Log.i(TAG, msg);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
        _isPaying = false;
    }

    // inform the business to prepare pay, call the SDK paying Function
    public void showGoods(
            String purchaseId,
            String cpOrderId,
            String realServerId,
            String price, String roleId) {
        Log.i(TAG, "prepare for pay");

        // first we check the client is init
        if(!_isClientInit) return;

        // A second request while one is in flight is dropped silently, with no toast or callback.
        if(_isPaying) return;

        // set parameter
        Log.i(TAG, "發起支付 purchasedId: " + purchaseId + " goodId: " + purchaseId + " cpOrderId: " + cpOrderId);
        // Set before the asynchronous query so that a repeat call during it is rejected.
        _isPaying = true;
        _cpOrderId = cpOrderId;
        _goodId = purchaseId;
        _roleId = roleId;
        _price = price;

        // The query asks for the requested SKU plus one fixed extra SKU; the loop below selects
        // only the requested one.
        List<String> skuList = new ArrayList<> ();
        skuList.add(purchaseId);
        skuList.add("dradevex");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        mActivity.showDialogMsg("暫時無法連接到商店服務，請稍後再試 ErrorCode:" + billingResult.getResponseCode());
                        finishPay("購買查詢失敗："+billingResult.getResponseCode(), true);
                    } else {
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                            finishPay("找不到購買項2", true);
                        } else {
                            SkuDetails skuDetail = null;
                            // Matches on the exact SKU id, and the last match wins; the extra SKU
                            // is used only if it equals purchaseId.
                            for (SkuDetails details : skuDetailsList) {
                                String goodId = details.getSku();
                                if (purchaseId.equals(goodId)) skuDetail = details;
                            }
                            if(skuDetail != null) pay(skuDetail);
                            else finishPay("找不到購買項3", true);
                        }
                    }
                }
            }
        );
    }

    private void pay(SkuDetails details) {
        Log.i(TAG, "拉起支付");
        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(details)
                .setObfuscatedProfileId(_cpOrderId)
                .setObfuscatedAccountId(_roleId)
                .build();
        // The flow is launched on MainActivity.currentActivity, so MainActivity.onCreate must
        // already have set that static.
        BillingResult billingResult = billingClient.launchBillingFlow(MainActivity.currentActivity, billingFlowParams);
        // Only a failure to start the flow is handled here; the player's actual result arrives
        // later in onPurchasesUpdated.
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            finishPay("啟動購買失敗", true);
        }
    }

    /**
     * Consuming lets the same in-app item be bought again; success and failure both end the
     * attempt through finishPay.
     */
    public void consume(Purchase purchase){
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    finishPay("消費成功", true);
                } else {
                    // Handle error
                    finishPay("出現了錯誤。如果您已經成功支付，請再次點擊購買商品。", false);
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }
}
