/*
 * Maps non-zero long keys to int values in an open-addressing, linear-probing table whose capacity
 * is a power of two. getOrPut returns the value already held for a key, or stores and returns the
 * given one. Keys are stored after BitsKt.mixBits, and insert doubles the table through rehash
 * once the fill limit is passed.
 */
package com.intellij.rml.dfa.bdd;

public final class BddNodeLookupTable {

    private long[] key;
    private int[] value;
    private int mask;
    private int n;
    private int maxFill;
    private int size;
    private final float f;

    public BddNodeLookupTable(int n, float f) {
        if (f <= 0.0F || f >= 1.0F) {
            throw new IllegalArgumentException("Load factor must be greater than 0 and smaller than 1");
        } else if (n < 0) {
            throw new IllegalArgumentException("The initial number of elements must be non-negative");
        } else {
            this.f = f;
            this.n = BitsKt.nextPowerOfTwo(n);
            this.mask = this.n - 1;
            this.maxFill = maxFill(this.n, f);
            this.key = new long[this.n];
            this.value = new int[this.n];
        }
    }

    public int getCapacity() {
        return n;
    }

    public int getSize() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int getOrPut(long k, int v) {
        // Slots holding key 0 count as empty in the probe loops, so this key cannot be stored.
        if (k == 0) {
            throw new IllegalArgumentException("Null (0) key is not allowed");
        }
        k = BitsKt.mixBits(k);

        int pos;
        int hash = (int) k;
        int mask = this.mask;
        long[] key = this.key;

        for (long curr = key[pos = hash & mask]; curr != k; curr = key[pos = pos + 1 & mask]) {
            if (curr == 0) {
                return insert(pos, k, v);
            }
        }
        return value[pos];
    }

    private int insert(int pos, long k, int v) {
        key[pos] = k;
        value[pos] = v;
        // Tests the size before incrementing: with n = 16 and f = 0.75, maxFill is 12, so the 13th
        // insertion rehashes to 32 slots.
        if (size++ >= maxFill) {
            rehash(n << 1);
        }
        return v;
    }

    private void rehash(int newN) {
        long[] key = this.key;
        int[] value = this.value;
        int mask = newN - 1;
        long[] newKey = new long[newN];
        int[] newValue = new int[newN];
        // Stored keys are already mixed, so they are re-placed by their low bits alone; j ends the
        // downward scan after size entries.
        int i = n;
        int j=size;
        while(j-->0) {
            while(key[--i]==0);
            int pos;
            int hash=(int)key[i];
            if(newKey[pos=hash&mask]!=0)
                while(newKey[pos=pos+1&mask]!=0);
            newKey[pos]=key[i];
            newValue[pos]=value[i];
        }
        n=newN;
        this.mask=mask;
        maxFill=maxFill(n,f);
        this.key=newKey;
        this.value=newValue;
    }

    private static int maxFill(int n, float f) {
        // The n - 1 cap keeps at least one free slot after every insert, so probing for a missing
        // key always reaches an empty slot.
        return Math.min((int)Math.ceil(n*f), n-1);
    }
}
