/*
 * Stand-in for the IMS framework's URI type: a parsed sip: or tel: URI.
 */
package com.sec.ims.util;

public class ImsUri {
    private final String mUri;

    private ImsUri(String uri) {
        mUri = uri;
    }

    public static ImsUri parse(String uri) {
        return new ImsUri(uri.trim());
    }

    @Override
    public String toString() {
        return mUri;
    }
}
