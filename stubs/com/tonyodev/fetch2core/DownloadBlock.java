// Stand-in for Fetch 2's com.tonyodev.fetch2core.DownloadBlock (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2core;

/** A part of a download fetched over its own connection; this stand-in downloads in one part. */
public interface DownloadBlock {
}
