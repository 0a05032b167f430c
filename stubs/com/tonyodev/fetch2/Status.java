// Stand-in for Fetch 2's com.tonyodev.fetch2.Status (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2;

/** The state of a download. */
public enum Status {
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}
