/*
 * A hard-disk channel for the IDE bridge controller, on the IDE port with channel index 0.
 */
package DalmeTix.IDEBridge;

import DalmeTix.HDDChannel;

import dalmetix.Enums.PortCommutation;

public class IDEBridgeChannel extends HDDChannel {

    public IDEBridgeChannel(IDEBridgeController controller) {
        super(controller, PortCommutation.IDE, (byte) 0);
    }
}
