/*
 * Contract for sending a request and getting a response, plus the method name strings and a
 * source-only marker annotation for them.
 */
package com.drabeza.android.potsdam.utils.http;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PotsdamHttp {

    String POST = "POST";
    String GET = "GET";
    String PUT = "PUT";

    @Retention(RetentionPolicy.SOURCE)
    @interface Method {
    }

    ;

    public PotsdamResponse call(PotsdamHttpRequest request);
}
