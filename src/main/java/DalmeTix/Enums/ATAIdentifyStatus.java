/*
 * An identify gives idsNotDetected when it fails, and idsDiskDetected otherwise.
 */
package DalmeTix.Enums;

public enum ATAIdentifyStatus {
    idsNotDetected, idsDiskDetected
}
