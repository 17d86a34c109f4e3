package com.renratia.hairsalonme;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
