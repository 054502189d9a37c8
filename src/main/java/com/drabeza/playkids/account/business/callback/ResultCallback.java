package com.drabeza.playkids.account.business.callback;

/**
 * Answer of an asynchronous SDK call. Every method does nothing by default, so callers override
 * only what they need; onSuccess and onError both end by calling onComplete.
 *
 * @param <S> type of the success value
 * @param <E> type of the error value
 */
public class ResultCallback<S, E> {

    public void onSuccess(S result) {
        onComplete();
    }

    public void onError(E error) {
        onComplete();
    }

    public void onComplete() {
    }
}
