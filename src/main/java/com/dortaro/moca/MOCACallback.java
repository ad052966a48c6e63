package com.dortaro.moca;

/**
 * Receives the result of an asynchronous MOCA operation on the main thread.
 */
public interface MOCACallback<T> {
    void success(T result);

    void failure(MOCAException error);
}
