package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

import java.util.Arrays;

public class ATAIdentifyStatusWithData {

    private final ATAIdentifyStatus __Status;
    private final byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo) {
        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatus Status() {
        return __Status;
    }

    public byte[] DeviceInfo() {
        return __DeviceInfo;
    }

    /**
     * True when the device still answers with the identify data it was created from.
     */
    public boolean IdentifyDataEquals(ATADevice device) {
        return Arrays.equals(__DeviceInfo, device.__IdentifyData);
    }
}
