// Stands in for Google Play services' com.google.android.gms.common.api.PendingResult: an answer known at once,
// handed to its callback on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
