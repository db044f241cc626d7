package com.selnofen.core.async;

/**
 * Receives the result of an asynchronous operation, or the reason it failed.
 */
public interface ICallback<T> {

    void onFinished(T result);

    void onError(Throwable error);
}
