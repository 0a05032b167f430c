package com.galridex.reader.activity;

/** Stand-in for the CCAvenue payment screen: takes the order and answers unpaid. */
public class CcAvenueActivity extends GatewayStandInActivity {
}
