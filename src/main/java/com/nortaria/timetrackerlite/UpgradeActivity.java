/*
 * Shows the upgrade screen. When BillingManager has details for "pro_version", their price and
 * title fill the price texts. A button handler starts the purchase of that same product, and the
 * badge and reference text open outside pages through ACTION_VIEW intents. At the end of onCreate
 * the activity registers itself with BillingManager and logs an event.
 */
package com.nortaria.timetrackerlite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timetrackerlite.billing.ProductInfo;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.BillingManager;

public class UpgradeActivity extends AppCompatActivity {

    /**
     * Starts the purchase of the product whose details onCreate shows; the View parameter fits a
     * click handler.
     */
    public void buyStandard(View view) {
        BillingManager.purchase("pro_version", "Pro");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(AppUtils.getString(R.string.upgrade));

        TextView priceText = (TextView)findViewById(R.id.priceStandard);

        ProductInfo availablePro =
                BillingManager.getSkuDetails("pro_version");

        // When getSkuDetails returns null, the layout's own price and label texts stay unchanged.
        if (availablePro != null) {
            priceText.setText(availablePro.getPrice());
            TextView priceLabel = (TextView)findViewById(R.id.standardPriceLabel);

            priceLabel.setText(
                    AppUtils.getString(R.string.price) + " (" + availablePro.getTitle() + ")");
        }

        ImageView badge =
                (ImageView)findViewById(R.id.badge);
        badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to start the store page, such as no app handling the VIEW intent, is
                // ignored.
                try {
                    Intent marketIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "https://play.google.com/store/apps/details?id="
                                                    + "com.nortaria.timetracker"));
                    startActivity(marketIntent);
                }
                catch (Exception e) {
                    // do nothing
                }
            }
        });

        TextView gtRef =
                (TextView)findViewById(R.id.gt_ref);
        gtRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an outside page through an ACTION_VIEW intent.
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://timesheet.example"));
                startActivity(browserIntent);
            }
        });

        // Registers this activity with BillingManager after the screen is built.
        BillingManager.setActivity(this);
        AppUtils.logEvent("Upgrade activity open");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The up arrow closes the screen without doing anything else.
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
