// Stand-in for OpenIAB (a billing service), answering unpaid; written for this project.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
    private final String mItemType, mSku, mTitle, mPrice, mDescription;

    /**
     * The fields are passed in here, whereas the library parses them from store JSON.
     */
    public SkuDetails(String itemType, String sku, String title, String price, String description) {
        mItemType = itemType;
        mSku = sku;
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }
    public String getDescription() { return mDescription; }

    @Override
    public String toString() {
        return "SkuDetails(" + mItemType + " " + mSku + ")";
    }
}
