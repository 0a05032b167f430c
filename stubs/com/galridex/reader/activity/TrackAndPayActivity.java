package com.galridex.reader.activity;

/** Stand-in for the TraknPay payment screen: takes the order and answers unpaid. */
public class TrackAndPayActivity extends GatewayStandInActivity {
}
