package de.renberel.appcenter;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
