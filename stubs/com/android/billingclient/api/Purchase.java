package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for Google Play Billing's Purchase: one product, bought and not yet consumed.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String packageName;
    private final String sku;
    private final String purchaseToken;
    private final String orderId;

    Purchase(String packageName, String sku, String purchaseToken, String orderId) {
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Always PURCHASED here, while the library's Purchase reports the state it parsed, which can
     * also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /** No store signs anything here. */
    public String getSignature() {
        return "";
    }
}
