package DalmeTix;

/**
 * A controller of disk channels; the source disk is the disk on its first channel.
 */
public class HDDController extends ATAController {

    private final boolean __HasSourceChannel;

    public HDDController(int index, String description, String friendlyName, boolean hasSourceChannel) {
        super(index, description, friendlyName);
        __HasSourceChannel = hasSourceChannel;
    }

    public ATADisk FindSourceDisk() {
        if (!__HasSourceChannel || Channels().isEmpty()) {
            return null;
        }
        ATADevice device = Channels().get(0).MasterDevice();
        return device instanceof ATADisk ? (ATADisk) device : null;
    }
}
