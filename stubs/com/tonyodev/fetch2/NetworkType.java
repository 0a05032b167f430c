// Stand-in for Fetch 2's com.tonyodev.fetch2.NetworkType (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2;

/** The networks a request may download over. */
public enum NetworkType {
    ALL
}
