// Stand-in for Google Analytics v2/v3 Transaction (com.google.analytics.tracking.android), not served by any registry.
// A plain value object holding what the builder is given.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

    private final String mTransactionId;
    private final long mTotalCostInMicros;
    private final String mAffiliation;
    private final long mTotalTaxInMicros;
    private final long mShippingCostInMicros;
    private final List<Item> mItems = new ArrayList<Item>();

    private Transaction(Builder builder) {
        mTransactionId = builder.mTransactionId;
        mTotalCostInMicros = builder.mTotalCostInMicros;
        mAffiliation = builder.mAffiliation;
        mTotalTaxInMicros = builder.mTotalTaxInMicros;
        mShippingCostInMicros = builder.mShippingCostInMicros;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    public List<Item> getItems() {
        return new ArrayList<Item>(mItems);
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public long getTotalCostInMicros() {
        return mTotalCostInMicros;
    }

    public String getAffiliation() {
        return mAffiliation;
    }

    public long getTotalTaxInMicros() {
        return mTotalTaxInMicros;
    }

    public long getShippingCostInMicros() {
        return mShippingCostInMicros;
    }

    @Override
    public String toString() {
        return mTransactionId + "\t" + mTotalCostInMicros + "\t" + mAffiliation + "\t" + mTotalTaxInMicros + "\t" + mShippingCostInMicros;
    }

    public static final class Builder {
        private final String mTransactionId;
        private final long mTotalCostInMicros;
        private String mAffiliation;
        private long mTotalTaxInMicros;
        private long mShippingCostInMicros;

        public Builder(String transactionId, long totalCostInMicros) {
            mTransactionId = transactionId;
            mTotalCostInMicros = totalCostInMicros;
        }

        public Builder setAffiliation(String affiliation) {
            mAffiliation = affiliation;
            return this;
        }

        public Builder setTotalTaxInMicros(long totalTaxInMicros) {
            mTotalTaxInMicros = totalTaxInMicros;
            return this;
        }

        public Builder setShippingCostInMicros(long shippingCostInMicros) {
            mShippingCostInMicros = shippingCostInMicros;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
