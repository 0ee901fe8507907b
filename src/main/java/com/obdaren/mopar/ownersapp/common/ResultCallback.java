/*
 * Generic two-argument callback that the request tasks use to return a result and extra data
 * together.
 */
package com.obdaren.mopar.ownersapp.common;

/**
 * Receives the outcome of an asynchronous request: the parsed result and its metadata
 * (an error, a server error code or any extra data; null when there is none).
 */
public interface ResultCallback<T> {
    void onResult(T result, Object extra);
}
