/*
 * Carries the identify status of a USB flash drive together with its USBFlashInfo, so that a newly
 * probed drive can be matched against an existing USBFlash.
 */
package DalmeTix.USB;

import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * Class for holding identify data and status from the flash
 */
public class USBFlashIdentifyStatusWithData extends ATAIdentifyStatusWithData {
    private USBFlashInfo __USBFlashInfo;

    /**
     * Leaves the flash information null; IdentifyDataEquals needs the public constructor.
     */
    protected USBFlashIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo) {
        super(status, deviceInfo);
    }

    public USBFlashIdentifyStatusWithData(ATAIdentifyStatus status, USBFlashInfo flashInfo)
    {
        super(status, new byte[0]);
        __USBFlashInfo = flashInfo;
    }

    @Override
    public boolean IdentifyDataEquals(ATADevice oldDevice)
    {
        // A match needs an existing USBFlash with equal model, serial, firmware revision and
        // sector count; any other device type never matches.
        if (oldDevice instanceof USBFlash)
        {
            USBFlash oldFlash = (USBFlash)oldDevice;
            return __USBFlashInfo.Model().equals(oldFlash.Model()) && __USBFlashInfo.Serial().equals(oldFlash.SerialNumber()) &&
                    __USBFlashInfo.FirmwareRevision().equals(oldFlash.FirmwareRevision()) && __USBFlashInfo.SectorsCount() == oldFlash.SectorCount();
        }
        return false;
    }

    public USBFlashInfo USBFlashInformation() {
        return __USBFlashInfo;
    }
}
