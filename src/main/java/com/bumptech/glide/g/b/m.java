package com.bumptech.glide.g.b;

import android.graphics.drawable.Drawable;

public interface m<R> extends com.bumptech.glide.manager.LifecycleListener {

    int a_3 = Integer.MIN_VALUE;

    void a(Drawable placeholder);

    void a(com.bumptech.glide.request.target.SizeReadyCallback cb);

    void a(com.bumptech.glide.request.Request request);

    void a(Exception e, Drawable errorDrawable);

    /**
     * The transition parameter accepts any supertype of R, so a transition written for a broader
     * type can be reused.
     */
    void a(R resource, com.bumptech.glide.request.animation.GlideAnimation<? super R> transition);

    com.bumptech.glide.request.Request a_();

    void b(Drawable placeholder);
}
