/*
 * Holds three integer constants, each set once in a static initializer and never changed
 * afterwards.
 */
package app.fennera.support;

public final class ResourceIdGroup 
{
  public final static int firstResId;
  public final static int secondResId;
  public final static int thirdResId;
  
  static {
    firstResId = 2131165320;
    secondResId = 2131165321;
    thirdResId = 2131165322;
  }
}
