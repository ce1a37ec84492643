package DalmeTix;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;

/**
 * A device at a location of a channel, described by its identify data. Waits, status reads and
 * the abort flag go to the channel.
 */
public abstract class ATADevice {

    protected ATAChannel __Channel;
    protected ATADeviceLocation __Location;
    protected byte[] __IdentifyData;
    protected int __OSDeviceId;

    public ATADevice(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        __Channel = channel;
        __Location = location;
        __OSDeviceId = deviceId;
        __IdentifyData = identifyData;
    }

    public ATAChannel Channel() {
        return __Channel;
    }

    public Object ChannelCommandLock() {
        return __Channel.CommandLock();
    }

    public ATAStatus ReadStatusImmediate() {
        return __Channel.ReadStatusImmediate(__Location);
    }

    public ATAResult WaitRDY(int timeout) {
        return __Channel.WaitRDY(__Location, timeout);
    }

    public int OSDeviceId() {
        return __OSDeviceId;
    }

    /**
     * Identify words are little-endian; a word past the end of the data reads as zero.
     */
    private long IdentifyWord(int word) {
        if (__IdentifyData == null || __IdentifyData.length < (word + 1) * 2) {
            return 0;
        }
        return (__IdentifyData[word * 2] & 0xFF) | ((__IdentifyData[word * 2 + 1] & 0xFF) << 8);
    }

    /**
     * Word 83 bit 10: the 48-bit address feature set.
     */
    public boolean LBA48Supported() {
        return (IdentifyWord(83) & 0x0400) != 0;
    }

    /**
     * Word 206 bit 0: the SCT command transport.
     */
    public boolean SCTSupported() {
        return (IdentifyWord(206) & 0x0001) != 0;
    }

    /**
     * Words 100-103 with 48-bit addressing, words 60-61 without.
     */
    public long SectorCount() {
        if (LBA48Supported()) {
            return IdentifyWord(100) | (IdentifyWord(101) << 16) | (IdentifyWord(102) << 32) | (IdentifyWord(103) << 48);
        }
        return IdentifyWord(60) | (IdentifyWord(61) << 16);
    }

    public boolean IsAborted() {
        return __Channel.IsAborted();
    }

    public void CancelAbortCurrentOperation() {
        __Channel.CancelAbortCurrentOperation();
    }

    public void AbortCurrentOperation() {
        __Channel.AbortCurrentOperation();
    }

    public String getHashCode() {
        return Integer.toHexString(hashCode());
    }

    public void Stop() {
        AbortCurrentOperation();
    }

    public void Uninstall() {
        Stop();
    }

    public abstract byte[] GetHashSetStandardMode();

    public abstract ATAResultWithData ReadNativeMaxAddressExt();

    public abstract ATAResultWithData ReadNativeMaxAddress();

    public abstract ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout);

    public abstract ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout);
}
