/*
 * Declares one public static int constant, resId, and nothing else.
 */
package app.fennera.support;

public final class ResourceIds2 {

  public static final int resId = 0x7f050000;
}
