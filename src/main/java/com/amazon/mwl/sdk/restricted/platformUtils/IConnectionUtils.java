/*
 * Declares a single call that opens a connection to a URL, implemented per platform.
 */
package com.amazon.mwl.sdk.restricted.platformUtils;

import java.net.URL;
import java.net.URLConnection;

public interface IConnectionUtils {

    URLConnection openConnection(final URL target);
}
