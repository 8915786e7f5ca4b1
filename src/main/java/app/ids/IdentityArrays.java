/*
 * Builds each cached array on its first request under the class lock and hands callers clones, so
 * changing a returned array leaves the cache intact. The two size-3 arrays are cached separately.
 */
package app.ids;

/**
 * Lazily created {@code int} arrays holding the numbers 1 to n, handed out as copies for the
 * values of int-backed enums.
 */
public class IdentityArrays {
  public static int[] identity3A = null, identity3B = null, identity6 = null, identity8 = null;
  public static int[] identityE = null, identityF = null;

  public static synchronized int[] getIdentity3A() {
    return identity3A != null ? identity3A : (identity3A = createIdentity(3));
  }

  public static int[] mderFloatTypeValues() {
    return getIdentity3A().clone();
  }

  public static synchronized int[] getIdentity3B() {
    return identity3B != null ? identity3B : (identity3B = createIdentity(3));
  }

  public static int[] pairableValues() {
    return getIdentity3B().clone();
  }

  public static synchronized int[] getIdentity6() {
    return identity6 != null ? identity6 : (identity6 = createIdentity(6));
  }

  public static int[] transportValues() {
    return getIdentity6().clone();
  }

  public static synchronized int[] getIdentity8() {
    return identity8 != null ? identity8 : (identity8 = createIdentity(8));
  }

  public static int[] prodSpecIndexValues() {
    return getIdentity8().clone();
  }

  /**
   * createIdentity(3) gives {1, 2, 3}; zero gives an empty array, and a negative size throws
   * NegativeArraySizeException.
   */
  public static int[] createIdentity(int topInclusive) {
    int ret[] = new int[topInclusive];
    for (int i = 0; i < topInclusive; i++) ret[i] = i + 1;
    return ret;
  }

  public static int minusOne(int input) {
    // throw null raises a NullPointerException, so zero is rejected; otherwise 3, for example,
    // gives 2.
    if (input == 0) throw null;
    return input - 1;
  }
}
