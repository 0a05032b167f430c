package com.galridex.reader.activity;

/** Stand-in for the Paystack payment screen: takes the order and answers unpaid. */
public class PayStackActivity extends GatewayStandInActivity {
}
