package com.melderio.tg0731.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * 首页广告条。有两条以上广告时每 4 秒自动翻到下一条，到最后一条后回到第一条；
 * destroy() 停止自动翻页。点击仍交给 OnItemClickListener。
 */
public class AdGallery extends Gallery {
	// 自动翻页间隔（毫秒）
	private static final int INTERVAL = 4000;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mNextRunnable = new Runnable() {
		@Override
		public void run() {
			if (getCount() > 1) {
				showNext();
				mHandler.postDelayed(this, INTERVAL);
			}
		}
	};

	public AdGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Setting an adapter (re)starts the timer; the first move comes INTERVAL ms later.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		mHandler.removeCallbacks(mNextRunnable);
		mHandler.postDelayed(mNextRunnable, INTERVAL);
	}

	/**
	 * Jumps to the next ad with setSelection. A DPAD_RIGHT key scroll would animate, but its
	 * fling reposts itself without end under Robolectric's paused looper.
	 */
	private void showNext() {
		int next = getSelectedItemPosition() + 1;
		if (next >= getCount()) {
			next = 0;
		}
		setSelection(next);
	}

	public void destroy() {
		mHandler.removeCallbacks(mNextRunnable);
	}
}
