/*
 * Defines ATA opcodes and feature codes as constants, and classifies a command byte by scanning
 * fixed tables. Every table query goes through DoesArrayContain, a linear scan over a small
 * private array. To add an opcode to a category, add it to the matching table. DetermineDirection
 * is the one query that also looks at the feature value, because the device configuration and
 * SMART opcodes carry their direction in the feature field. READ_COMMANDS is public and is read
 * directly by ATAChannel.IsAnyReadCommand.
 */
package DalmeTix;

import DalmeTix.Enums.DataDirection;

public class ATACommands {

    /**
     * Opcodes are stored as bytes, so values above 0x7F such as WRITE_DMA (0xCA) become negative;
     * callers must compare against a byte, since an int 0xCA (202) would not equal the stored -54.
     */
    public static final byte DATA_SET_MANAGEMENT = (byte) 0x6;
    public static final byte WRITE_DMA_EXT = (byte) 0x35;
    public static final byte WRITE_DMA = (byte) 0xCA;
    public static final byte DEVICE_CONFIGURATION_IDENTIFY = (byte) 0xB1;
    public static final byte NOP = (byte) 0x0;
    public static final byte WRITE_SECTORS = (byte) 0x30;
    public static final byte WRITE_LOG_EXT = (byte) 0x3F;
    public static final byte WRITE_LOG_DMA_EXT = (byte) 0x57;
    public static final byte WRITE_SECTORS_EXT = (byte) 0x34;
    public static final byte WRITE_MULTIPLE = (byte) 0xC5;
    public static final byte WRITE_MULTIPLE_EXT = (byte) 0x39;
    public static final byte WRITE_MULTIPLE_FUA_EXT = (byte) 0xCE;
    public static final byte WRITE_STREAM_DMA_EXT = (byte) 0x3A;
    public static final byte FLUSH_CACHE = (byte) 0xE7;
    public static final byte READ_BUFFER = (byte) 0xE4;
    public static final byte IDLE = (byte) 0xE3;
    public static final byte IDENTIFY_DEVICE = (byte) 0xEC;
    public static final byte EXECUTE_DEVICE_DIAGNOSTIC = (byte) 0x90;
    public static final byte WRITE_BUFFER = (byte) 0xE8;
    public static final byte SECURITY_SET_PASSWORD = (byte) 0xF1;
    public static final byte SECURITY_UNLOCK = (byte) 0xF2;
    public static final byte SECURITY_ERASE_PREPARE = (byte) 0xF3;
    public static final byte SECURITY_ERASE_UNIT = (byte) 0xF4;
    public static final byte SECURITY_DISABLE_PASSWORD = (byte) 0xF6;
    public static final byte READ_NATIVE_MAX_ADDRESS = (byte) 0xF8;
    public static final byte SET_NATIVE_MAX_ADDRESS = (byte) 0xF9;
    public static final byte READ_NATIVE_MAX_ADDRESS_EXT = (byte) 0x27;
    public static final byte SET_NATIVE_MAX_ADDRESS_EXT = (byte) 0x37;
    public static final byte DOWNLOAD_MICROCODE = (byte) 0x92;
    public static final byte SMART_COMMAND = (byte) 0xB0;
    public static final byte SET_FEATURES = (byte) 0xEF;
    public static final byte READ_DMA = (byte) 0xC8;
    public static final byte READ_DMA_EXT = (byte) 0x25;
    public static final byte READ_LOG_EXT = (byte) 0x2F;
    public static final byte READ_LOG_DMA_EXT = (byte) 0x47;
    public static final byte READ_VERIFY_SECTORS = (byte) 0x40;
    public static final byte READ_VERIFY_SECTORS_EXT = (byte) 0x42;
    public static final byte READ_SECTORS = (byte) 0x20;
    public static final byte READ_SECTORS_EXT = (byte) 0x24;
    public static final byte READ_MULTIPLE = (byte) 0xC4;
    public static final byte READ_MULTIPLE_EXT = (byte) 0x29;
    public static final byte READ_LONG = (byte) 0x22;
    public static final byte READ_LONG_WITHOUT_RETRY = (byte) 0x23;
    public static final byte READ_STREAM_EXT = (byte) 0x2B;
    public static final byte READ_STREAM_DMA_EXT = (byte) 0x2A;
    public static final byte SPIN_DOWN = (byte) 0xE0;
    public static final byte TRUSTED_SEND = (byte) 0x5E;
    public static final byte TRUSTED_RECEIVE = (byte) 0x5C;

