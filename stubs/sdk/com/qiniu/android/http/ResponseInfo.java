// Stands in for Qiniu's com.qiniu.android.http.ResponseInfo: the outcome of an upload.
package com.qiniu.android.http;

public final class ResponseInfo {

    public static final int NETWORK_ERROR = -1;
    public static final int CANCELLED = -2;
    public static final int INVALID_FILE = -3;
    public static final int INVALID_TOKEN = -5;

    /**
     * There is no request id, host or duration, unlike Qiniu's class.
     */
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }
}
