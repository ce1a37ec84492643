/*
 * Hands out pooled copy buffers from one shared instance, and every method synchronizes on it.
 * Allocate reuses the first free buffer in list order or creates a new one. Free drops one
 * consumer's hold on a buffer, while FreeAll releases every buffer of an owner at once, whatever
 * its count.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.util.ArrayList;

/**
 * Pool of 2 MiB copy buffers. A buffer allocated for N consumers is free after N frees.
 */
public class CopyBufferManager {

    private static final int BUFFER_SIZE = 2 * 1024 * 1024;
    private static final int MAX_BUFFER_COUNT = 128;
    private static final CopyBufferManager __Instance = new CopyBufferManager();
    private final ArrayList<CopyBuffer> __Buffers = new ArrayList<>();

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized CopyBuffer Allocate(int count, Object owner) throws CopyBufferAllocationException {
        if (count <= 0) {
            throw new IllegalArgumentException("count <= 0");
        }
        CopyBuffer result = null;
        for (CopyBuffer buffer : __Buffers) {
            if (buffer.IsFree()) {
                result = buffer;
                break;
            }
        }
        // With no free buffer the pool grows, and it fails with CopyBufferAllocationException once
        // 128 buffers exist, which caps the pool at 256 MiB of direct memory.
        if (result == null) {
            if (__Buffers.size() >= MAX_BUFFER_COUNT) {
                throw new CopyBufferAllocationException("All " + MAX_BUFFER_COUNT + " copy buffers are in use");
            }
            result = new CopyBuffer(BUFFER_SIZE);
            __Buffers.add(result);
        }
        result.Take(count, owner);
        return result;
    }

    public synchronized void Free(CopyBuffer buffer) {
        buffer.Release(false);
    }

    public synchronized void FreeAll(Object owner) {
        for (CopyBuffer buffer : __Buffers) {
            // A null owner matches nothing, so FreeAll(null) releases no buffer.
            if (owner != null && buffer.Owner() == owner) {
                buffer.Release(true);
            }
        }
    }
}
