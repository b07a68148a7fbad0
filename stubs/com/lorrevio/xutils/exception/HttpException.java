/*
 * Stand-in for xUtils 2's HttpException (xUtils 2 is not served here): a failed request.
 */
package com.lorrevio.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
