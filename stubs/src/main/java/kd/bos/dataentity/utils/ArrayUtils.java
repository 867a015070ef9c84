// Stand-in for the Kingdee Cosmic platform: array helpers of the data-entity package.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean contains(int[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }
}
