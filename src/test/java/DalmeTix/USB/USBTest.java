/*
 * Checks the USB controller on three devices on bus 2: identification, reads and writes, verify,
 * native max address, sense data and a device that disappears. SetUp writes the devices and
 * recognizes the controllers. Device(channel) waits for the channel to be ready before returning
 * its disk. Data copies a read buffer out and frees it, so a buffer must not be used after it has
 * passed through Data.
 */
package DalmeTix.USB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import DalmeTix.Enums.IOMode;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.UnitFolder;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import dalmetix.Enums.ATADeviceLocation;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Bus 2: port 1 (channel 0) an ATA disk behind a SAT bridge, port 2 (channel 1) a flash, port 3
 * (channel 2) a plain SCSI disk.
 */
public class USBTest {

    private USBController __Controller;

    @Before
    public void SetUp() throws Exception {
        UnitFolder.Clear();
        // lspci names only a USB controller, so the first recognized controller is the USB one.
        UnitFolder.Write("lspci", "00:14.0 USB controller: Intel Corporation USB xHCI Host Controller\n");
        UnitFolder.Write("lsusb", "");
        UnitFolder.UsbDevice(1, 6, "b", 2048, "DISKSN", true, false);
        UnitFolder.UsbDevice(2, 7, "c", 1024, "FLASHSN", false, true);
        UnitFolder.Write("scsi/sdc/vendor", "VENDOR");
        UnitFolder.Write("scsi/sdc/product", "FLASH");
        UnitFolder.Write("scsi/sdc/revision", "2.10");
        // A null serial writes no serial file for the plain SCSI disk on port 3.
        UnitFolder.UsbDevice(3, 8, "d", 4096, null, false, false);
        __Controller = (USBController) new DQ77KBRecognizer().FindDrives()[0];
    }

    private USBDevice Device(int channel) {
        // Fails the test if the channel's disk is not ready within 2000 ms.
        assertEquals(ATAResult.ataOk, __Controller.Channel(channel).WaitRDY(ATADeviceLocation.dlMaster, 2000));
        return (USBDevice) __Controller.Channel(channel).Disk();
    }

    private static byte[] Data(CopyBuffer buffer, int sectors) {
        byte[] data = new byte[sectors * 512];
        // duplicate() leaves the buffer's position alone while its bytes are copied out.
        buffer.ByteBuffer().duplicate().get(data);
        buffer.Free();
        return data;
    }

    @Test
    public void FlashIsIdentifiedFromInquiryAndSysfs() throws Exception {
        USBFlash flash = (USBFlash) Device(1);
        assertEquals("VENDOR FLASH", flash.Model());
        assertEquals("FLASHSN", flash.SerialNumber());
        assertEquals("2.10", flash.FirmwareRevision());
        assertEquals(1024, flash.SectorCount());

        // With the sysfs serial for port 2 gone, the serial comes from inquiry, and an empty
        // inquiry serial makes Identify fail.
        UnitFolder.File("sys/bus/usb/devices/2-2/serial").delete();
        UnitFolder.Write("scsi/sdc/serial", "INQUIRYSN");
        flash.ScsiInquiry();
        assertTrue(flash.Identify().OK());
        assertEquals("INQUIRYSN", flash.SerialNumber());
        UnitFolder.Write("scsi/sdc/serial", "");
        flash.ScsiInquiry();
        assertFalse(flash.Identify().OK());
    }

    @Test
    public void SectorsAreReadAndWrittenOnDisksAndFlashes() throws Exception {
        // Channels 0 and 1 are the ATA disk sdb and the flash sdc; the image path follows each
        // device's letters.
        for (int channel = 0; channel < 2; channel++) {
            USBDevice device = Device(channel);
            String image = "scsi/sd" + device.DeviceLetters() + "/image";
            CopyBuffer buffer = device.ReadSectors(10, 600, IOMode.DMA, 20000);
            assertEquals(SCSIResult.scsiOk, buffer.Result().SCSIResult());
            assertArrayEquals(UnitFolder.Sectors(image, 10, 600), Data(buffer, 600));
            byte[] data = new byte[300 * 512];
            new Random(channel).nextBytes(data);
            assertEquals(SCSIResult.scsiOk, device.WriteSectors(data.clone(), 700, 300).SCSIResult());
            assertArrayEquals(data, UnitFolder.Sectors(image, 700, 300));
        }
    }

    @Test
    public void VerifyAndNativeMaxAddressFromReadCapacity() throws Exception {
        USBDevice disk = Device(2);
        // LBA28 and LBA48 verify both read back OK on a clean image.
        assertTrue(disk.ReadVerifyLBA28(0, (short) 300, 20000).IsOK());
        assertTrue(disk.ReadVerifyLBA48(3000, (short) 1000, 20000).IsOK());
        // Sector 3500 lies in 3000..3999, so the same LBA48 verify now ends with ataERR.
        UnitFolder.Write("scsi/sdd/bad", "3500\n");
        assertEquals(ATAResult.ataERR, disk.ReadVerifyLBA48(3000, (short) 1000, 20000).Result());
        // 4096 sectors give a highest LBA of 4095 from both commands.
        assertEquals(4095, disk.ReadNativeMaxAddress().LBA());
        assertEquals(4095, disk.ReadNativeMaxAddressExt().LBA());
    }

    @Test
    public void RequestSenseStopUnitAndRemovableBit() throws Exception {
        USBDevice disk = Device(0);
        assertFalse(disk.IsRemovableDrive());
        // Only the flash, written as removable, reports a removable drive.
        assertTrue(Device(1).IsRemovableDrive());
        assertTrue(disk.ScsiStopUnit().OK());
        // After the stop, a read no longer succeeds.
        assertNotEquals(SCSIResult.scsiOk, disk.ReadSectors(0, 1, IOMode.DMA, 20000).Result().SCSIResult());
        byte[] sense = disk.RequestSense();
        // Fixed-format sense data starts with response code 0x70 once the valid bit is masked;
        // sense key 2 is NOT READY in SCSI.
        assertEquals(0x70, sense[0] & 0x7F);
        assertEquals(2, sense[2] & 0x0F);
        assertTrue(disk.SpinUp().OK());
    }

    @Test
    public void DeviceThatDisappearsGivesPowerOff() throws Exception {
        USBDevice source = (USBDevice) __Controller.FindSourceDisk();
        USBDevice target = Device(1);
        USBDevice plain = Device(2);
        // Only the source and the flash switch to byte-buffer mode; the plain disk keeps the
        // default.
        source.SetByteBufferUsageMode();
        target.SetByteBufferUsageMode();
        // Deleting every image makes each device disappear.
        UnitFolder.File("scsi/sdb/image").delete();
        UnitFolder.File("scsi/sdc/image").delete();
        UnitFolder.File("scsi/sdd/image").delete();
        CopyBuffer plainRead = null;
        // Reads run twice per device, and only the last results are checked.
        for (int i = 0; i < 2; i++) {
            source.ReadSectors(0, 8, IOMode.DMA, 20000);
            target.ReadSectors(0, 8, IOMode.DMA, 20000);
            plainRead = plain.ReadSectors(0, 8, IOMode.DMA, 20000);
        }
        // The source reports sourcePowerOff, while the two target-side devices report
        // targetPowerOff, in either buffer mode.
        assertEquals(SCSIResult.sourcePowerOff, source.LastReadResult().SCSIResult());
        assertEquals(SCSIResult.targetPowerOff, target.LastReadResult().SCSIResult());
        assertEquals(SCSIResult.targetPowerOff, plainRead.Result().SCSIResult());
    }
}
