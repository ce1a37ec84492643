/*
 * Outcomes of a SCSI command, including postponement and loss of power on either the source or the
 * target.
 */
package Common.Enums;

public enum SCSIResult {
    scsiOk, scsiAborted, scsiError, scsiTimeout, scsiLinuxDeviceDisabled, Postponed, sourcePowerOff, targetPowerOff
}
