// Stand-in for Google Analytics v2/v3 Item (com.google.analytics.tracking.android), not served by any registry.
package com.google.analytics.tracking.android;

public class Item {

    private Item() {
    }

    public static final class Builder {

        /**
         * All arguments are dropped, so the built Item holds none of them.
         */
        public Builder(String sku, String name, long priceInMicros, long quantity) {
        }

        public Builder setProductCategory(String productCategory) {
            return this;
        }

        public Item build() {
            return new Item();
        }
    }
}