    // Features...
    public static final int FEATURE_SET_MAX_TRANSFER_MODE = 3;
    /**
     * Feature codes are ints rather than bytes and are compared with the int feature argument, so
     * 0xAA stays 170 and needs no cast.
     */
    public static final int FEATURE_ENABLE_READ_LOOKAHEAD = 0xAA;
    public static final int FEATURE_DISABLE_READ_LOOKAHEAD = 0x55;

    /**
     * DetermineDirection maps only FEATURE_DCO_IDENTIFY to ddIn and FEATURE_DCO_SET to ddOut, so
     * the DMA variants come out as ddNone there; ATAChannel.IsAnyReadCommand accepts both identify
     * variants.
     */
    public static final int FEATURE_DCO_IDENTIFY = 0xC2;
    public static final int FEATURE_DCO_IDENTIFY_DMA = 0xC4;
    public static final int FEATURE_DCO_SET = 0xC3;
    public static final int FEATURE_DCO_SET_DMA = 0xC5;

    /**
     * In DetermineDirection, READ_DATA and READ_LOG give ddIn and WRITE_LOG gives ddOut; any other
     * SMART feature gives ddNone.
     */
    public static final int FEATURE_SMART_READ_DATA = 0xD0;
    public static final int FEATURE_SMART_READ_LOG = 0xD5;
    public static final int FEATURE_SMART_WRITE_LOG = 0xD6;

    /**
     * ATAChannel.IsAnyReadCommand scans this table entry by entry as its last positive check.
     * SMART_COMMAND is listed without a feature, so that scan accepts every SMART subcommand.
     */
    public static final byte[] READ_COMMANDS = {
        (byte) 0x03, (byte) 0x87, (byte) 0xD1, (byte) 0xE5, (byte) 0x08,
        EXECUTE_DEVICE_DIAGNOSTIC, (byte) 0xDA, IDLE, (byte) 0xE1, IDENTIFY_DEVICE,
        (byte) 0xA1, NOP, READ_BUFFER, READ_DMA, READ_DMA_EXT,
        (byte) 0xC7, (byte) 0x26, READ_LOG_DMA_EXT, READ_LOG_EXT, READ_LONG,
        READ_LONG_WITHOUT_RETRY, READ_MULTIPLE, READ_MULTIPLE_EXT, READ_NATIVE_MAX_ADDRESS, READ_NATIVE_MAX_ADDRESS_EXT,
        READ_SECTORS, READ_SECTORS_EXT, READ_STREAM_DMA_EXT, READ_STREAM_EXT, READ_VERIFY_SECTORS,
        READ_VERIFY_SECTORS_EXT, SMART_COMMAND, (byte) 0xE2, SPIN_DOWN, SECURITY_UNLOCK
    };
    /**
     * Opcodes whose direction is fixed as ddIn. This table shares no opcode with the out table, so
     * the order in which DetermineDirection checks the two does not change any result.
     */
    private static final byte[] __DirectionInCommands = {IDENTIFY_DEVICE, READ_BUFFER, READ_DMA, READ_DMA_EXT, READ_LOG_EXT, READ_SECTORS, READ_SECTORS_EXT, TRUSTED_RECEIVE
    };
    private static final byte[] __DirectionOutCommands = {DOWNLOAD_MICROCODE, SECURITY_DISABLE_PASSWORD, SECURITY_ERASE_UNIT, SECURITY_SET_PASSWORD, SECURITY_UNLOCK, DATA_SET_MANAGEMENT, TRUSTED_SEND,
        WRITE_BUFFER, WRITE_DMA, WRITE_DMA_EXT, WRITE_LOG_EXT, WRITE_MULTIPLE, WRITE_MULTIPLE_EXT, WRITE_MULTIPLE_FUA_EXT, WRITE_SECTORS, WRITE_SECTORS_EXT};
    /**
     * Only these opcodes make IsLba28 return true; the EXT forms, for example READ_SECTORS_EXT
     * (0x24), are absent and return false.
     */
    private static final byte[] __Lba28Commands = {FLUSH_CACHE, READ_BUFFER, READ_DMA, READ_MULTIPLE, READ_NATIVE_MAX_ADDRESS, READ_SECTORS, READ_VERIFY_SECTORS, SET_NATIVE_MAX_ADDRESS,
        WRITE_BUFFER, WRITE_DMA, WRITE_MULTIPLE, WRITE_SECTORS};
    private static final byte[] __PioDataCommands = {READ_SECTORS, READ_SECTORS_EXT, WRITE_SECTORS, WRITE_SECTORS_EXT};
    /**
     * IsDma consults this table; READ_DMA (0xC8) is here but READ_SECTORS (0x20) is not, and
     * IsPioWithData reports that one instead.
     */
    private static final byte[] __DmaCommands = {DATA_SET_MANAGEMENT, READ_DMA, READ_DMA_EXT, READ_LOG_DMA_EXT, READ_STREAM_DMA_EXT, WRITE_DMA, WRITE_DMA_EXT, WRITE_LOG_DMA_EXT, WRITE_STREAM_DMA_EXT
    };
    private static final byte[] __ReadWriteCommands = {READ_DMA, READ_DMA_EXT, READ_SECTORS, READ_SECTORS_EXT, WRITE_DMA, WRITE_DMA_EXT, WRITE_SECTORS, WRITE_SECTORS_EXT
    };

