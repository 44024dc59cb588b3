package com.intellij.rml.dfa.utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Permutations that sort an array, and their application to parallel int arrays.
 */
public final class SortedArrayHelper {
    private SortedArrayHelper() {
    }

    /**
     * perm[i] is the index in a of its i-th smallest element; equal elements keep their order.
     */
    public static <T extends Comparable<? super T>> int[] getAscendingPermutation(T[] a) {
        Integer[] indices = new Integer[a.length];
        for (int i = 0; i < a.length; i++) indices[i] = i;
        Arrays.sort(indices, Comparator.comparing(i -> a[i]));
        int[] perm = new int[a.length];
        for (int i = 0; i < a.length; i++) perm[i] = indices[i];
        return perm;
    }

    /** Reorders values in place so that values[i] becomes the old values[perm[i]]. */
    public static void applyPerm(int[] values, int[] perm) {
        int[] old = values.clone();
        for (int i = 0; i < perm.length; i++) values[i] = old[perm[i]];
    }

    /** Undoes applyPerm in place: values[perm[i]] becomes the old values[i]. */
    public static void applyInversePerm(int[] values, int[] perm) {
        int[] old = values.clone();
        for (int i = 0; i < perm.length; i++) values[perm[i]] = old[i];
    }
}
