package DalmeTix;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.System.DQ77KBRecognizer;

/**
 * Brings the unit up: finds its controllers, attaches the GPIO board's power events to the AHCI
 * channels, and looks for the source disk.
 */
public class Start {

    public static void main(String[] args) {
        GPIOMediator gpio = GPIOMediator.Instance();
        ATADisk sourceDisk = null;
        for (ATAController controller : new DQ77KBRecognizer().FindDrives()) {
            System.out.println(controller.FriendlyName());
            for (ATAChannel channel : controller.Channels()) {
                System.out.println("  channel " + channel.Index() + ": " + channel.Port());
            }
            if (controller instanceof AHCIController) {
                gpio.AttachEventHander((AHCIController) controller);
                sourceDisk = ((AHCIController) controller).FindSourceDisk();
            }
        }
        if (sourceDisk == null) {
            System.out.println("No source disk is attached");
        } else {
            System.out.println("Source disk: " + sourceDisk.Model() + ", serial " + sourceDisk.SerialNumber()
                    + ", firmware " + sourceDisk.FirmwareRevision() + ", " + sourceDisk.SectorCount() + " sectors");
        }
        System.exit(0);
    }
}