    /**
     * Returns on the first match, and returns false for an empty array; both sides are bytes, so
     * 0xEC stored as -20 matches a command passed as (byte) 0xEC.
     */
    static private boolean DoesArrayContain(byte[] array, byte value) {
        for (byte b : array) {
            if (b == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean IsLba28(final byte command) {
        return DoesArrayContain(__Lba28Commands, command);
    }

    /**
     * Starts from ddNone and overwrites it at most once. Example: SMART_COMMAND with feature 0xD0
     * gives ddIn, while SET_FEATURES (0xEF) is in neither table and gives ddNone.
     */
    public static DataDirection DetermineDirection(byte command, int feature) {
        DataDirection result = DataDirection.ddNone;
        // Feature-dependent opcodes are resolved first and never reach the table lookups, so a
        // feature not handled here leaves the result at ddNone.
        if (command == DEVICE_CONFIGURATION_IDENTIFY) {
            if (feature == FEATURE_DCO_IDENTIFY) {
                result = DataDirection.ddIn;
            } else if (feature == FEATURE_DCO_SET) {
                result = DataDirection.ddOut;
            }
        } else if (command == SMART_COMMAND) {
            if (feature == FEATURE_SMART_READ_DATA || feature == FEATURE_SMART_READ_LOG) {
                result = DataDirection.ddIn;
            } else if (feature == FEATURE_SMART_WRITE_LOG) {
                result = DataDirection.ddOut;
            }
        } else if (DoesArrayContain(__DirectionInCommands, command)) {
            result = DataDirection.ddIn;
        } else if (DoesArrayContain(__DirectionOutCommands, command)) {
            result = DataDirection.ddOut;
        }
        return result;
    }

    public static boolean IsPioWithData(final byte command) {
        return DoesArrayContain(__PioDataCommands, command);
    }

    public static boolean IsDma(final byte command) {
        return DoesArrayContain(__DmaCommands, command);
    }

    /**
     * True for the plain and EXT read and write opcodes, in both their PIO and DMA forms.
     */
    public static boolean IsReadWrite(final byte command) {
        return DoesArrayContain(__ReadWriteCommands, command);
    }
}
