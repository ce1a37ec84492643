package DalmeTix.System;

/**
 * Names controllers after the unit they belong to.
 */
public class DeviceRecognizer
{
    private static final String UNIT_TYPE = "DQ77KB";

    /**
     * "SATA AHCI Controller" gives "SATA AHCI Controller (DQ77KB)".
     */
    public static String AddUnitTypeToName(String name)
    {
        return name + " (" + UNIT_TYPE + ")";
    }
}
