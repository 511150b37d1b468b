package com.lanrevo.sdk.crashlytics.bugly;

public final class R {
	
	private R() {
	}
}
