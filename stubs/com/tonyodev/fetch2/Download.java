// Stand-in for Fetch 2's com.tonyodev.fetch2.Download (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

import java.io.File;

/** A request Fetch knows about, with its state and byte counts. */
public class Download {
    final Request request;
    volatile Status status = Status.QUEUED;
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getTag() {
        return request.getTag();
    }

    public Extras getExtras() {
        return request.getExtras();
    }

    public Status getStatus() {
        return status;
    }

    /** Percent downloaded, -1 while the size is unknown. */
    public int getProgress() {
        long size = total;
        return size > 0 ? (int) (downloaded * 100 / size) : -1;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotal() {
        return total;
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(request.getFile()));
    }
}
