// Stand-in for Fetch 2's com.tonyodev.fetch2core.Func (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2core;

/** A callback that Fetch calls on the main thread with a result. */
public interface Func<R> {
    void call(R result);
}
