/*
 * Three disk modes: Standard and two imaging targets, target or host.
 */
package DalmeTix.Enums;

public enum ATADiskMode {
    Standard, ImagingSourceToTarget, ImagingSourceToHost
}
