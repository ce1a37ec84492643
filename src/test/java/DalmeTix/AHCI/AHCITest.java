/*
 * Runs AHCIDisk and AHCIChannel commands against disk images in the unit folder and compares the
 * bytes read or written with those images. Setup prepares the folder once for the class and keeps
 * the source disk found on the controller. Each test that needs a target rebuilds it with Target.
 * Because the folder and the source disk are shared by every test, tests that mark sectors bad or
 * turn on write protection reset those files before asserting.
 */
package DalmeTix.AHCI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import DalmeTix.ATACommands;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.UnitFolder;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import dalmetix.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SATA disks on the AHCI stand-in: port 0 the source, port 1 a 28-bit target, port 3 (GPIO
 * index 2) a 48-bit target.
 */
public class AHCITest {

    private static final int SECTORS = 4096;
    private static AHCIController __Controller;
    private static AHCIDisk __Source;

    @BeforeClass
    public static void SetUp() throws Exception {
        // Cleared first, so files left by another test class don't shape this setup.
        UnitFolder.Clear();
        UnitFolder.Write("lspci", UnitFolder.AHCI_LSPCI);
        UnitFolder.Write("lsusb", "");
        UnitFolder.Image("ahci/port0/image", SECTORS, 0);
        UnitFolder.Write("ahci/port0/model", "SOURCE MODEL");
        UnitFolder.Write("ahci/port0/serial", "SRC123");
        UnitFolder.Image("ahci/port1/image", SECTORS, 1);
        // Port 1 is set up without 48-bit addressing and without SCT; the DMA/PIO test asserts the
        // missing LBA48 support.
        UnitFolder.Write("ahci/port1/lba48", "0");
        UnitFolder.Write("ahci/port1/sct", "0");
        UnitFolder.Image("ahci/port3/image", SECTORS, 3);
        UnitFolder.Write("gpio/write_protect", "0");
        // If the recognizer returns more than one AHCI controller, the last one is kept.
        for (ATAController controller : new DQ77KBRecognizer().FindDrives()) {
            if (controller instanceof AHCIController) {
                __Controller = (AHCIController) controller;
            }
        }
        __Source = __Controller.FindSourceDisk();
    }

    /**
     * Identifies the channel's device, wraps the result in a fresh AHCIDisk and makes it the
     * master, so each call hands back a new disk object. The write test confirms that channel 2 is
     * the one backed by the port 3 image.
     */
    static AHCIDisk Target(int channelIndex) {
        AHCIChannel channel = __Controller.Channel(channelIndex);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        channel.SetMasterDevice(new AHCIDisk(channel, status.DeviceInfo()));
        return channel.AHCIDisk();
    }

    /**
     * Copies sectors × 512 bytes through a duplicate, so the buffer's own position stays where it
     * was; for example, 600 sectors need 307200 bytes.
     */
    private static byte[] Data(CopyBuffer buffer, int sectors) {
        byte[] data = new byte[sectors * 512];
        buffer.ByteBuffer().duplicate().get(data);
        return data;
    }

    @Test
    public void ReadSectorsGivesTheImageInDmaAndPioModes() throws Exception {
        assertEquals("SOURCE MODEL", __Source.Model());
        assertTrue(__Source.LBA48Supported());
        // DMA on the source and PIO on the 28-bit disk must both return the exact image bytes.
        // Each buffer is freed back to the shared pool afterwards.
        CopyBuffer dma = __Source.ReadSectors(100, 600, IOMode.DMA, 20000);
        assertEquals(SCSIResult.scsiOk, dma.Result().SCSIResult());
        assertArrayEquals(UnitFolder.Sectors("ahci/port0/image", 100, 600), Data(dma, 600));
        dma.Free();
        AHCIDisk lba28 = Target(1);
        assertFalse(lba28.LBA48Supported());
        CopyBuffer pio = lba28.ReadSectors(7, 300, IOMode.PIO, 20000);
        assertEquals(SCSIResult.scsiOk, pio.Result().SCSIResult());
        assertArrayEquals(UnitFolder.Sectors("ahci/port1/image", 7, 300), Data(pio, 300));
        pio.Free();
    }

    @Test
    public void UnreadableSectorGivesError() throws Exception {
        // Marks LBA 2000 bad. The read of sectors 1990 to 2009 covers it, so the whole read is
        // expected to end with scsiError.
        UnitFolder.Write("ahci/port0/bad", "2000\n");
        CopyBuffer buffer = __Source.ReadSectors(1990, 20, IOMode.DMA, 20000);
        // Cleared before asserting, so a failed assert can't leave the source unreadable for the
        // other tests.
        UnitFolder.Write("ahci/port0/bad", "");
        assertEquals(SCSIResult.scsiError, buffer.Result().SCSIResult());
        buffer.Free();
    }

