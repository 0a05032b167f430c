// Stand-in for Fetch 2's com.tonyodev.fetch2core.Extras (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2core;

import java.util.HashMap;
import java.util.Map;

/** String key-value pairs that travel with a request and its download. */
public class Extras {
    private final Map<String, String> data;

    public Extras(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getMap() {
        return new HashMap<>(data);
    }
}
