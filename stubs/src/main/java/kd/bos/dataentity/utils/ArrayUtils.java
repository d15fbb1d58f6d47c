/* Stand-in for the host platform's array helpers. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** A new array of the array's type with the element added at its end. */
    public static Object[] add(Object[] array, Object element) {
        Object[] all = Arrays.copyOf(array, array.length + 1);
        all[array.length] = element;
        return all;
    }

    /** A new array of the first array's type with the elements of both. */
    public static Object[] addAll(Object[] first, Object[] second) {
        Object[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