    @Test
    public void WritesLandInTargetsButNotInAWriteProtectedSource() throws Exception {
        byte[] data = new byte[512 * 40];
        new Random(5).nextBytes(data);
        AHCIDisk target = Target(2);
        // A clone is handed to the write, so data stays the untouched reference for the image
        // comparison.
        assertEquals(SCSIResult.scsiOk, target.WriteSectors(data.clone(), 50, 40).SCSIResult());
        assertArrayEquals(data, UnitFolder.Sectors("ahci/port3/image", 50, 40));
        // LBA 0 plus 4097 sectors runs one sector past the 4096-sector image, which must throw
        // rather than return a result.
        assertThrows(ATADeviceException.class, () -> target.WriteSectors(new byte[4097 * 512], 0, 4097));

        // Write protection is switched on, the refused write is tried, and protection is switched
        // off again before any assert. SourceDevicePower() is called after each change to the flag
        // file.
        UnitFolder.Write("gpio/write_protect", "1");
        GPIOMediator.Instance().SourceDevicePower();
        // Snapshot taken before the refused write, so the test can prove nothing reached the
        // source image.
        byte[] before = UnitFolder.Sectors("ahci/port0/image", 50, 40);
        SCSIResultWithData refused = __Source.WriteSectors(data.clone(), 50, 40);
        UnitFolder.Write("gpio/write_protect", "0");
        GPIOMediator.Instance().SourceDevicePower();
        assertEquals(SCSIResult.scsiError, refused.SCSIResult());
        assertArrayEquals(before, UnitFolder.Sectors("ahci/port0/image", 50, 40));
    }

    @Test
    public void AbortedWritesGiveAborted() throws Exception {
        AHCIDisk target = Target(2);
        // The abort is set once for each write. ChannelControl shows that an abort is used up by
        // the next command, so it is set again before the CopyBuffer overload.
        target.AbortCurrentOperation();
        assertEquals(SCSIResult.scsiAborted, target.WriteSectors(new byte[512 * 8], 60, 8).SCSIResult());
        CopyBuffer buffer = __Source.ReadSectors(0, 8, IOMode.DMA, 20000);
        target.AbortCurrentOperation();
        assertEquals(SCSIResult.scsiAborted, target.WriteSectors(buffer, 60, 8, 20000).SCSIResult());
        buffer.Free();
    }

    @Test
    public void VerifyAndNativeMaxAddress() throws Exception {
        // Both verify forms cover sectors 10 to 109. Marking LBA 50 bad makes the 48-bit verify
        // return ataERR.
        assertTrue(__Source.ReadVerifyLBA48(10, (short) 100, 20000).IsOK());
        assertTrue(__Source.ReadVerifyLBA28(10, (short) 100, 20000).IsOK());
        UnitFolder.Write("ahci/port0/bad", "50\n");
        ATAResultWithData failed = __Source.ReadVerifyLBA48(10, (short) 100, 20000);
        UnitFolder.Write("ahci/port0/bad", "");
        assertEquals(ATAResult.ataERR, failed.Result());
        // Native max address is the last LBA, 4095 for a 4096-sector image, from both the extended
        // and the 28-bit command.
        assertEquals(SECTORS - 1, __Source.ReadNativeMaxAddressExt().LBA());
        assertEquals(SECTORS - 1, __Source.ReadNativeMaxAddress().LBA());
    }

    @Test
    public void ReadLongAndMakeBadSCT() throws Exception {
        // ReadLong data can be longer than a sector, so only its first 512 bytes are compared.
        // Port 1, set up with sct 0, must give the same match.
        ATAResultWithData sct = __Source.ReadLong(33, 20000);
        assertTrue(sct.IsOK());
        assertArrayEquals(UnitFolder.Sectors("ahci/port0/image", 33, 1), Arrays.copyOf(sct.Data(), 512));
        AHCIDisk lba28 = Target(1);
        ATAResultWithData old = lba28.ReadLong(34, 20000);
        assertTrue(old.IsOK());
        assertArrayEquals(UnitFolder.Sectors("ahci/port1/image", 34, 1), Arrays.copyOf(old.Data(), 512));

        // MakeBadSCT must make LBA 3000 unreadable. The test then empties the bad file, as the
        // other bad-sector tests do.
        assertEquals(ATAResult.ataOk, __Source.MakeBadSCT(3000, 20000));
        CopyBuffer buffer = __Source.ReadSectors(3000, 1, IOMode.DMA, 20000);
        UnitFolder.Write("ahci/port0/bad", "");
        assertEquals(SCSIResult.scsiError, buffer.Result().SCSIResult());
        buffer.Free();
    }

