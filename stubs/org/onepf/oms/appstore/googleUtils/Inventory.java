// Stand-in for OpenIAB (a billing service), answering unpaid; written for this project.
package org.onepf.oms.appstore.googleUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    public final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
