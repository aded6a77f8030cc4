/*
 * Extends PopupWindow so that showAtLocation and dismiss also show and hide a backdrop view.
 * Subclasses choose the backdrop by overriding shadow().
 */
package com.melderio.tg0731.view;

import android.view.View;
import android.widget.PopupWindow;

import com.melderio.tg0731.activity.TgTabActivity;

/**
 * 首页标签页（MainActivity、GPSActivity）的弹窗。显示时把 TgTabActivity.rel_pop
 * （弹窗后面的半透明遮罩）设为可见，关闭时（包括点外部、返回键）再隐藏。
 */
public class MyPop extends PopupWindow {

	public MyPop(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	/** 本弹窗所在界面的遮罩 */
	protected View shadow() {
		return TgTabActivity.rel_pop;
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// The null check lets the popup show and close when no backdrop view has been set.
		if (shadow() != null) {
			shadow().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (shadow() != null) {
			shadow().setVisibility(View.GONE);
		}
	}
}