    @Test
    public void RawCommandsAndTheRegisterPath() throws Exception {
        AHCIChannel channel = __Source.AHCIChannel();
        ATARegisters identify = new ATARegisters();
        // Sent as the identify command with a 512-byte buffer; the sector count is then checked
        // against SECTORS.
        identify.Set(IDERegister.ir7, (byte) 0xEC);
        byte[] data = new byte[512];
        assertTrue(channel.ProcessATACommand(identify, data, DataDirection.ddIn, 20000, 512).IsOK());
        assertEquals(__Source.SectorCount(), SECTORS);

        // With a null buffer the call sizes the data itself and returns the same 512 bytes. A
        // 256-byte buffer gets just the first 256.
        ATAResultWithData unknownSize = channel.ProcessATACommandWithUnknownTransferSize(identify, null, DataDirection.ddIn, 20000);
        assertArrayEquals(data, unknownSize.Data());
        byte[] half = new byte[256];
        assertTrue(channel.ProcessATACommandWithUnknownTransferSize(identify, half, DataDirection.ddIn, 20000).IsOK());
        assertArrayEquals(Arrays.copyOf(data, 256), half);

        ATARegisters low = new ATARegisters();
        ATARegisters high = new ATARegisters();
        // Sector count 2 at LBA 0x10, with the high LBA byte 0, so the 1024 bytes must equal image
        // sectors 16 and 17.
        low.Set(IDERegister.ir2, (byte) 2);
        low.Set(IDERegister.ir3, (byte) 0x10);
        high.Set(IDERegister.ir3, (byte) 0);
        low.Set(IDERegister.ir6, (byte) 0x40);
        low.Set(IDERegister.ir7, (byte) 0x24);
        byte[] sectors = new byte[1024];
        assertTrue(channel.ProcessATACommand48(low, high, sectors, DataDirection.ddIn, 20000, 1024).IsOK());
        assertArrayEquals(UnitFolder.Sectors("ahci/port0/image", 16, 2), sectors);

        // On the register path, ir7 is written last. The status and error reads after it give the
        // outcome of the command built from the earlier writes: 0x50 and 0 here.
        channel.WriteB(IDERegister.ir1, (byte) 0xD0);
        channel.WriteB(IDERegister.ir4, (byte) 0x4F);
        channel.WriteB(IDERegister.ir5, (byte) 0xC2);
        channel.WriteB(IDERegister.ir7, (byte) 0xB0);
        assertEquals((byte) 0x50, channel.ReadB(IDERegister.ir7));
        assertEquals((byte) 0, channel.ReadB(IDERegister.ir1));
        // Command 0xFA is expected to end with status 0x51 and error byte 0x04. READ_LOG_EXT sent
        // on this path is expected to end with the same 0x51 status.
        channel.WriteB(IDERegister.ir7, (byte) 0xFA);
        assertEquals((byte) 0x51, channel.ReadB(IDERegister.ir7));
        assertEquals((byte) 0x04, channel.ReadB(IDERegister.ir1));
        channel.WriteB(IDERegister.ir7, ATACommands.READ_LOG_EXT);
        assertEquals((byte) 0x51, channel.ReadB(IDERegister.ir7));
    }

    @Test
    public void ChannelControl() throws Exception {
        AHCIChannel channel = __Source.AHCIChannel();
        // Hard reset and soft reset must each leave the channel and disk ready within a 5000
        // timeout.
        channel.HardReset();
        assertEquals(ATAResult.ataOk, channel.WaitReady(5000));
        channel.Reset();
        assertEquals(ATAResult.ataOk, __Source.WaitRDY(5000));
        ATAStatus status = channel.ReadStatusImmediate(ATADeviceLocation.dlMaster);
        assertTrue(status.Ready && !status.Busy && status.IsValid());
        assertTrue(channel.GetStatusForMonitor(ATADeviceLocation.dlMaster).Ready);
        // A pending abort makes the next FIS read return ataUserAborted, and the identical read
        // after it succeeds, so one abort stops only one command.
        channel.AbortCurrentOperation();
        assertEquals(ATAResult.ataUserAborted, channel.RunFisRead((byte) 0x25, ByteBuffer.allocateDirect(512), 0, 1, 20000).Result());
        assertTrue(channel.RunFisRead((byte) 0x25, ByteBuffer.allocateDirect(512), 0, 1, 20000).IsOK());
    }
}
