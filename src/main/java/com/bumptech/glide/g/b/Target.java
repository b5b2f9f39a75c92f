/*
 * Callbacks a load reports to while it runs (start with a placeholder, size request, failure or
 * ready resource, and clear), plus the request bound to the target.
 */
package com.bumptech.glide.g.b;

import android.graphics.drawable.Drawable;

public interface Target<R> extends com.bumptech.glide.manager.LifecycleListener {

    /**
     * Integer.MIN_VALUE, a value no real width or height can take.
     */
    int SIZE_ORIGINAL = Integer.MIN_VALUE;

    void onLoadStarted(Drawable placeholder);

    void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb);

    void setRequest(com.bumptech.glide.request.Request request);

    void onLoadFailed(Exception e, Drawable errorDrawable);

    /**
     * The transition parameter accepts any supertype of R, so a transition written for a broader
     * type can be reused.
     */
    void onResourceReady(R resource, com.bumptech.glide.request.animation.GlideAnimation<? super R> transition);

    com.bumptech.glide.request.Request getRequest();

    void onLoadCleared(Drawable placeholder);
}
