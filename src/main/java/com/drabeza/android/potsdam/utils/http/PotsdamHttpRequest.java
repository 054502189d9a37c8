/*
 * Describes one HTTP call and is built only through the nested Builder, because the constructor is
 * private. The client reads url, method, header and body; header and body may be null, and the
 * body array is kept by reference.
 */
package com.drabeza.android.potsdam.utils.http;

public class PotsdamHttpRequest {

    private String mUrl;
    private String mMethod;
    private byte[] mBody;
    private PotsdamHeader mHeader;

    private PotsdamHttpRequest(@PotsdamHttp.Method String method, String url, byte[] body, PotsdamHeader header) {
        mMethod = method;
        mUrl = url;
        mBody = body;
        mHeader = header;
    }

    public String url() {
        return mUrl;
    }

    public String method() {
        return mMethod;
    }

    public PotsdamHeader header() {
        return mHeader;
    }

    public byte[] body() {
        return mBody;
    }

    public static class Builder {
        private String url;
        private
        @PotsdamHttp.Method
        String method = PotsdamHttp.GET;
        private PotsdamHeader header;
        private byte[] body;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setHeader(PotsdamHeader header) {
            this.header = header;
            return this;
        }

        public Builder setMethod(@PotsdamHttp.Method final String method) {
            this.method = method;
            return this;
        }

        public Builder setBody(final byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * yield several.
         */
        public PotsdamHttpRequest build() {
            return new PotsdamHttpRequest(method, url, body, header);
        }
    }
}
