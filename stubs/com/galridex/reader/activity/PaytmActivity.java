package com.galridex.reader.activity;

/** Stand-in for the Paytm payment screen: takes the order and answers unpaid. */
public class PaytmActivity extends GatewayStandInActivity {
}
