/*
 * Checks how the SAS controller and its disks are recognized from a sysfs-like tree built by
 * UnitFolder.SasHost and UnitFolder.SasDisk. SetUp leaves only host 0 with two phys. Each test
 * then attaches disks and calls Controller(), which runs a new recognition each time. Because of
 * that, disks must be written before recognition, and rewriting them changes what the next call
 * finds. The tests cover one channel per phy, the disk class chosen by the SCSI vendor, reads and
 * writes, and unregistering and reloading the driver.
 */
package DalmeTix.Sas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.System.SasDeviceRecognizer;
import DalmeTix.UnitFolder;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import dalmetix.Enums.ATADeviceLocation;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * SAS host 0 with phys 0 and 1; the disk sdb is end device 0:0, SCSI target 0:0:2.
 */
public class SasTest {

    @Before
    public void SetUp() throws Exception {
        UnitFolder.Clear();
        UnitFolder.SasHost();
    }

    private static void AttachDisk(boolean ata) throws Exception {
        // Always phy 0, so the disk is end device 0:0 and SCSI target 0:0:2.
        UnitFolder.SasDisk(0, "b", ata);
    }

    private static SasController Controller() {
        ATAController[] controllers = new SasDeviceRecognizer().FindDrives();
        // Exactly one controller must come from the single SAS host.
        assertEquals(1, controllers.length);
        return (SasController) controllers[0];
    }

    @Test
    public void RecognizerBuildsOneChannelPerPhy() throws Exception {
        SasController controller = Controller();
        assertEquals(0, controller.SystemId());
        assertEquals(2, controller.Channels().size());
        // Without the host folder the recognizer finds no controller at all.
        UnitFolder.File("sys/class/sas_host/host0").delete();
        assertEquals(0, new SasDeviceRecognizer().FindDrives().length);
    }

    @Test
    public void SourceDiskIsPlainSCSIOrATABehindSAS() throws Exception {
        AttachDisk(false);
        ATADisk plain = Controller().FindSourceDisk();
        assertTrue(plain instanceof SasDisk);
        // Rewriting the same disk with vendor "ATA" makes the next recognition return a
        // pass-through disk; model, serial and size come from the sdb files.
        AttachDisk(true);
        ATADisk ata = Controller().FindSourceDisk();
        assertTrue(ata instanceof ATAPassThroughDisk);
        assertEquals("SAS ATA MODEL", ata.Model());
        assertEquals("ATASN", ata.SerialNumber());
        assertEquals(2048, ata.SectorCount());
    }

    @Test
    public void ADiskOnPhy1IsFoundByChannel1Only() throws Exception {
        UnitFolder.SasDisk(1, "c", false);
        SasController controller = Controller();
        // The disk on phy 1 is visible only to channel 1; channel 0 times out.
        assertEquals(ATAResult.ataRDYTimeout, controller.Channel(0).WaitRDY(ATADeviceLocation.dlMaster, 200));
        assertEquals(ATAResult.ataOk, controller.Channel(1).WaitRDY(ATADeviceLocation.dlMaster, 200));
        controller.Channel(1).InitializeDisk();
        assertEquals("c", controller.Channel(1).Disk().DeviceLetters());
        // The OS device id is the SCSI target id, phy 1 + 2 = 3.
        assertEquals(3, controller.Channel(1).Disk().OSDeviceId());
    }

    @Test
    public void NoDiskGivesNullAfterTheWait() throws Exception {
        // With no disk on any phy the search waits, then returns null.
        assertNull(Controller().FindSourceDisk());
    }

    @Test
    public void SectorsAreReadAndWrittenOnBothKinds() throws Exception {
        for (boolean ata : new boolean[]{false, true}) {
            // Both kinds reuse the same sdb image, which is rewritten on each pass.
            AttachDisk(ata);
            ATADisk disk = Controller().FindSourceDisk();
            CopyBuffer buffer = disk.ReadSectors(5, 300, IOMode.DMA, 20000);
            assertEquals(SCSIResult.scsiOk, buffer.Result().SCSIResult());
            byte[] read = new byte[300 * 512];
            buffer.ByteBuffer().duplicate().get(read);
            buffer.Free();
            assertArrayEquals(UnitFolder.Sectors("scsi/sdb/image", 5, 300), read);
            byte[] data = new byte[100 * 512];
            // A different seed on each pass means the second write cannot match bytes left over
            // from the first.
            new Random(ata ? 1 : 0).nextBytes(data);
            // A clone is written, so the original stays untouched for the comparison.
            assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data.clone(), 1000, 100).SCSIResult());
            assertArrayEquals(data, UnitFolder.Sectors("scsi/sdb/image", 1000, 100));
        }
    }

    @Test
    public void DiskIsUnregisteredAndTheDriverReloaded() throws Exception {
        AttachDisk(false);
        SasController controller = Controller();
        SasDisk disk = (SasDisk) controller.FindSourceDisk();
        assertTrue(disk.IsRegisteredInOS());
        // Unregistering must make IsRegisteredInOS return false before the reload.
        disk.UnregisterInOS();
        assertFalse(disk.IsRegisteredInOS());
        controller.ReloadDriver();
        // Reloading the driver gives the host system id 1 and removes host0's folder.
        assertEquals(1, controller.SystemId());
        assertFalse(UnitFolder.File("sys/class/sas_host/host0").exists());
        SasDisk found = (SasDisk) controller.FindSourceDisk();
        assertEquals("b", found.DeviceLetters());
        // The disk found after the reload keeps letters "b" and id 2 (phy 0 + 2) and is registered
        // again.
        assertEquals(2, found.OSDeviceId());
        assertTrue(found.IsRegisteredInOS());
    }
}
