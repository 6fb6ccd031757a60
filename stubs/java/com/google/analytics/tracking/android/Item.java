// Stand-in for Google Analytics v2/v3 Item (com.google.analytics.tracking.android), not served by any registry.
// A plain value object holding what the builder is given.
package com.google.analytics.tracking.android;

public class Item {

    private final String mSku;
    private final String mName;
    private final long mPriceInMicros;
    private final long mQuantity;
    private final String mProductCategory;

    private Item(Builder builder) {
        mSku = builder.mSku;
        mName = builder.mName;
        mPriceInMicros = builder.mPriceInMicros;
        mQuantity = builder.mQuantity;
        mProductCategory = builder.mProductCategory;
    }

    public String getSKU() {
        return mSku;
    }

    public String getName() {
        return mName;
    }

    public long getPriceInMicros() {
        return mPriceInMicros;
    }

    public long getQuantity() {
        return mQuantity;
    }

    public String getProductCategory() {
        return mProductCategory;
    }

    @Override
    public String toString() {
        return mSku + "\t" + mName + "\t" + mPriceInMicros + "\t" + mQuantity + "\t" + mProductCategory;
    }

    public static final class Builder {
        private final String mSku;
        private final String mName;
        private final long mPriceInMicros;
        private final long mQuantity;
        private String mProductCategory;

        public Builder(String sku, String name, long priceInMicros, long quantity) {
            mSku = sku;
            mName = name;
            mPriceInMicros = priceInMicros;
            mQuantity = quantity;
        }

        public Builder setProductCategory(String productCategory) {
            mProductCategory = productCategory;
            return this;
        }

        public Item build() {
            return new Item(this);
        }
    }
}
