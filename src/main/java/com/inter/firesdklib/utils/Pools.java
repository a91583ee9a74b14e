package com.inter.firesdklib.utils;

/**
 * Object pools, so often made objects are reused.
 */
public final class Pools {

    private Pools() {
    }

    public static class SynchronizedPool<T> {
        private final Object[] mPool;
        private int mPoolSize;

        public SynchronizedPool(int maxPoolSize) {
            // Sizes of zero or below are rejected, since such a pool could never hold anything.
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            mPool = new Object[maxPoolSize];
        }

        /**
         * A pooled instance, or null when the pool is empty.
         */
        @SuppressWarnings("unchecked")
        public synchronized T acquire() {
            if (mPoolSize > 0) {
                // Last in, first out: the most recently released instance is acquired first.
                final int lastPooledIndex = mPoolSize - 1;
                T instance = (T) mPool[lastPooledIndex];
                // Clears the slot so the pool keeps no reference to an instance it has handed out.
                mPool[lastPooledIndex] = null;
                mPoolSize--;
                return instance;
            }
            return null;
        }

        /**
         * Keeps the instance when there is room; false when the pool is full.
         */
        public synchronized boolean release(T instance) {
            // The check compares identity and is linear in the pool size. Releasing twice throws,
            // so two callers never get the same instance.
            for (int i = 0; i < mPoolSize; i++) {
                if (mPool[i] == instance) {
                    throw new IllegalStateException("Already in the pool!");
                }
            }
            if (mPoolSize < mPool.length) {
                // A null instance is stored too. Acquiring it returns null, the same as an empty
                // pool.
                mPool[mPoolSize] = instance;
                mPoolSize++;
                return true;
            }
            return false;
        }
    }
}
