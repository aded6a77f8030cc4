/*
 * Holds permission name strings: one for a location service and one for push messages scoped to
 * this package.
 */
package com.melderio.tg0731.activity;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
        public static final String JPUSH_MESSAGE = "com.melderio.tg0731.activity.permission.JPUSH_MESSAGE";
    }
}
