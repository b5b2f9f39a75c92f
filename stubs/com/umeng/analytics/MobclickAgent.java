/*
 * Stand-in for UMeng analytics (com.umeng.analytics.MobclickAgent): nothing leaves the device; the
 * events are kept in order, where a test can read them.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
    /** Each event as "id" or "id: label". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId) {
        events.add(eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        events.add(eventId + ": " + label);
    }
}
