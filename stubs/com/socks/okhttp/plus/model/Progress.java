// Stand-in for the okhttp-plus library, which no registry serves: a download's progress.
package com.socks.okhttp.plus.model;

public class Progress {

    private final long currentBytes;
    private final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    /** The response's Content-Length, or -1 when the server does not send one. */
    public long getTotalBytes() {
        return totalBytes;
    }
}
