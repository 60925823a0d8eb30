// Stand-in for OpenIAB (a billing service), answering unpaid; written for this project.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
    private final String mItemType, mSku, mDeveloperPayload;

    /**
     * The fields are taken directly here, whereas the library parses store JSON and a signature.
     */
    public Purchase(String itemType, String sku, String developerPayload) {
        mItemType = itemType;
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + " " + mSku + ")";
    }
}
