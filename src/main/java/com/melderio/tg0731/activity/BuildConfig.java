package com.melderio.tg0731.activity;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
