// Stand-in for the Fabric SDK (not served): starts nothing; its logger writes to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final Logger LOGGER = new Logger();

    public static void with(Context context, Kit... kits) {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static class Logger {

        public void e(String tag, String message, Throwable t) {
            Log.e(tag, message, t);
        }
    }
}
