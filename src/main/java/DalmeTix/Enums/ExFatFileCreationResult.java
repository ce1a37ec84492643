package DalmeTix.Enums;

/**
 * Result enum of ExFat file creation command
 */
public enum ExFatFileCreationResult {
    /**
     * File created
     */
    Created,

    /**
     * No free space error
     */
    NoFreeSpace,

    /**
     * File error (generic file error)
     */
    FileError,

    /**
     * Device error
     */
    DeviceError
}
