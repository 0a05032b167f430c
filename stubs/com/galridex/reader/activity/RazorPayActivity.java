package com.galridex.reader.activity;

/** Stand-in for the Razorpay payment screen: takes the order and answers unpaid. */
public class RazorPayActivity extends GatewayStandInActivity {
}
