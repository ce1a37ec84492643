/*
 * Selects the master or slave device on a channel.
 */
package dalmetix.Enums;

public enum ATADeviceLocation {
    dlMaster, dlSlave
}
