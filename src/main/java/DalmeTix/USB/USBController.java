package DalmeTix.USB;

import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;

import java.io.File;
import java.util.ArrayList;

/**
 * The unit's USB ports; the disk on the first one is the source.
 */
public class USBController extends HDDController {

    private static final String USB_DEVICES_PATH = "/sys/bus/usb/devices";
    private static final String BUS_PREFIX = "usb";

    public USBController() {
        super(1, "USB Controller", DeviceRecognizer.AddUnitTypeToName("USB Controller"), true);
    }

    public USBChannel Channel(int index) {
        return (USBChannel) Channels().get(index);
    }

    /**
     * The bus numbers of the root hubs, usb<N>, that sysfs lists.
     */
    public ArrayList<Byte> Buses() {
        ArrayList<Byte> result = new ArrayList<>();
        String[] names = new File(USB_DEVICES_PATH).list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(BUS_PREFIX)) {
                    try {
                        result.add(Byte.valueOf(name.substring(BUS_PREFIX.length())));
                    } catch (NumberFormatException ex) {
                        // Not a root hub entry
                    }
                }
            }
        }
        result.sort(null);
        return result;
    }

    /**
     * Waits for a disk on the first channel; null if none became ready.
     */
    @Override
    public ATADisk FindSourceDisk() {
        if (Channel(0).WaitRDY(ATADeviceLocation.dlMaster, ATAConstants.READY_TIMEOUT) == ATAResult.ataOk) {
            return Channel(0).Disk();
        }
        return null;
    }
}
