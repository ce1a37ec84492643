/*
 * Builds one controller list, the DQ77KB recognizer's drives ahead of the SAS recognizer's, and
 * walks it once. For each controller it prints the name, then one line per channel, and for USB
 * channels that report ready it adds the disk's details. Every AHCI controller is attached to the
 * GPIO board's events and asked for the source disk. A SAS controller is asked only while no
 * source is known. With the lists joined in that order, the AHCI controllers from the first list
 * are searched before any SAS controller from the second.
 */
package DalmeTix;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.Sas.SasController;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.System.SasDeviceRecognizer;
import DalmeTix.USB.USBChannel;

import Common.Enums.ATAResult;

import com.google.common.collect.ObjectArrays;

import dalmetix.Enums.ATADeviceLocation;

/**
 * Brings the unit up: finds its controllers, attaches the GPIO board's power events to the AHCI
 * channels, lists the disks on the USB ports and looks for the source disk on AHCI port 0, then on
 * the SAS controller.
 */
public class Start {

    /**
     * Any RuntimeException from the identify getters becomes "not identified", so one unreadable
     * disk doesn't cut the listing short.
     */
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
        ATAController[] controllers = ObjectArrays.concat(new DQ77KBRecognizer().FindDrives(),
                new SasDeviceRecognizer().FindDrives(), ATAController.class);
        for (ATAController controller : controllers) {
            System.out.println(controller.FriendlyName());
            for (ATAChannel channel : controller.Channels()) {
                String line = "  channel " + channel.Index() + ": " + channel.Port();
                // The instanceof test comes first so only USB channels are polled. An ataOk from
                // WaitRDY is what lets USBChannel create and identify its disk when needed, so
                // Disk() is read only after it.
                if (channel instanceof USBChannel && channel.WaitRDY(ATADeviceLocation.dlMaster, 0) == ATAResult.ataOk) {
                    SCSIDisk disk = ((USBChannel) channel).Disk();
                    line += ", " + disk.getClass().getSimpleName() + " sd" + disk.DeviceLetters() + ", device "
                            + disk.OSDeviceId() + ", " + Describe(disk);
                }
                System.out.println(line);
            }
            if (controller instanceof AHCIController) {
                gpio.AttachEventHander((AHCIController) controller);
                // Assigned from every AHCI controller, so a later AHCI controller would replace an
                // earlier result, even with null.
                sourceDisk = ((AHCIController) controller).FindSourceDisk();
            }
            // Skipped once a source is known, and for a SAS controller that has no channels.
            if (controller instanceof SasController && sourceDisk == null && !controller.Channels().isEmpty()) {
                sourceDisk = ((SasController) controller).FindSourceDisk();
            }
        }
        System.out.println(sourceDisk == null ? "No source disk is attached" : "Source disk: " + Describe(sourceDisk));
        System.exit(0);
    }
}
