/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics), which runs
 * only inside Google's Gradle setup. It holds just the members that ShareCrashlyticsFirebase calls:
 * collection is a flag, and a recorded exception is printed on one line instead of being uploaded.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics mInstance = null;

    private boolean mCollectionEnabled = false;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (null == mInstance) {
            mInstance = new FirebaseCrashlytics();
        }
        return mInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        if (mCollectionEnabled) {
            System.out.println("FirebaseCrashlytics.recordException: " + throwable.getClass().getName()
                    + ": " + throwable.getMessage());
        }
    }
}
