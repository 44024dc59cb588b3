package com.intellij.rml.dfa.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers over object arrays; elements are compared with equals. The array-returning
 * methods build a new array and leave their arguments unchanged.
 */
public final class ArrayHelper {
    private ArrayHelper() {
    }

    /** True if every element of a is also in b, that is, b is a superset of a. */
    public static <T> boolean isSuperset(T[] a, T[] b) {
        List<T> bList = Arrays.asList(b);
        for (T element : a) {
            if (!bList.contains(element)) return false;
        }
        return true;
    }

    /** True if a and b hold the same elements, in any order. */
    public static <T> boolean setEqual(T[] a, T[] b) {
        return a.length == b.length && isSuperset(a, b) && isSuperset(b, a);
    }

    /** Element-wise comparison, in order. */
    public static <T> boolean equals(T[] a, T[] b) {
        return Arrays.equals(a, b);
    }

    /** The elements of a, then those of b that are not in a. */
    public static <T> T[] uniteArrays(T[] a, T[] b, Class<T> c) {
        List<T> result = new ArrayList<>(Arrays.asList(a));
        for (T element : b) {
            if (!result.contains(element)) result.add(element);
        }
        return result.toArray(newArray(c, result.size()));
    }

    /** a followed by b; a null array counts as empty. */
    public static <T> T[] mergeArrays(T[] a, T[] b, Class<T> c) {
        T[] result = newArray(c, (a == null ? 0 : a.length) + (b == null ? 0 : b.length));
        if (a != null) System.arraycopy(a, 0, result, 0, a.length);
        if (b != null) System.arraycopy(b, 0, result, result.length - b.length, b.length);
        return result;
    }

    /** a without the element at index. */
    public static <T> T[] deleteElement(T[] a, int index, Class<T> c) {
        T[] result = newArray(c, a.length - 1);
        System.arraycopy(a, 0, result, 0, index);
        System.arraycopy(a, index + 1, result, index, a.length - index - 1);
        return result;
    }

    /** a without the first occurrence of element; a copy of a if it is absent. */
    public static <T> T[] deleteElement(T[] a, T element, Class<T> c) {
        int index = Arrays.asList(a).indexOf(element);
        return index == -1 ? Arrays.copyOf(a, a.length) : deleteElement(a, index, c);
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] newArray(Class<T> c, int length) {
        return (T[]) Array.newInstance(c, length);
    }
}
