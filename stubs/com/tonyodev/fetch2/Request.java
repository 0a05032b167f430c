// Stand-in for Fetch 2's com.tonyodev.fetch2.Request (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

import java.util.HashMap;

/** A URL to download to a file, with a tag and extras; its id is derived from URL and file. */
public class Request {
    private final String url;
    private final String file;
    private String tag;
    private Extras extras = new Extras(new HashMap<>());
    private Priority priority;
    private NetworkType networkType;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return 31 * url.hashCode() + file.hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }
}
