// Stand-in for Google Play services' PendingResult: the in-process stand-ins finish their work when called,
// so the result is already there; await() returns it and setResultCallback hands it over on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Works on the main thread too, where the real await() throws.
     */
    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
