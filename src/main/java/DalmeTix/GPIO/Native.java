package DalmeTix.GPIO;

import Common.Helper;

/**
 * Binding to the native GPIO library. The library is loaded once, when this class is first
 * initialised.
 */
class Native
{

    static
    {
        Helper.LoadNativeLibrary("GPIO");
    }

    /**
     * 0 when the board was found.
     */
    static native int Initialize(int productId, int vendorId);

    static native int BulkWrite(int productId, int endPoint, byte[] bytes, int size, int timeout);

    /**
     * [4 bytes length][result bytes][4 bytes result code], little-endian.
     */
    static native byte[] BulkRead(int productId, int endPoint, byte[] bytes, int size, int timeout);

    static native int Close(int productId);
}
