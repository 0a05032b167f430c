// Stand-in for Fetch 2's com.tonyodev.fetch2.Fetch (Fetch 2 is served by no reachable registry).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;

/**
 * A download manager: downloads requests over HTTP on a background thread, keeps its downloads in
 * memory and reports to its listeners and callbacks on the main thread.
 */
public interface Fetch {

    void addListener(FetchListener listener);

    void removeListener(FetchListener listener);

    /** Queues the request; func gets it once queued, func2 the reason it was refused. */
    void enqueue(Request request, Func<Request> func, Func<Error> func2);

    void getDownloads(Func<List<Download>> func);

    /** Downloads a paused download again. */
    void resume(int id);

    /** Forgets the download (stopping it if it runs); the file stays. */
    void remove(int id);

    /** Whether a download is queued or downloading (this stand-in has no added-only downloads). */
    void hasActiveDownloads(boolean includeAddedDownloads, Func<Boolean> func);

    boolean isClosed();

    /** Stops the downloads, drops the listeners; the instance is unusable afterwards. */
    void close();

    class Impl {
        private static Fetch instance;

        /** The shared instance, a new one once the previous one was closed. */
        public static synchronized Fetch getDefaultInstance() {
            if (instance == null || instance.isClosed()) {
                instance = new FetchImpl();
            }
            return instance;
        }
    }
}
