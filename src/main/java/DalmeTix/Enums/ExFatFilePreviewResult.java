package DalmeTix.Enums;

/**
 * Result of ExFat file creation command at preview mode
 */
public enum ExFatFilePreviewResult {

    /*
    * Note: other errors match the ExFatFileCreationResult values.
    * */

    /**
     * No error, file is created
     */
    Created,

    /**
     * File is already created and it is set to the preview mode.
     */
    Set,

    /**
     * The file is already on the device, but its size does not match the size which is passed as the command argument. Size of the file has to be the same as existing one.
     */
    AlreadyExistsOtherSize,

    /**
     * Device error
     */
    DeviceError,

    /**
     * Invalid file system
     */
    InvalidFileSystem
}
