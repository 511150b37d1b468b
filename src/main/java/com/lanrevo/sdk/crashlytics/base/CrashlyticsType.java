/*
 * Lists the supported backends. Each has a numeric id, a name used both as a package segment and
 * as the registry key, and the simple class name the manager loads by reflection.
 */
package com.lanrevo.sdk.crashlytics.base;

public enum CrashlyticsType {

    bugly(1, "bugly", "ShareCrashlyticsBugly"),
    firebase(2, "firebase", "ShareCrashlyticsFirebase"),
    lanrevo(3, "lanrevo", "ShareCrashlyticsLanrevo");

    private int mType = 0;
    private String mName = null;
    private String mClazzName = null;

    CrashlyticsType(int type, String name, String clazzName) {
        this.mType = type;
        this.mName = name;
        this.mClazzName = clazzName;
    }

    public int getType() {
        return this.mType;
    }

    public String getName() {
        return this.mName;
    }

    public String getClazzName() {
        return this.mClazzName;
    }
}
