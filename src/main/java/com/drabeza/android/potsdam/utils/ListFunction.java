package com.drabeza.android.potsdam.utils;

/**
 * Maps one list element to another value.
 */
public interface ListFunction<S, T> {
    T apply(S source);
}
