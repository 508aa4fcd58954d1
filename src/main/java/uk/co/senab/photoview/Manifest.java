/*
 * Declares the same permission name string constant as the other Manifest class, here under this
 * package.
 */
package uk.co.senab.photoview;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="com.sylatro.android.permission.JPUSH_MESSAGE";
  }
}
