package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the payment gateways' screens (billing services, not rebuilt here). Each gateway
 * screen extends this: it takes the order the checkout hands over (ORDER_ID, TOTAL_PAYABLE_AMOUNT,
 * PRODUCT_INFO, ...) and answers unpaid: it finishes with RESULT_CANCELED and the order id, taking
 * no payment.
 */
public abstract class GatewayStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("ORDER_ID", getIntent().getStringExtra("ORDER_ID")));
        finish();
    }
}
