package pl.pw.edek.utils;

import java.util.Arrays;

public class CollectionUtils {

    /**
     * Returns a new array holding base followed by extra. Neither argument is changed, so a shared
     * base array stays as it was when the caller sorts the result.
     */
    @SafeVarargs
    public static <T> T[] join(T[] base, T... extra) {
        T[] result = Arrays.copyOf(base, base.length + extra.length);
        System.arraycopy(extra, 0, result, base.length, extra.length);
        return result;
    }
}
