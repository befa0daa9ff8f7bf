package com.mivorio.dev455392.app967411;

import android.os.AsyncTask;

/**
 * Reads a track's details in the background and hands them to a MetadataListener on the main
 * thread. A cancelled task calls no listener (AsyncTask then skips onPostExecute).
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
    static final int TIMEOUT_MS = 5000;

    final MetadataListener listener;
    /** Set when read() failed; the result is then null. */
    Exception failure;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Runs on the worker thread; what it throws is reported as an error. */
    abstract Object read(P param) throws Exception;

    @Override
    protected final Object doInBackground(P... params) {
        try {
            return read(params[0]);
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener == null)
            return;
        if (failure != null)
            listener.onError(null, failure.toString());
        else
            listener.onResult(null, (IcyMetadata) result);
    }
}
