package Common.Pools;

/**
 * The shared pool of large arrays.
 */
public class LargeByteArrayPool {

    private static final ByteArrayPool __Pool = new ByteArrayPool();

    public static void Free(byte[] array) {
        __Pool.Free(array);
    }
}
