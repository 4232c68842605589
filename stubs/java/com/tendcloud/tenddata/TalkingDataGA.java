// Stand-in for the TalkingData game analytics SDK (not served by any registry):
// only the calls the app makes; it sends and records nothing.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class TalkingDataGA {

    public static void init(Context context, String appId, String channelId) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onEvent(String eventId, Map<String, ?> params) {
    }
}
