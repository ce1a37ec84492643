/*
 * WaitRDY first lets SCSIChannel decide readiness. On ataOk it rebuilds the disk unless the
 * current device is a connected SCSIDisk whose letters still equal __DiskLetters. CreateDisk
 * probes with a USBDisk inquiry and swaps in a USBFlash for removable media. It then identifies
 * the result, installs it as master and only then stops the device it replaced. Clearing the
 * connected flag through SetDeviceConnected makes the next successful WaitRDY build a fresh disk.
 * Bus, LUN and hub flag are only stored here and are filled in through their setters.
 */
package DalmeTix.USB;

import DalmeTix.ATADevice;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAStatus;
import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.nio.ByteBuffer;

/**
 * A USB port. Its disk is created and identified once WaitRDY finds the disk's letters: a USBFlash
 * when the inquiry says the medium is removable, a USBDisk otherwise.
 */
public class USBChannel extends SCSIChannel {

    private final byte __OSChannelId;
    private byte __Bus;
    private byte __Lun;
    private boolean __IsUSBHub;
    /**
     * Volatile, so a value set on another thread is seen by the next WaitRDY check.
     */
    private volatile boolean __DeviceConnected;
    /**
     * Starts at 0x50, the status byte that ATAStatusTest reads as ready and not busy.
     */
    private final ATAStatus __CurrentATAStatus = new ATAStatus((byte) 0x50, (byte) 0);
    /**
     * One 32-byte direct buffer per channel; BufferForSenseData returns this same instance on
     * every call.
     */
    private final ByteBuffer __BufferForSenseData = ByteBuffer.allocateDirect(32);

    public USBChannel(USBController controller, byte osChannelId, byte channelIndex) {
        super(controller, channelIndex, PortCommutation.USB);
        __OSChannelId = osChannelId;
    }

    @Override
    public USBController Controller() {
        return (USBController) __Controller;
    }

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int timeout) {
        ATAResult result = super.WaitRDY(location, timeout);
        if (result == ATAResult.ataOk && !(Device() instanceof SCSIDisk && __DeviceConnected
                && ((SCSIDisk) Device()).DeviceLetters().equals(__DiskLetters))) {
            CreateDisk();
        }
        return result;
    }

    private void CreateDisk() {
        int deviceId = DQ77KBRecognizer.GetUsbDeviceId(this);
        ATADevice previous = Device();
        __DeviceConnected = true;
        USBDevice disk = new USBDisk(this, __DiskLetters, deviceId);
        // If the inquiry fails, the USBDisk is kept and still identified. Only a successful
        // inquiry that reports removable media switches to USBFlash, whose own inquiry result is
        // not checked.
        if (disk.ScsiInquiry().OK() && disk.IsRemovableDrive()) {
            disk.Stop();
            disk = new USBFlash(this, __DiskLetters, deviceId);
            disk.ScsiInquiry();
        }
        disk.Identify();
        SetMasterDevice(disk);
        // The old disk is stopped only after the new one is master, and only if it was a SCSIDisk.
        if (previous instanceof SCSIDisk) {
            previous.Stop();
        }
    }

    public byte GetBus() {
        return __Bus;
    }

    public void SetBus(byte bus) {
        __Bus = bus;
    }

    public byte OSChannelId() {
        return __OSChannelId;
    }

    public byte GetLun() {
        return __Lun;
    }

    public void SetLun(byte lun) {
        __Lun = lun;
    }

    public void SetIsUSBHub(boolean value) {
        __IsUSBHub = value;
    }

    public boolean DeviceConnected() {
        return __DeviceConnected;
    }

    public void SetDeviceConnected(boolean value) {
        __DeviceConnected = value;
    }

    public ATAStatus CurrentATAStatus() {
        return __CurrentATAStatus;
    }

    public ByteBuffer BufferForSenseData() {
        return __BufferForSenseData;
    }
}
