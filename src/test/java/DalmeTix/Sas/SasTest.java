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
import Common.Enums.SCSIResult;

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
        UnitFolder.File("sys/class/sas_host/host0").mkdirs();
        UnitFolder.Write("sys/class/sas_phy/phy-0:0/sas_address", "0x1\n");
        UnitFolder.Write("sys/class/sas_phy/phy-0:1/sas_address", "0x2\n");
    }

    private static void AttachDisk(boolean ata) throws Exception {
        UnitFolder.File("sys/class/sas_phy/phy-0:0/device/port/end_device-0:0").mkdirs();
        UnitFolder.File("sys/class/sas_port/port-0:0/device/end_device-0:0/target0:0:2/0:0:2:0/block/sdb").mkdirs();
        UnitFolder.File("sys/class/sas_device/end_device-0:0/device/target0:0:2").mkdirs();
        UnitFolder.Write("sys/class/scsi_device/0:0:2:0/device/vendor", ata ? "ATA     \n" : "SEAGATE \n");
        UnitFolder.Write("sys/class/scsi_device/0:0:2:0/device/delete", "");
        UnitFolder.Image("scsi/sdb/image", 2048, 9);
        UnitFolder.Write("scsi/sdb/ata", ata ? "1" : "0");
        UnitFolder.Write("scsi/sdb/model", "SAS ATA MODEL");
        UnitFolder.Write("scsi/sdb/serial", "ATASN");
    }

    private static SasController Controller() {
        ATAController[] controllers = new SasDeviceRecognizer().FindDrives();
        assertEquals(1, controllers.length);
        return (SasController) controllers[0];
    }

    @Test
    public void RecognizerBuildsOneChannelPerPhy() throws Exception {
        SasController controller = Controller();
        assertEquals(0, controller.SystemId());
        assertEquals(2, controller.Channels().size());
        UnitFolder.File("sys/class/sas_host/host0").delete();
        assertEquals(0, new SasDeviceRecognizer().FindDrives().length);
    }

    @Test
    public void SourceDiskIsPlainSCSIOrATABehindSAS() throws Exception {
        AttachDisk(false);
        ATADisk plain = Controller().FindSourceDisk();
        assertTrue(plain instanceof SasDisk);
        AttachDisk(true);
        ATADisk ata = Controller().FindSourceDisk();
        assertTrue(ata instanceof ATAPassThroughDisk);
        assertEquals("SAS ATA MODEL", ata.Model());
        assertEquals("ATASN", ata.SerialNumber());
        assertEquals(2048, ata.SectorCount());
    }

    @Test
    public void NoDiskGivesNullAfterTheWait() throws Exception {
        assertNull(Controller().FindSourceDisk());
    }

    @Test
    public void SectorsAreReadAndWrittenOnBothKinds() throws Exception {
        for (boolean ata : new boolean[]{false, true}) {
            AttachDisk(ata);
            ATADisk disk = Controller().FindSourceDisk();
            CopyBuffer buffer = disk.ReadSectors(5, 300, IOMode.DMA, 20000);
            assertEquals(SCSIResult.scsiOk, buffer.Result().SCSIResult());
            byte[] read = new byte[300 * 512];
            buffer.ByteBuffer().duplicate().get(read);
            buffer.Free();
            assertArrayEquals(UnitFolder.Sectors("scsi/sdb/image", 5, 300), read);
            byte[] data = new byte[100 * 512];
            new Random(ata ? 1 : 0).nextBytes(data);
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
        disk.UnregisterInOS();
        assertEquals("1", UnitFolder.Read("sys/class/scsi_device/0:0:2:0/device/delete").trim());
        controller.ReloadDriver();
        assertEquals(1, controller.SystemId());
        assertFalse(UnitFolder.File("sys/class/sas_host/host0").exists());
    }
}
