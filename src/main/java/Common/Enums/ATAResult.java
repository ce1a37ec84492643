/*
 * Outcomes of an ATA command: success, abort, the two timeouts, error and hang-up.
 */
package Common.Enums;

public enum ATAResult {
    ataOk, ataUserAborted, ataRDYTimeout, ataDRQTimeout, ataERR, ataHangUp
}
