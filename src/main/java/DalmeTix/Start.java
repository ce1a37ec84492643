package DalmeTix;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.USB.USBChannel;

import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;

/**
 * Brings the unit up: finds its controllers, attaches the GPIO board's power events to the AHCI
 * channels, lists the disks on the USB ports and looks for the source disk.
 */
public class Start {

    private static String Describe(ATADisk disk) {
        try {
            return disk.Model() + ", serial " + disk.SerialNumber() + ", firmware " + disk.FirmwareRevision() + ", "
                    + disk.SectorCount() + " sectors";
        } catch (RuntimeException ex) {
            return "not identified";
        }
    }

    public static void main(String[] args) {
        GPIOMediator gpio = GPIOMediator.Instance();
        ATADisk sourceDisk = null;
        for (ATAController controller : new DQ77KBRecognizer().FindDrives()) {
            System.out.println(controller.FriendlyName());
            for (ATAChannel channel : controller.Channels()) {
                String line = "  channel " + channel.Index() + ": " + channel.Port();
                if (channel instanceof USBChannel && channel.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk) {
                    SCSIDisk disk = ((USBChannel) channel).Disk();
                    line += ", " + disk.getClass().getSimpleName() + " sd" + disk.DeviceLetters() + ", device "
                            + disk.OSDeviceId() + ", " + Describe(disk);
                }
                System.out.println(line);
            }
            if (controller instanceof AHCIController) {
                gpio.AttachEventHander((AHCIController) controller);
                sourceDisk = ((AHCIController) controller).FindSourceDisk();
            }
        }
        System.out.println(sourceDisk == null ? "No source disk is attached" : "Source disk: " + Describe(sourceDisk));
        System.exit(0);
    }
}
