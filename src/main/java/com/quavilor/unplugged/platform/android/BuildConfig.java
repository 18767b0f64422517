package com.quavilor.unplugged.platform.android;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
