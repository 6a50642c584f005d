// Stand-in for the shortened unchecked PDF exception the app catches; thrown when a page's text cannot be read.
package com.a.a;

public class g extends RuntimeException {

    public g(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
