/*
 * Static helpers that build hash codes by folding values into a running seed, plus null-tolerant
 * equality checks for objects and arrays.
 */
package app.net.util;

public final class HashUtils {

    private HashUtils() {
    }

    public static int hashCombine(int seed, final int hashcode) {
        // Multiplies by 37 and adds, wrapping on int overflow; e.g. seed 17 and hashcode 5 give
        // 17*37+5 = 634.
        return seed * 37 + hashcode;
    }

    public static int hashBoolean(int seed, final boolean b) {
        // true folds in 1 and false folds in 0.
        return hashCombine(seed, b ? 1 : 0);
    }

    public static int hashObject(int seed, final Object obj) {
        // A null object contributes 0, the same as false in hashBoolean.
        return HashUtils.hashCombine(seed, obj != null ? obj.hashCode() : 0);
    }

    public static boolean equalsNullSafe(final Object object1, final Object object2) {
        // Two nulls are equal and a null first argument matches only null; otherwise the first
        // object's equals decides.
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    /**
     * Arrays match when both are null, or when their lengths agree and each pair of elements
     * passes equalsNullSafe.
     */
    public static boolean equalsArrays(final Object[] objects1, final Object[] objects2) {
        if (objects1 == null) {
            return objects2 == null;
        } else if (objects2 != null) {
            if (objects1.length != objects2.length) {
                return false;
            }
            for (int i = 0; i < objects1.length; i++) {
                if (!equalsNullSafe(objects1[i], objects2[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
