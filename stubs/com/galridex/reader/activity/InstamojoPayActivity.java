package com.galridex.reader.activity;

/** Stand-in for the Instamojo payment screen: takes the order and answers unpaid. */
public class InstamojoPayActivity extends GatewayStandInActivity {
}
