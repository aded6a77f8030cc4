/*
 * The shadow() override is the only difference from MyPop, so show and dismiss toggle
 * KeyIdActivity's static backdrop view.
 */
package com.melderio.tg0731.view;

import android.view.View;

import com.melderio.tg0731.activity.KeyIdActivity;

/**
 * KeyIdActivity的弹窗，显示时露出 KeyIdActivity.rel_pop 遮罩，关闭时隐藏（同 MyPop）。
 */
public class KeyidPop extends MyPop {

	public KeyidPop(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	@Override
	protected View shadow() {
		return KeyIdActivity.rel_pop;
	}
}
