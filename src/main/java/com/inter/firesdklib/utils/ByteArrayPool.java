package com.inter.firesdklib.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reuses byte buffers so the download loops don't allocate one per read; at most sizeLimit bytes
 * of returned buffers are kept, the least recently used dropped first.
 */
public class ByteArrayPool {

    private final List<byte[]> mBuffersByLastUse = new LinkedList<byte[]>();
    private final List<byte[]> mBuffersBySize = new ArrayList<byte[]>(64);
    private int mCurrentSize = 0;
    private final int mSizeLimit;

    private static final Comparator<byte[]> BUF_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            // Lengths are non-negative ints, so the subtraction cannot overflow.
            return lhs.length - rhs.length;
        }
    };

    public ByteArrayPool(int sizeLimit) {
        mSizeLimit = sizeLimit;
    }

    /**
     * A pooled buffer at least len long, else a new one of len bytes.
     */
    public synchronized byte[] getBuf(int len) {
        // mBuffersBySize is sorted by length, so the first fit is the smallest buffer that is long
        // enough. Example: holding 1024 and 4096, getBuf(2000) returns the 4096 buffer.
        for (int i = 0; i < mBuffersBySize.size(); i++) {
            byte[] buf = mBuffersBySize.get(i);
            if (buf.length >= len) {
                mCurrentSize -= buf.length;
                mBuffersBySize.remove(i);
                // equals on arrays is identity, so only this exact buffer is removed.
                mBuffersByLastUse.remove(buf);
                return buf;
            }
        }
        return new byte[len];
    }

    public synchronized void returnBuf(byte[] buf) {
        // A buffer over the limit could never be kept, so it is dropped at once.
        if (buf == null || buf.length > mSizeLimit) {
            return;
        }
        mBuffersByLastUse.add(buf);
        int pos = Collections.binarySearch(mBuffersBySize, buf, BUF_COMPARATOR);
        if (pos < 0) {
            // When no equal length is found, binarySearch returns -(insertion point) - 1; this
            // recovers the insertion point.
            pos = -pos - 1;
        }
        mBuffersBySize.add(pos, buf);
        mCurrentSize += buf.length;
        // Evicts the least recently returned buffers first, possibly buf itself. Example: limit
        // 4096 holding 3000, returning 2000 gives 5000 and evicts the 3000.
        while (mCurrentSize > mSizeLimit) {
            byte[] oldest = mBuffersByLastUse.remove(0);
            mBuffersBySize.remove(oldest);
            mCurrentSize -= oldest.length;
        }
    }
}
