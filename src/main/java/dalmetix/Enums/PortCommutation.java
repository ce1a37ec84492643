/*
 * How a channel's port is connected; USBChannel passes USB.
 */
package dalmetix.Enums;

public enum PortCommutation {
    None, IDE, SATA, USB
}
