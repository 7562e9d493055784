// Stand-in for Play billing's BillingFlowParams: the SKU and SKU type of one purchase flow.
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {
    final String sku;
    final String skuType;

    private BillingFlowParams(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String skuType;

        /** The SKU to buy. */
        public Builder a(String sku) {
            this.sku = sku;
            return this;
        }

        /** The SKU type, BillingClient.SkuType. */
        public Builder b(String skuType) {
            this.skuType = skuType;
            return this;
        }

        /** Subscriptions to replace; the stand-in keeps them owned. */
        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, skuType);
        }
    }
}
