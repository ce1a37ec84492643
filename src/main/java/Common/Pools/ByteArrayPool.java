package Common.Pools;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Freed arrays are handed out again, as they are, for the same length.
 */
public class ByteArrayPool {

    private final HashMap<Integer, ArrayDeque<byte[]>> __FreeArrays = new HashMap<>();

    public synchronized byte[] Allocate(int size) {
        ArrayDeque<byte[]> arrays = __FreeArrays.get(size);
        byte[] result = arrays == null ? null : arrays.poll();
        return result != null ? result : new byte[size];
    }

    public synchronized void Free(byte[] array) {
        __FreeArrays.computeIfAbsent(array.length, length -> new ArrayDeque<>()).push(array);
    }
}
