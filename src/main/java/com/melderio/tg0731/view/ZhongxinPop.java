package com.melderio.tg0731.view;

import android.view.View;
import android.widget.PopupWindow;

import com.melderio.tg0731.activity.ZhongxinActivity;

/**
 * ZhongxinActivity的弹窗。显示时把 ZhongxinActivity.rel_pop（弹窗后面的半透明遮罩）设为可见，
 * 关闭时（包括点外部、返回键）再隐藏。
 */
public class ZhongxinPop extends PopupWindow {

	public ZhongxinPop(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		if (ZhongxinActivity.rel_pop != null) {
			ZhongxinActivity.rel_pop.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (ZhongxinActivity.rel_pop != null) {
			ZhongxinActivity.rel_pop.setVisibility(View.GONE);
		}
	}
}
