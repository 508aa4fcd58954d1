/*
 * Exposes one custom permission name as a compile-time string constant that code in this package
 * can reference.
 */
package org.videolan.vlc;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="com.sylatro.android.permission.JPUSH_MESSAGE";
  }
}
