/*
 * Names each analytics backend with a fixed number, a lowercase name and a class name, set once by
 * the constructor and only read afterwards.
 */
package com.lanrevo.sdk.analytics.base;

public enum AnalyticsType {

    /**
     * The only constant, so every lookup yields adjust.
     */
    adjust(1, "adjust", "ShareAdjust");

    private int mType = 0;
    private String mName = null;
    private String mClazzName = null;

    AnalyticsType(int type, String name, String clazzName) {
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
