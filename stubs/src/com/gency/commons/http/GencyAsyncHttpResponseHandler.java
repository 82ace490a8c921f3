/*
 * Stand-in for the maker's HTTP library: the answer to a GencyAsyncHttpClient request, handed
 * over on the UI thread.
 */
package com.gency.commons.http;

import org.apache.http.Header;

public abstract class GencyAsyncHttpResponseHandler {

    /** A 2xx answer. */
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    /**
     * Any other answer (error is null), or no answer (statusCode 0, headers and body null, error
     * the cause).
     */
    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
