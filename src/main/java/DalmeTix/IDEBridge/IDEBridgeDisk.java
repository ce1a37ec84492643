/*
 * Base for disks behind a bridge channel; each one is built with device id 0 and the given
 * identify data.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATADisk;

import dalmetix.Enums.ATADeviceLocation;

/**
 * A disk behind the IDE bridge.
 */
public abstract class IDEBridgeDisk extends ATADisk {

    public IDEBridgeDisk(IDEBridgeChannel channel, ATADeviceLocation location, byte[] identifyData) {
        super(channel, location, 0, identifyData);
    }
}
