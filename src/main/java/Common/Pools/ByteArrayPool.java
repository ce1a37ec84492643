package Common.Pools;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Freed arrays are handed out again, as they are, for the same length. At most
 * MAX_FREE_ARRAYS freed arrays are kept, whatever their lengths; others are left to the
 * garbage collector.
 */
public class ByteArrayPool {

    private static final int MAX_FREE_ARRAYS = 4;

    private final HashMap<Integer, ArrayDeque<byte[]>> __FreeArrays = new HashMap<>();
    private int __FreeArrayCount = 0;

    public synchronized byte[] Allocate(int size) {
        ArrayDeque<byte[]> arrays = __FreeArrays.get(size);
        byte[] result = arrays == null ? null : arrays.poll();
        if (result == null) {
            return new byte[size];
        }
        __FreeArrayCount--;
        return result;
    }

    public synchronized void Free(byte[] array) {
        if (__FreeArrayCount < MAX_FREE_ARRAYS) {
            __FreeArrays.computeIfAbsent(array.length, length -> new ArrayDeque<>()).push(array);
            __FreeArrayCount++;
        }
    }
}
