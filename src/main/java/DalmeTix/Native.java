package DalmeTix;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Binding to the native "Ports" library for disks reached through /dev/sd devices. Loaded once,
 * when this class is first initialised.
 */
public class Native
{

    static
    {
        Helper.LoadNativeLibrary("Ports");
    }

    public static native void CloseDevice(int deviceId);

    /**
     * Bits 0-7 are the ATA status, bits 8-15 the error, bit 16 a timeout; negative is a failure.
     */
    public static native int ReadPassThrough(ByteBuffer buffer, int deviceId, boolean lba48, boolean useDMA, long lba,
            int count, int sectorSize, int timeout);

    /**
     * 0 when the sectors are written.
     */
    public static native int ScsiWrite(int deviceId, boolean lba48, ByteBuffer buffer, long lba, int count,
            int sectorSize);
}
