package com.syretec.dnapp.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syretec.dnapp.fragment.main.TopicNewFragment;

import java.lang.ref.WeakReference;

/**
 * Turns TopicNewFragment's banner pager every 2 s, wrapping from the last banner to the first.
 * Messages: 1 advance, 2 the user is dragging (stop), 3 start the cycle, 4 page selected (arg1 is
 * the position). Only one advance is ever pending. The cycle ends once the fragment is gone.
 */
public class BannerHandler extends Handler {
    private static final int DELAY = 2000;
    private final WeakReference<TopicNewFragment> fragmentRef;
    private int currentItem;

    public BannerHandler(TopicNewFragment fragment) {
        super(Looper.getMainLooper());
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        TopicNewFragment fragment = fragmentRef.get();
        if (msg.what != 4) {
            removeMessages(1);
        }
        if (fragment == null || fragment.getActivity() == null || fragment.bannerPager == null) {
            return;
        }
        switch (msg.what) {
            case 1:
            case 3:
                int count = fragment.bannerList.size();
                if (count > 1) {
                    currentItem = (currentItem + 1) % count;
                    fragment.bannerPager.setCurrentItem(currentItem);
                    sendEmptyMessageDelayed(1, DELAY);
                }
                break;
            case 4:
                currentItem = msg.arg1;
                break;
            default:
                break;
        }
    }
}
