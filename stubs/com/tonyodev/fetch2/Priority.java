// Stand-in for Fetch 2's com.tonyodev.fetch2.Priority (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2;

/** A request's priority; this stand-in runs its downloads one after another in order. */
public enum Priority {
    HIGH
}
