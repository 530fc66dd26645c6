package com.callalin.devcat.mabinogiduel.global;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
