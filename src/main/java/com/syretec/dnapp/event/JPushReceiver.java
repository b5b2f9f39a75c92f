/*
 * Handles broadcasts from the push library. Every broadcast's extras are logged, and only the
 * notification-opened action goes on to act. That action's JSON extra is read for pushType, which
 * decides how MainActivity starts: with type comments plus the video id, with type focus, or with
 * no extras. Each start adds FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
 * started from a context that is not an activity, as the receiver's own context is.
 */
package com.syretec.dnapp.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.syretec.dnapp.activity.MainActivity;
import com.syretec.dnapp.utils.LogUtils;
import com.syretec.dnapp.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Assumes the broadcast carries extras. getExtras() returns null otherwise, and the log
        // line below would then throw.
        Bundle bundle = intent.getExtras();
        LogUtils.log("push---------"+bundle.toString().trim());
        // only an opened notification is handled
        if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {

            String key = "cn.jpush.android.EXTRA";
            String extras = bundle.getString(key);//key对应后台push传的类型
            LogUtils.log("push---------"+extras);
            // A missing or empty payload ends handling with nothing opened.
            if (!TextUtils.isEmpty(extras)) {
                // Malformed JSON or any failure in the branches below is logged, and the tap
                // then opens nothing.
                try {
                    JSONObject object = new JSONObject(extras);
                    // Defaults to empty, so a payload without pushType falls to the last branch
                    // and still opens MainActivity.
                    String pushType = "";
                    try {
                        pushType = object.getString("pushType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (pushType.equals("comments")) {//评论
                        // Every branch starts MainActivity from the activity in front, or from the
                        // receiver's context when the app has none in front.
                        Context activity = AppUtils.getTopActivity() != null ? AppUtils.getTopActivity() : context;
                        // Stays empty if the payload has no videoId, so MainActivity then gets an
                        // empty id extra.
                        String videoId = "";
                        // Built on the application context, yet started through the chosen context
                        // below; the flag is what allows either one.
                        Intent mainIntent = new Intent(AppUtils.getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.putExtra("type","comments");
                        try {
                            videoId = object.getString("videoId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mainIntent.putExtra("id",videoId);
                        activity.startActivity(mainIntent);

                    } else if(pushType.equals("focus")){//关注
                        // The focus push carries only the type extra, with no id.
                        Context activity = AppUtils.getTopActivity() != null ? AppUtils.getTopActivity() : context;
                        Intent mainIntent = new Intent(AppUtils.getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.putExtra("type","focus");
                        activity.startActivity(mainIntent);

                    } else {
                        // Any other pushType, including the empty default, opens MainActivity with
                        // no extras.
                        Intent mainIntent = new Intent(AppUtils.getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Context activityTop = AppUtils.getTopActivity() != null ? AppUtils.getTopActivity() : context;
                        activityTop.startActivity(mainIntent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
