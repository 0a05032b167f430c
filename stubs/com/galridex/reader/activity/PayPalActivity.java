package com.galridex.reader.activity;

/** Stand-in for the PayPal payment screen: takes the order and answers unpaid. */
public class PayPalActivity extends GatewayStandInActivity {
}
