/*
 * Differs from MyPop only in shadow(), which returns ZhongxinActivity's static backdrop view for
 * show and dismiss.
 */
package com.melderio.tg0731.view;

import android.view.View;

import com.melderio.tg0731.activity.ZhongxinActivity;

/**
 * ZhongxinActivity的弹窗，显示时露出 ZhongxinActivity.rel_pop 遮罩，关闭时隐藏（同 MyPop）。
 */
public class ZhongxinPop extends MyPop {

	public ZhongxinPop(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@Override
	protected View shadow() {
		return ZhongxinActivity.rel_pop;
	}
}
