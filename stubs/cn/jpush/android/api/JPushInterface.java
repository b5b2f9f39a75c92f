/*
 * Stand-in for the JPush client (cn.jpush.android.api.JPushInterface). No push service is reached
 * from here: it keeps the alias the app registers this device under, where a test can read it.
 * Notifications reach the app's JPushReceiver as the platform broadcast
 * cn.jpush.android.intent.NOTIFICATION_OPENED.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    /** The alias last set; "" clears it. */
    public static volatile String alias = "";
    /** The sequence number of the last setAlias call. */
    public static volatile int aliasSequence;

    /**
     * Unlike JPush, no result of the alias operation is ever delivered back to the app.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.aliasSequence = sequence;
        JPushInterface.alias = alias == null ? "" : alias;
    }
}
