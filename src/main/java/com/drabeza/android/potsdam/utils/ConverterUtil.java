package com.drabeza.android.potsdam.utils;

import java.lang.reflect.Array;
import java.util.List;

public class ConverterUtil {

    /**
     * Maps each element of the list, in order, into a new array of the given element class.
     */
    @SuppressWarnings("unchecked")
    public static <S, T> T[] convertList(Class<T> type, List<S> list, ListFunction<S, T> function) {
        T[] result = (T[]) Array.newInstance(type, list.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = function.apply(list.get(i));
        }
        return result;
    }
}
