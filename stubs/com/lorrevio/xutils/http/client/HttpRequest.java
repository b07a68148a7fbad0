/*
 * Stand-in for xUtils 2's HttpRequest (xUtils 2 is not served here): only its method names.
 */
package com.lorrevio.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        /**
         * xUtils 2 also defines PUT, DELETE, HEAD and other methods; this stub has only these two.
         */
        GET, POST
    }
}
