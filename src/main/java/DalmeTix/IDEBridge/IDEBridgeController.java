package DalmeTix.IDEBridge;

import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

/**
 * The USB IDE bridge (a71a:6830); it has exactly one channel.
 */
public class IDEBridgeController extends HDDController {

    public IDEBridgeController() {
        super(2, "IDE Bridge", DeviceRecognizer.AddUnitTypeToName("IDE Bridge"), true);
    }
}
