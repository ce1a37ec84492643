/*
 * Holds the identity of a USB flash drive: model, serial, firmware revision and sector count,
 * fixed at construction. The no-argument form gives empty strings and zero sectors.
 */
package DalmeTix.USB;

import com.google.common.base.Preconditions;

/**
 * Class, that contains identify data from the flash
 */
public class USBFlashInfo {
    private String __Model = "";
    private String __Serial = "";
    private String __FirmwareRevision = "";
    private long __SectorsCount = 0;

    public USBFlashInfo() {

    }

    /**
     * Null strings make Guava's checkNotNull throw NullPointerException; the sector count is not
     * checked.
     */
    public USBFlashInfo(String model, String serial, String firmware, long sectorsCount) {
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(serial);
        Preconditions.checkNotNull(firmware);
        __Model = model;
        __Serial = serial;
        __FirmwareRevision = firmware;
        __SectorsCount = sectorsCount;
    }

    public String Model() {
        return __Model;
    }

    public String Serial() {
        return __Serial;
    }

    public String FirmwareRevision() {
        return __FirmwareRevision;
    }

    public long SectorsCount() {
        return __SectorsCount;
    }
}
