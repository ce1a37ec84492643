package DalmeTix.Enums;

/**
 * ir1 error/feature, ir2 sector count, ir3-ir5 LBA low/mid/high, ir6 device, ir7 status/command,
 * irAlt alternate status/device control.
 */
public enum IDERegister {
    ir1, ir2, ir3, ir4, ir5, ir6, ir7, irAlt
}
