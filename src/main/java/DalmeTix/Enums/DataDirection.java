/*
 * A command's data direction: none, in from the device, or out to it.
 */
package DalmeTix.Enums;

public enum DataDirection {
    ddNone, ddIn, ddOut
}
