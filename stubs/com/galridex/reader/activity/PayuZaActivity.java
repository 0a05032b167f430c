package com.galridex.reader.activity;

/** Stand-in for the PayU South Africa payment screen: takes the order and answers unpaid. */
public class PayuZaActivity extends GatewayStandInActivity {
}
