// Stand-in for the product details that Google Play billing would deliver, which can't be had
// here: a plain holder of a product's price and title. BillingManager's stand-in never makes one.
package com.nortaria.timetrackerlite.billing;

public class ProductInfo {
    private final String price;
    private final String title;

    public ProductInfo(String price, String title) {
        this.price = price;
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
