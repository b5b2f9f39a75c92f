/*
 * Stand-in for OkGo 2.x's StringCallback (see com.lzy.okgo.OkGo): the reply body as a string.
 */
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * OkGo's onBefore, onAfter and progress hooks don't exist here.
 */
public abstract class StringCallback {

    /**
     * A reply with a 2xx status, on the main thread.
     */
    public abstract void onSuccess(String s, Call call, Response response);

    /**
     * No reply, or one with another status, on the main thread. response is null when the request
     * failed before a reply.
     */
    public void onError(Call call, Response response, Exception e) {
    }
}
