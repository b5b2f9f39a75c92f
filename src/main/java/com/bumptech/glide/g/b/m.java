package com.bumptech.glide.g.b;

import android.graphics.drawable.Drawable;

public interface m<R> extends com.bumptech.glide.manager.h {

    int a_3 = Integer.MIN_VALUE;

    void a(Drawable placeholder);

    void a(k cb);

    void a(com.bumptech.glide.g.c request);

    void a(Exception e, Drawable errorDrawable);

    /**
     * The transition parameter accepts any supertype of R, so a transition written for a broader
     * type can be reused.
     */
    void a(R resource, com.bumptech.glide.g.a.c<? super R> transition);

    com.bumptech.glide.g.c a_();

    void b(Drawable placeholder);
}
