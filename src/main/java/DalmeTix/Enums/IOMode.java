/*
 * The two transfer modes a command may use: PIO and DMA.
 */
package DalmeTix.Enums;

public enum IOMode {
    PIO, DMA
}
