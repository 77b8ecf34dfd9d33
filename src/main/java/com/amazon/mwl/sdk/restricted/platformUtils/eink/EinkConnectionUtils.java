/*
 * Opens URL connections through the Kindle connection service obtained from the runtime Framework,
 * adding an app ID request header to each one. On an IOException the error is logged and null is
 * returned instead of throwing, so callers must check the result.
 */
package com.amazon.mwl.sdk.restricted.platformUtils.eink;

import com.amazon.kindle.restricted.net.KindleConnectionService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.platformUtils.IConnectionUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class EinkConnectionUtils implements IConnectionUtils {

    /**
     * Sent as the x-kn-appID header value on every connection this class opens.
     */
    protected static final String clientAppId = "YOUR_APP_ID";

    @Override
    public URLConnection openConnection(URL url) {
        KindleConnectionService kindleConnectionService = (KindleConnectionService) Framework.getService(KindleConnectionService.class);
        URLConnection connection = null;
        try {
            // The anonymous HashMap subclass fills the header map in its initializer block.
            connection = kindleConnectionService.openConnection(url, new HashMap<String, String>() {{ put("x-kn-appID",clientAppId);}});
        } catch (IOException e) {
            MobileWeblabLogUtils.log("Unable to open connection", LogLevelEnum.ERROR);
        }
        return connection;
    }
}
