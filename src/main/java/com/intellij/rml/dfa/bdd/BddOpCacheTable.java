/*
 * Stores int values under long keys in a direct-mapped table, where each key has exactly one slot:
 * the one given by its low bits. put overwrites whatever that slot held, and get returns
 * DEFAULT_RETURN_VALUE (-1) when the slot holds another key. Once capacity reaches maxN, the table
 * stops growing.
 */
package com.intellij.rml.dfa.bdd;

import java.util.Arrays;

public final class BddOpCacheTable {

    private long[] key;
    private int[] value;
    private int maxOps;
    private int nrOps;
    private final int maxN;
    private final float f;

    public final static int DEFAULT_RETURN_VALUE = -1;

    public BddOpCacheTable(int n, int maxN, float f) {
        n = checkSize(n);
        this.maxN = checkSize(maxN);
        this.f = f;
        this.maxOps = maxOps(n, this.maxN, this.f);
        this.key = new long[n];
        this.value = new int[n];
    }

    private static int checkSize(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("The number of elements must be non-negative");
        } else {
            return BitsKt.nextPowerOfTwo(n);
        }
    }

    public int getCapacity() {
        return key.length;
    }

    public int getNrOps() {
        return nrOps;
    }


    public int get(long mixKey) {
        long[] key = this.key;
        int n = key.length;
        int mask = n - 1;

        int pos = (int)(mixKey & mask);
        if (mixKey == key[pos]) {
            return value[pos];
        }
        return DEFAULT_RETURN_VALUE;
    }

    public void put(long mixKey, int v) {
        long[] key = this.key;
        int n = key.length;
        int mask = n - 1;

        int pos = (int)(mixKey & mask);
        key[pos] = mixKey;
        value[pos] = v;


        // nrOps is never reset, so after each doubling it keeps counting toward the new, larger
        // maxOps.
        if (++nrOps > maxOps) {
            grow();
        }
    }

    private void grow() {
        long[] key = this.key;
        int[] value = this.value;
        int n = key.length;
        int newN = n << 1;
        // The old arrays fill both halves because, after doubling, a key at slot p is looked up at
        // p or p + n. For example, key 13 moves from slot 1 of 4 to slot 5 of 8, so every stored
        // entry stays reachable.
        long[] newKey = Arrays.copyOf(key, newN);
        System.arraycopy(key, 0, newKey, n, n);
        int[] newValue = Arrays.copyOf(value, newN);
        System.arraycopy(value, 0, newValue, n, n);
        maxOps = maxOps(newN, maxN, f);
        this.key = newKey;
        this.value = newValue;
    }

    private static int maxOps(int n, int maxN, float f) {
        return n >= maxN ? Integer.MAX_VALUE : (int) (n * f);
    }
}
