// Stands in for Qiniu's com.qiniu.android.storage.UpProgressHandler: told how far an upload is.
package com.qiniu.android.storage;

public interface UpProgressHandler {

    void progress(String key, double percent);
}
