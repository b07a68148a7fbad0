/*
 * Stand-in for xUtils 2's ResponseInfo (xUtils 2 is not served here): the answer's body.
 */
package com.lorrevio.xutils.http;

public class ResponseInfo<T> {

    /**
     * Only the body here; xUtils 2's ResponseInfo also carries the status code and headers.
     */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
