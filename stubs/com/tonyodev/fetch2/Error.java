// Stand-in for Fetch 2's com.tonyodev.fetch2.Error (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2;

/** Why a request was refused or a download failed. */
public enum Error {
    /** A download with the same URL and file is already known. */
    REQUEST_ALREADY_EXIST,
    /** The server answered with a status other than 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** The connection or the file failed. */
    UNKNOWN_IO_ERROR
}
