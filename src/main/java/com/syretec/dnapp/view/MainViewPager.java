/*
 * ViewPager that handles no touch: both touch hooks return false, so swipes never change pages and
 * pages change only from code, while touches still reach its children.
 */
package com.syretec.dnapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainViewPager extends ViewPager {
	private Context context;

	public MainViewPager(Context context) {
		super(context);
		initView(context);
	}

	public MainViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		this.context=context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;

	}
}
