/*
 * Declares the JNI entry points for the AHCI controller and its ports. The static initializer
 * loads the native AHCI library the first time the class is used, before any of these methods can
 * run. Controller-wide calls take the base address that AHCIController maps, and port calls take a
 * channel index.
 */
package DalmeTix.AHCI;

import Common.Helper;

import java.nio.ByteBuffer;

class Native
{

    static
    {
        Helper.LoadNativeLibrary("AHCI");
    }

    static native int MapController(long baseAddress);

    static native int UnmapController(long baseAddress);

    static native int StartCommandEngine(int channelIndex);

    static native int StopCommandEngine(int channelIndex);

    /**
     * Fills the direct buffer that PortState reads with fixed offsets.
     */
    static native void UpdatePortState(int channelIndex, ByteBuffer buffer);

    static native void HardReset(int channelIndex);

    static native void SoftReset(int channelIndex);

    static native int ExecuteFis(
            int channelIndex, byte[] fis, byte fisDirection, ByteBuffer responseBuffer, long offset, int transferSize);

    static native void ReceiveFisWithData(int channelIndex, ByteBuffer buffer);

    static native void ReceiveFis(int channelIndex);

    static native int ReceivedData(int channelIndex, ByteBuffer buffer, long offset, int size);

    static native int LastTransferredByteCount(int channelIndex);

    static native void HostReset();

    static native void SwitchPortInterrupts(int channelIndex, boolean value);

}
