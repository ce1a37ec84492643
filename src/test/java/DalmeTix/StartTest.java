/*
 * Runs the program's DalmeTix.Start entry point in a separate JVM and checks the text it prints
 * about controllers, channels and the source disk. SetUp leaves one AHCI controller and no USB
 * devices. Each test then adds devices before starting the child.
 */
package DalmeTix;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

public class StartTest {

    @Before
    public void SetUp() throws Exception {
        UnitFolder.Clear();
        UnitFolder.Write("lspci", UnitFolder.AHCI_LSPCI);
        UnitFolder.Write("lsusb", "");
    }

    private static String RunStart() throws Exception {
        // The child uses this JVM's java binary and class path, and inherits its environment, so
        // it reads the same unit folder; its error output is discarded.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "DalmeTix.Start")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    @Test
    public void ListsTheControllersAndTheSourceDisk() throws Exception {
        UnitFolder.Image("ahci/port0/image", 2048, 0);
        UnitFolder.Write("ahci/port0/model", "TEST MODEL");
        UnitFolder.Write("ahci/port0/serial", "SN1");
        UnitFolder.Write("ahci/port0/firmware", "FW1");
        String output = RunStart();
        // Each channel is printed indented under its controller's heading.
        assertTrue(output, output.contains("SATA AHCI Controller (DQ77KB)\n  channel 0: SATA"));
        assertTrue(output, output.contains("  channel 3: SATA"));
        assertTrue(output, output.contains("Source disk: TEST MODEL, serial SN1, firmware FW1, 2048 sectors"));
        assertTrue(output, output.contains("USB Controller (DQ77KB)\n  channel 0: USB\n"));
    }

    @Test
    public void SaysWhenNoSourceDiskIsAttachedAndFindsTheIDEBridge() throws Exception {
        // One lsusb entry is enough to add the IDE bridge controller with a single IDE channel.
        UnitFolder.Write("lsusb", "Bus 001 Device 003: ID a71a:6830 IDE bridge\n");
        String output = RunStart();
        assertTrue(output, output.contains("IDE Bridge (DQ77KB)\n  channel 0: IDE\n"));
        assertTrue(output, output.contains("No source disk is attached"));
    }

    @Test
    public void ListsTheDisksOnTheUSBPorts() throws Exception {
        // Port 2 becomes channel 1 and port 3 channel 2, as the expected lines show.
        UnitFolder.UsbDevice(2, 6, "b", 1024, "DISKSN", true, false);
        UnitFolder.Write("scsi/sdb/model", "USB DISK MODEL");
        UnitFolder.UsbDevice(3, 7, "c", 512, "FLASHSN", false, true);
        UnitFolder.Write("scsi/sdc/vendor", "VENDOR");
        UnitFolder.Write("scsi/sdc/product", "FLASH");
        String output = RunStart();
        assertTrue(output, output.contains("  channel 1: USB, USBDisk sdb, device 6, USB DISK MODEL, serial DISKSN, firmware 1.0, 1024 sectors"));
        assertTrue(output, output.contains("  channel 2: USB, USBFlash sdc, device 7, VENDOR FLASH, serial FLASHSN"));
        assertTrue(output, output.contains("No source disk is attached"));
    }

    @Test
    public void ListsTheSASControllerAndTakesItsSourceDisk() throws Exception {
        // An empty lspci removes the AHCI controller, so the SAS controller and its disk are the
        // only ones listed.
        UnitFolder.Write("lspci", "");
        UnitFolder.SasHost();
        UnitFolder.SasDisk(0, "b", true);
        String output = RunStart();
        // Both SAS channels print None even though a disk is attached.
        assertTrue(output, output.contains("SAS Controller\n  channel 0: None\n  channel 1: None\n"));
        assertTrue(output, output.contains("Source disk: SAS ATA MODEL, serial ATASN, firmware"));
    }
}
