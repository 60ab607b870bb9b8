/* Stand-in for Google Play Billing (not served here): called members only. It sells nothing and owns nothing (unpaid); only a test may record a purchase through BillingClient.recordPurchaseForTest. */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        /**
         * The product list and each product's id and type are dropped; Play Billing's builders
         * keep them.
         */
        public Builder setProductList(List<Product> products) { return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(); }
    }

    public static class Product {
        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            public Builder setProductId(String id) { return this; }
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(); }
        }
    }
}
