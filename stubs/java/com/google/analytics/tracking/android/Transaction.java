// Stand-in for Google Analytics v2/v3 Transaction (com.google.analytics.tracking.android), not served by any registry.
package com.google.analytics.tracking.android;

public class Transaction {

    private Transaction() {
    }

    /**
     * The item is dropped; the transaction keeps no items and no builder values.
     */
    public void addItem(Item item) {
    }

    public static final class Builder {

        public Builder(String transactionId, long totalCostInMicros) {
        }

        public Builder setAffiliation(String affiliation) {
            return this;
        }

        public Builder setTotalTaxInMicros(long totalTaxInMicros) {
            return this;
        }

        public Builder setShippingCostInMicros(long shippingCostInMicros) {
            return this;
        }

        public Transaction build() {
            return new Transaction();
        }
    }
}
