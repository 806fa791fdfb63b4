// Stand-in for the okhttp-plus library, which no registry serves: where a download goes and what
// to call as it runs. OkHttpProxy.download calls every method on the main thread.
package com.socks.okhttp.plus.listener;

import com.socks.okhttp.plus.model.Progress;

import java.io.File;

public abstract class DownloadListener {

    public final String destFileDir;
    public final String destFileName;

    public DownloadListener(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void onSuccess(File file);

    public abstract void onUIProgress(Progress progress);

    public abstract void onFailure(Exception e);
}
