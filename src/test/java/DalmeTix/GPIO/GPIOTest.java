/*
 * Drives GPIOMediator against files in the unit folder. Power switches are read back, a power-on
 * event reaches the AHCI channel with the same GPIO index, and the LED log is checked around one
 * read. The unit-ready, service-button and check-circuit files are matched to their calls. The
 * mediator is a singleton attached once to the controller in setup, so all tests share its state.
 */
package DalmeTix.GPIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.UnitFolder;

import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

import org.junit.BeforeClass;
import org.junit.Test;

public class GPIOTest {

    private static AHCIController __Controller;
    private static final GPIOMediator __Gpio = GPIOMediator.Instance();

    @BeforeClass
    public static void SetUp() throws Exception {
        UnitFolder.Clear();
        UnitFolder.Write("lspci", UnitFolder.AHCI_LSPCI);
        UnitFolder.Write("lsusb", "");
        UnitFolder.Image("ahci/port0/image", 2048, 0);
        // With lsusb empty, the test takes the first recognized controller as the AHCI one.
        __Controller = (AHCIController) new DQ77KBRecognizer().FindDrives()[0];
        __Gpio.AttachEventHander(__Controller);
    }

    @Test
    public void PowerIsReadBack() throws Exception {
        __Gpio.SetPower(1, true);
        assertTrue(__Gpio.DevicePower(1));
        __Gpio.SetPower(1, false);
        assertFalse(__Gpio.DevicePower(1));
        __Gpio.SetSourceDevicePower(true);
        assertTrue(__Gpio.SourceDevicePower());
        __Gpio.SetSourceDevicePower(false);
        assertFalse(__Gpio.SourceDevicePower());
    }

    @Test
    public void PowerOnHardResetsTheChannelOfThatGPIOIndex() throws Exception {
        __Gpio.SetPower(2, false);
        AHCIChannel channel = __Controller.GetChannelByGPIOIndex(2);
        // A status read while GPIO index 2 is unpowered and port 3 has no image must leave the
        // channel reporting no attached device.
        channel.ReadStatusImmediate(ATADeviceLocation.dlMaster);
        assertFalse(channel.IsDeviceAttached());
        // The image is created before power returns. The attach must show after SetPower with no
        // further status read, through the handler attached in setup.
        UnitFolder.Image("ahci/port3/image", 2048, 3);
        __Gpio.SetPower(2, true);
        assertTrue(channel.IsDeviceAttached());
    }

    @Test
    public void OperationLedIsOnWhileACommandRuns() throws Exception {
        AHCIDisk disk = __Controller.FindSourceDisk();
        // The first pause and the emptied log leave only the lines for this read, "0 1" then "0
        // 0". The second pause comes before the log is checked.
        Helper.ThreadSleep(300);
        UnitFolder.Write("gpio/led.log", "");
        disk.ReadSectors(0, 8, IOMode.DMA, 20000).Free();
        Helper.ThreadSleep(300);
        assertEquals("0 1\n0 0\n", UnitFolder.Read("gpio/led.log"));
    }

    @Test
    public void UnitReadyServiceButtonAndCheckCircuitFollowTheBoard() throws Exception {
        __Gpio.SetUnitReady(true);
        assertEquals("1", UnitFolder.Read("gpio/unit_ready"));
        __Gpio.SetUnitReady(false);
        assertEquals("0", UnitFolder.Read("gpio/unit_ready"));
        // The button and check-circuit values follow their files at call time, so each write shows
        // in the next call.
        UnitFolder.Write("gpio/service_button", "1");
        assertTrue(__Gpio.HardResetButtonPressed());
        UnitFolder.Write("gpio/service_button", "0");
        assertFalse(__Gpio.HardResetButtonPressed());
        UnitFolder.Write("gpio/check_circuit", "5");
        assertEquals(5, __Gpio.GetCheckCircuit());
    }
}
