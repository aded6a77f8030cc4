package com.melderio.tg0731.view;

import android.view.View;
import android.widget.PopupWindow;

import com.melderio.tg0731.activity.KeyIdActivity;

/**
 * KeyIdActivity的弹窗。显示时把 KeyIdActivity.rel_pop（弹窗后面的半透明遮罩）设为可见，
 * 关闭时（包括点外部、返回键）再隐藏。
 */
public class KeyidPop extends PopupWindow {

	public KeyidPop(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		if (KeyIdActivity.rel_pop != null) {
			KeyIdActivity.rel_pop.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (KeyIdActivity.rel_pop != null) {
			KeyIdActivity.rel_pop.setVisibility(View.GONE);
		}
	}
}
