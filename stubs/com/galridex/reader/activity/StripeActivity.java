package com.galridex.reader.activity;

/** Stand-in for the Stripe payment screen: takes the order and answers unpaid. */
public class StripeActivity extends GatewayStandInActivity {
}
