package android.support.v7.a;

/**
 * Public static final int constants with constant values, so the compiler copies them into every
 * class that reads them.
 */
public final class k
{
  public static final int a = 2131230950;
  public static final int b = 2131230955;
}
