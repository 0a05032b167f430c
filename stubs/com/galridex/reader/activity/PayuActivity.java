package com.galridex.reader.activity;

/** Stand-in for the PayU payment screen: takes the order and answers unpaid. */
public class PayuActivity extends GatewayStandInActivity {
}
