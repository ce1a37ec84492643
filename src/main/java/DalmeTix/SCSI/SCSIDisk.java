package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;

import dalmetix.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A disk reached through SCSI commands on /dev/sd<letters>. Reads and writes use READ(16) and
 * WRITE(16).
 */
public class SCSIDisk extends ATADisk {

	protected String __DeviceLetters;
	protected byte[] __InquiryData = new byte[0];
	protected byte[] __SerialNumberData = new byte[0];
	protected Result __LastOperationResult;
	private int __Handle = -1;
	private final ByteBuffer __CommandBuffer = ByteBuffer.allocateDirect(4096);

	public SCSIDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
		super(channel, ATADeviceLocation.dlMaster, linuxDeviceId, new byte[0]);
		__DeviceLetters = deviceLetters;
	}

	public String DeviceLetters() {
		return __DeviceLetters;
	}

	public SCSIChannel SCSIChannel() {
		return (SCSIChannel) __Channel;
	}

	/**
	 * The device stays open until CloseDevice, so every command reuses the handle.
	 */
	@Override
	public synchronized int OpenDevice(boolean readMode, boolean writeMode) {
		if (__Handle < 0) {
			__Handle = Native.OpenDevice(SCSI_DEVICE_FILE_PREFIX + __DeviceLetters, readMode, writeMode);
		}
		return __Handle;
	}

	public synchronized void CloseDevice() {
		if (__Handle >= 0) {
			Close(__Handle);
			__Handle = -1;
		}
	}

	/**
	 * Standard INQUIRY data, then the unit serial number page.
	 */
	public Result ScsiInquiry() {
		Result result = ExecuteCommand(new byte[]{0x12, 0, 0, 0, 36, 0}, DataDirection.ddIn, 36, 20000);
		if (result.OK()) {
			__InquiryData = result.Bytes();
			// The page header gives the serial's length, then the whole page is asked for.
			Result header = ExecuteCommand(new byte[]{0x12, 1, (byte) 0x80, 0, 4, 0}, DataDirection.ddIn, 4, 20000);
			if (header.OK()) {
				int length = 4 + (header.Bytes()[3] & 0xFF);
				Result page = ExecuteCommand(new byte[]{0x12, 1, (byte) 0x80, 0, (byte) length, 0}, DataDirection.ddIn, length, 20000);
				if (page.OK()) {
					__SerialNumberData = Arrays.copyOfRange(page.Bytes(), 4, length);
				}
			}
		}
		return result;
	}

	/**
	 * START STOP UNIT with the START bit.
	 */
	public Result SpinUp() {
		return ExecuteCommand(new byte[]{0x1B, 0, 0, 0, 1, 0});
	}

	public Result ExecuteCommand(byte[] cdb) {
		return ExecuteCommand(cdb, DataDirection.ddNone, 0, 20000);
	}

	/**
	 * The data goes through this disk's own command buffer.
	 */
	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, int allocationLength, int timeout) {
		synchronized (__CommandBuffer) {
			return ExecuteCommand(cdb, dataDirection, __CommandBuffer, allocationLength, 0, timeout);
		}
	}

	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize,
			int offset, int timeout) {
		long startTime = System.nanoTime();
		byte[] commandResult = ExecuteCmd(cdb, dataDirection, buffer, dataBufferSize, offset, timeout,
				new AtomicReference<>());
		return CreateResult(cdb, commandResult, dataDirection, buffer, dataBufferSize, timeout,
				System.nanoTime() - startTime);
	}

	/**
	 * Returns [status: 0 ran, -1 device gone][sense key][sg_io_hdr]; deviceHandle receives the
	 * handle the command went to.
	 */
	protected byte[] ExecuteCmd(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int size, int offset,
			int timeout, AtomicReference<Object> deviceHandle) {
		int handle = OpenDevice(true, true);
		deviceHandle.set(handle);
		if (handle < 0) {
			return new byte[]{-1, 0};
		}
		int direction = dataDirection == DataDirection.ddIn ? -3 : dataDirection == DataDirection.ddOut ? -2 : -1;
		return Native.ExecuteCommand(handle, cdb, direction, buffer, size, offset, timeout);
	}

	/**
	 * A gone device closes the handle. Sense keys above RECOVERED ERROR, a host error or a short
	 * transfer fail the command.
	 */
	protected Result CreateResult(byte[] cdb, byte[] scsiCommandResult, DataDirection dataDirection,
			ByteBuffer dataBuffer, int dataBufferSize, int timeout, long commandTimeInNs) {
		if (scsiCommandResult[0] != 0) {
			CloseDevice();
			return new Result(SCSIResult.scsiLinuxDeviceDisabled);
		}
		SgIOHeader header = new SgIOHeader(Arrays.copyOfRange(scsiCommandResult, 2, scsiCommandResult.length));
		if (header.HostStatus != 0 || scsiCommandResult[1] > 1
				|| (dataDirection != DataDirection.ddNone && !header.IsDataTransferCompleted())) {
			return new Result(header.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError);
		}
		Result result = new Result(SCSIResult.scsiOk, new byte[0], dataBuffer, dataBufferSize);
		result.SetElapsedTimeInNs(commandTimeInNs);
		if (dataDirection == DataDirection.ddIn) {
			result.SetBytesResult();
		}
		__LastOperationResult = result;
		return result;
	}

	/**
	 * opcode, 8-byte LBA, 4-byte count: READ(16), WRITE(16), VERIFY(16).
	 */
	private static byte[] Create16ByteCommand(int opcode, long lba, int count) {
		return ByteBuffer.allocate(16).put((byte) opcode).put((byte) 0).putLong(lba).putInt(count).array();
	}

	@Override
	public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA,
			int LBCount, int timeout) {
		Result result = ExecuteCommand(Create16ByteCommand(0x88, LBA, LBCount), DataDirection.ddIn, buffer,
				LBCount * ATAConstants.STANDARD_SECTOR_SIZE, 0, timeout);
		// Packed as an ATA read result: status 0x50 when read, ERR with ABRT when not, bit 16 on
		// a timeout.
		return result.OK() ? 0x50 : result.Timeout() ? 0x10000 : 0x0451;
	}

	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
		Result result = ExecuteCommand(Create16ByteCommand(0x8A, LBA, LBCount), DataDirection.ddOut, buffer,
				LBCount * ATAConstants.STANDARD_SECTOR_SIZE, 0, 20000);
		return result.OK() ? 0 : 1;
	}

	public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
		Result result = ExecuteCommand(Create16ByteCommand(0x8F, LBA, sectorCount), DataDirection.ddNone, 0, timeout);
		return Helper.ConvertToATAResultWithData(result);
	}

	@Override
	public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
		return ReadVerify(LBA, sectorCount, timeout);
	}

	@Override
	public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
		return ReadVerify(LBA, sectorCount, timeout);
	}

	/**
	 * READ CAPACITY (10) or (16); the last LBA goes to the LBA shadow register.
	 */
	private ATAResultWithData ReadCapacity(boolean use16ByteCommand) {
		byte[] cdb = use16ByteCommand ? new byte[]{(byte) 0x9E, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 0, 0}
				: new byte[]{0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		Result result = ExecuteCommand(cdb, DataDirection.ddIn, use16ByteCommand ? 32 : 8, 20000);
		if (result.OK()) {
			ByteBuffer data = ByteBuffer.wrap(result.Bytes());
			result.SetNumberResult(use16ByteCommand ? data.getLong() : data.getInt() & 0xFFFFFFFFL);
		}
		return Helper.ConvertToATAResultWithData(result);
	}

	@Override
	public ATAResultWithData ReadNativeMaxAddressExt() {
		return ReadCapacity(true);
	}

	@Override
	public ATAResultWithData ReadNativeMaxAddress() {
		return ReadCapacity(false);
	}
}
