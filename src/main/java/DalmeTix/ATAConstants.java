package DalmeTix;

public final class ATAConstants{
	
	public static final int MILLIS_IN_SECOND = 1000;
	public static final int MICROS_IN_SECOND = MILLIS_IN_SECOND*1000;
	/**
	 * 1000 * 1000 * 1000 = 1,000,000,000, which still fits in an int.
	 */
	public static final int NANOS_IN_SECOND = MICROS_IN_SECOND * 1000;
	
	public static final int STANDARD_SECTOR_SIZE = 512;
	public static final int READY_TIMEOUT = MILLIS_IN_SECOND * 20;
	
	/**
	 * An error code indicates that command returned an uncorrectable error.
	 */
	public static final int SCSI_UNC_ERROR_CODE = -3;
	/**
	 * An error code indicates that command was aborted.
	 */
	public static final int SCSI_ABRT_ERROR_CODE = -11;
	/**
	 * An error code indicates that unknown or other error had occurred.
	 */
	public static final int SCSI_OTHER_ERROR_CODE = -99;
	
	/**
	 * Bit flags: UDMA mode n is 1 << n, so modes can be OR-ed into one mask.
	 */
	public static final int UDMA_MODE0 = 1;
	public static final int UDMA_MODE1 = 2;
	public static final int UDMA_MODE2 = 4;
	public static final int UDMA_MODE3 = 8;
	public static final int UDMA_MODE4 = 16;
	public static final int UDMA_MODE5 = 32;
	
	public static final int PIO3_SUPPORTED = 1;
	public static final int PIO4_SUPPORTED = 2;
	
	/**
	 * 2^28 - 1 = 268,435,455, the highest 28-bit address.
	 */
	public static final long MAX_LBA28 = (0xFFFF_FFFL);
	/**
	 * 256 is the largest 28-bit count, because the 8-bit count register uses 0 to mean 256.
	 */
	public static final int MAX_LBA28_SECTOR_COUNT = 256;
}
