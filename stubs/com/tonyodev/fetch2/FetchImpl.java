// Stand-in for Fetch 2's implementation of com.tonyodev.fetch2.Fetch (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one request at a time on an executor thread. The list of downloads and their state
 * changes are handled on the main thread, where listeners and callbacks are called.
 */
final class FetchImpl implements Fetch {
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Downloads live only in this list and are gone when the process ends, while Fetch keeps them
     * in a database that outlives the app.
     */
    private final List<Download> downloads = new ArrayList<>();
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean closed;

    private interface Event {
        void on(FetchListener listener);
    }

    @Override
    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        main.post(() -> {
            if (find(request.getId()) != null) {
                func2.call(Error.REQUEST_ALREADY_EXIST);
                return;
            }
            Download download = new Download(request);
            downloads.add(download);
            notifyListeners(l -> l.onAdded(download));
            notifyListeners(l -> l.onQueued(download, false));
            func.call(request);
            executor.execute(() -> download(download));
        });
    }

    @Override
    public void getDownloads(Func<List<Download>> func) {
        main.post(() -> func.call(new ArrayList<>(downloads)));
    }

    @Override
    public void resume(int id) {
        // Nothing in this stub pauses a download and it has no pause method, so this never resumes
        // anything; Fetch resumes downloads stopped by pause().
        main.post(() -> {
            Download download = find(id);
            if (download != null && download.status == Status.PAUSED) {
                download.status = Status.QUEUED;
                notifyListeners(l -> l.onResumed(download));
                executor.execute(() -> download(download));
            }
        });
    }

    @Override
    public void remove(int id) {
        main.post(() -> {
            Download download = find(id);
            if (download != null) {
                downloads.remove(download);
                download.status = Status.REMOVED;
                notifyListeners(l -> l.onRemoved(download));
            }
        });
    }

    @Override
    public void hasActiveDownloads(boolean includeAddedDownloads, Func<Boolean> func) {
        main.post(() -> {
            boolean active = false;
            for (Download download : downloads) {
                active |= download.status == Status.QUEUED || download.status == Status.DOWNLOADING;
            }
            func.call(active);
        });
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        listeners.clear();
        executor.shutdownNow();
    }

    private Download find(int id) {
        for (Download download : downloads) {
            if (download.getId() == id) {
                return download;
            }
        }
        return null;
    }

    /**
     * This stub never fires onWaitingNetwork, onDownloadBlockUpdated, onPaused, onCancelled or
     * onDeleted, which Fetch does.
     */
    private void notifyListeners(Event event) {
        for (FetchListener listener : listeners) {
            event.on(listener);
        }
    }

    /** Sets the status and tells the listeners, on the main thread, unless removed or closed meanwhile. */
    private void report(Download download, Status status, Event event) {
        main.post(() -> {
            if (closed || download.status == Status.REMOVED) {
                return;
            }
            download.status = status;
            notifyListeners(event);
        });
    }

    /** Runs on the executor thread: GETs the URL into the request's file. */
    private void download(Download download) {
        if (download.status != Status.QUEUED) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.request.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2) {
                report(download, Status.FAILED, l -> l.onError(download, Error.REQUEST_NOT_SUCCESSFUL, null));
                return;
            }
            download.downloaded = 0;
            download.total = connection.getContentLengthLong();
            report(download, Status.DOWNLOADING, l -> l.onStarted(download, Collections.emptyList(), 1));
            File file = new File(download.request.getFile());
            file.getParentFile().mkdirs();
            long start = SystemClock.elapsedRealtime();
            long lastReport = start;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (closed || download.status == Status.REMOVED) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    download.downloaded += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        reportProgress(download, now - start);
                    }
                }
            }
            if (download.total < 0) {
                download.total = download.downloaded;
            }
            reportProgress(download, SystemClock.elapsedRealtime() - start);
            report(download, Status.COMPLETED, l -> l.onCompleted(download));
        } catch (IOException e) {
            // Every connection or file failure comes back here as UNKNOWN_IO_ERROR, where Fetch
            // reports more specific errors such as timeouts or a missing network.
            report(download, Status.FAILED, l -> l.onError(download, Error.UNKNOWN_IO_ERROR, e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportProgress(Download download, long elapsedMs) {
        long bytesPerSecond = download.downloaded * 1000 / Math.max(1, elapsedMs);
        long eta = download.total < 0 ? -1 : (download.total - download.downloaded) * 1000 / Math.max(1, bytesPerSecond);
        report(download, Status.DOWNLOADING, l -> l.onProgress(download, eta, bytesPerSecond));
    }
}
