/*
 * Converts dp to whole pixels by casting DaohangActivity.dip2px's float result to int, which drops
 * the fraction.
 */
package com.melderio.tg0731.util;

import android.content.Context;

import com.melderio.tg0731.activity.DaohangActivity;

public class DensityUtil {
	/**
	 * dp 转 px，四舍五入（DaohangActivity.dip2px 的结果取整）
	 */
	public static int dip2px(Context context, float dpValue) {
		return (int) DaohangActivity.dip2px(context, dpValue);
	}
}
