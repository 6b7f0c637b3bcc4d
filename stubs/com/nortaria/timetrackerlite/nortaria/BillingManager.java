// Stand-in for Google Play billing, which can't be had here: nothing can be bought in this build.
// isPurchased answers false, getSkuDetails has no product details, and purchase buys nothing and
// says so, so the free limits stay in force. Only test code may mark a SKU as bought, by adding
// it to the private set below through reflection.
package com.nortaria.timetrackerlite.nortaria;

import android.app.Activity;
import android.widget.Toast;

import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.billing.ProductInfo;

import java.util.HashSet;
import java.util.Set;

public class BillingManager {

    /**
     * The SKUs bought. Always empty in the app: nothing here adds to it.
     */
    private static final Set<String> purchased = new HashSet<>();

    private static Activity activity;

    public static boolean isPurchased(String sku) {
        return purchased.contains(sku);
    }

    /**
     * No product details can be fetched without the billing service, so this is always null.
     */
    public static ProductInfo getSkuDetails(String sku) {
        return null;
    }

    /**
     * Buys nothing and tells the user so on the activity given to setActivity.
     */
    public static void purchase(String sku, String name) {
        Toast.makeText(activity, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
    }

    public static void setActivity(Activity current) {
        activity = current;
    }
}
