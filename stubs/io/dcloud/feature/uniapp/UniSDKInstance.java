// Stand-in for the uni-app runtime's page instance (not served by any registry): it holds the
// page's context and hands module and component events to the page. No page runs here, so each
// event is logged.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("UniSDKInstance", eventName + " " + params);
    }

    /** What a component's fireEvent hands to its page. */
    public void fireEvent(String type, Map<String, Object> params) {
        Log.i("UniSDKInstance", type + " " + params);
    }
}
