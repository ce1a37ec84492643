/*
 * Reading progress: in progress, finished, or ended by a powered-off source or target.
 */
package DalmeTix.Enums;

public enum ReadingState {
    IsReading, Finished, SourcePoweredOff, TargetPoweredOff
}
