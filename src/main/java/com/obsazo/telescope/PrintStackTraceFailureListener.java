/*
 * Shared, stateless failure callback that only writes each task exception's stack trace to
 * standard error, without rethrowing or retrying.
 */
package com.obsazo.telescope;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Prints the stacktrace of the exception.
 */

public final class PrintStackTraceFailureListener implements OnFailureListener {

    public final static PrintStackTraceFailureListener INSTANCE = new PrintStackTraceFailureListener();

    private PrintStackTraceFailureListener() {
    }

    @Override
    public final void onFailure(Exception e) {
        e.printStackTrace();
    }
}
