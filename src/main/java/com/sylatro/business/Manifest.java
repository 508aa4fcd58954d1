/*
 * Defines a custom permission name as a string constant.
 */
package com.sylatro.business;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.sylatro.android.permission.JPUSH_MESSAGE";
    }
}
