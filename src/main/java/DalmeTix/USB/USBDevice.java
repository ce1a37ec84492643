/*
 * Adapts a USB disk reached through the Linux SCSI generic layer to the ATA-style device
 * interface. Capacity queries, sector reads, writes and verifies are built as SCSI command blocks
 * and sent through ExecuteCommand, which also keeps the channel's ATA busy and error flags
 * current. Reads, writes and verifies are split into chunks of at most 256 sectors, and subclasses
 * choose the read and write command format. Each raw command outcome is interpreted by
 * CreateResult, which marks the channel disconnected when the device is gone; GetPowerOnChannel
 * later reports that state.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATAConstants;
import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.SgIOHeader;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class for having the same interface to operate USB flashes and disks
 */
public abstract class USBDevice extends ATAPassThroughDisk {
    protected static final int SCSI_10_CMD_LEN = 10;
	protected static final int SCSI_16_CMD_LEN = 16;
	/**
	 * Upper bound on sectors per command in the chunked read, write and verify loops.
	 */
	public static final int MAX_SECTORS_COUNT = 256;

	public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
		super(channel, deviceLetters, linuxDeviceId);
	}

	/**
	 * Sends READ CAPACITY(10) with an 8-byte reply and stores the big-endian value of the first
	 * four reply bytes as the number result; for example, bytes 00 1D CD 65 give 1953125.
	 */
	private ATAResultWithData ScsiReadCapacity10() {
		int allocationLength = 8;
		byte[] cdb = new byte[SCSI_10_CMD_LEN];
		cdb[0] = 0x25;
		Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);
		if (result.OK()) {
			byte[] lbaBytes = new byte[allocationLength];
			Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);
            long LBA = ((long)(lbaBytes[0] & 0xFF) << 24 | (long)(lbaBytes[1] & 0xFF) << 16 | (long)(lbaBytes[2] & 0xFF) << 8 | lbaBytes[3] & 0xFF);
            result.SetNumberResult(LBA);
		}
		return Helper.ConvertToATAResultWithData(result);
	}

	/**
	 * Sends READ CAPACITY(16), which is opcode 0x9E with service action 0x10, with the allocation
	 * length in byte 13. Only 8 reply bytes are requested, so the number result is the first eight
	 * bytes read as one big-endian long.
	 */
	private ATAResultWithData ScsiReadCapacity16() {
		int allocationLength = 8;
		byte[] cdb = new byte[SCSI_16_CMD_LEN];
		cdb[0] = (byte) 0x9E;
		cdb[1] = 0x10;
		cdb[13] = (byte) allocationLength;
		Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);
		if (result.OK()) {
			byte[] lbaBytes = new byte[allocationLength];
			Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);

            long LBA = ((long)(lbaBytes[0] & 0xFF) << 56 | (long) (lbaBytes[1] & 0xFF) << 48 | (long) (lbaBytes[2] & 0xFF) << 40 |
                    (long) (lbaBytes[3] & 0xFF) << 32 | (long) (lbaBytes[4] & 0xFF) << 24 | (long) (lbaBytes[5] & 0xFF) << 16 |
                    (long) (lbaBytes[6] & 0xFF) << 8 | lbaBytes[7] & 0xFF);
			result.SetNumberResult(LBA);
		}
		return Helper.ConvertToATAResultWithData(result);
	}

    /**
     * Prefers the sector count the device already knows, and issues a capacity command only when
     * that count is zero or negative. The 16-byte form is used for the LBA48 variant and the
     * 10-byte form otherwise.
     */
    private ATAResultWithData ReadNativeMaxAddress(boolean isLBA48) {
        Result res = new Result(true);
        long sectorCount = SectorCount();
        if (sectorCount > 0) {
            res.SetNumberResult(sectorCount);
            return Helper.ConvertToATAResultWithData(res);
        } else {
            return isLBA48 ? ScsiReadCapacity16() : ScsiReadCapacity10();
        }
    }

    /**
     * Reads the range into the channel's copy buffer only to prove it is readable. The flags are
     * tested in the order aborted, timeout, error, so an aborted read is reported as a user abort
     * even if it also timed out.
     */
    private ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout, boolean isLba48) {
        Result res = DoRead(SCSIChannel().CopyBuffer().ByteBuffer(), isLba48, true, LBA, sectorCount, timeout);
        ATAResult ataRes = ATAResult.ataOk;
        if (res.Aborted())
            ataRes = ATAResult.ataUserAborted;
        else if (res.Timeout())
            ataRes = ATAResult.ataRDYTimeout;
        else if (res.Error())
            ataRes = ATAResult.ataERR;
        return new ATAResultWithData(ataRes, res.ElapsedTime(TimeUnit.NANOSECONDS));
    }

	/**
	 * Interprets the byte array returned by the low-level command. Byte 0 is the outcome (-1 means
	 * the device vanished, 0 means the command ran), byte 1 is the sense key, and the sg header
	 * starts at byte 2. Any other outcome byte yields the generic error.
	 */
	@Override
	protected Result CreateResult(byte[] cdb, byte[] scsiCommandResult, DataDirection dataDirection,
								  ByteBuffer dataBuffer, int dataBufferSize, int timeout, long commandTimeInNs)
    {
		if (scsiCommandResult == null)
			throw new IllegalArgumentException("scsiCommandResult");
		SCSIResult scsiResult = SCSIResult.scsiOk;
		switch (scsiCommandResult[0]) {
			case -1:
				// The channel is flagged disconnected before the device is closed, so
				// GetPowerOnChannel reports power-off from then on.
				Channel().SetDeviceConnected(false);
				CloseDevice();
				scsiResult = Channel().IsTarget() ? SCSIResult.targetPowerOff : SCSIResult.sourcePowerOff;
				return new Result(scsiResult);
			case 0:
				byte[] sgIOHeaderBytes = new byte[scsiCommandResult.length - 2];
				System.arraycopy(scsiCommandResult, 2, sgIOHeaderBytes, 0, sgIOHeaderBytes.length);
				SgIOHeader sgIOHeader = new SgIOHeader(sgIOHeaderBytes);
				// Commands that move no data skip the transfer-completeness checks.
				if (dataDirection != DataDirection.ddNone) {
					boolean isATAPassThroughCommand = cdb[0] == (byte) 0x85;
					// IDENTIFY DEVICE sent through ATA pass-through is checked by residual byte count only
					if (isATAPassThroughCommand && cdb[14] == ATACommands.IDENTIFY_DEVICE) {
						if (sgIOHeader.ResidualBytesCount != 0)
							scsiResult = sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError;
					} else {
						if (sgIOHeader.IsDataTransferCompleted() == false) {
							scsiResult = sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError;
						}
					}
				}
				// A nonzero sense key turns the result into an error only when the low four bits
				// of the masked status equal 8.
				if ((sgIOHeader.MaskedStatus & 0x0F) == 8) {
					byte senseKey = scsiCommandResult[1];
					if (senseKey != 0) {
						scsiResult = sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError;
					}
				}
				if (scsiResult != SCSIResult.scsiOk)
					return new Result(scsiResult);
				// A nonzero host status gives the shared error result even when the SCSI checks
				// passed.
				if (sgIOHeader.HostStatus != 0)
					return Result.Error;
				Result result = new Result(scsiResult, new byte[0], dataBuffer, dataBufferSize);
				result.SetElapsedTimeInNs(commandTimeInNs);
				if (dataDirection == DataDirection.ddIn)
					result.SetBytesResult();
				// Only successful results are remembered as the last operation result.
				__LastOperationResult = result;
				return result;
			default:
				return Result.Error;
		}
	}

    /**
     * Reads LBCount sectors starting at LBA in chunks of up to 256 sectors, placing each chunk
     * after the previous one in the buffer. For example, 600 sectors are read as 256, 256 and 88
     * at byte offsets 0, 256×sector size and 512×sector size. Elapsed times are summed. A count of
     * zero sends nothing and returns OK with zero time. The first failing chunk's result is
     * returned at once.
     */
    protected Result DoRead(ByteBuffer buffer, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        int offset = 0;
        int sectorsCount = LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT;
        int sectorsRead = 0;

        long totalTime = 0;
        while (sectorsRead < LBCount) {
            byte[] cdb = CreateCommandBlockForReading(LBA + sectorsRead, sectorsCount, LBA48Supported, useDMA);

            int transferSize = sectorsCount * ATAConstants.STANDARD_SECTOR_SIZE;
            Result result = ExecuteCommand(cdb, DataDirection.ddIn, buffer, transferSize, offset, timeout);
            if (!result.OK())
                return result;
            sectorsRead += sectorsCount;
            offset += transferSize;
            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);
            int sectorsLeft = LBCount - sectorsRead;
            // When exactly 256 sectors remain, the full chunk size is kept; when none remain, the
            // count becomes 0 and the loop ends.
            if (sectorsLeft < MAX_SECTORS_COUNT) {
                // последняя итерация
                sectorsCount = sectorsLeft;
            }
        }
        Result res = new Result(SCSIResult.scsiOk);
        res.SetElapsedTimeInNs(totalTime);
        return res;
    }

	protected abstract byte[] CreateCommandBlockForReading(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA);
	protected abstract byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA);

	/**
	 * Lays out a 16-byte command with the 64-bit LBA big-endian in bytes 2–9 and the 32-bit
	 * transfer length big-endian in bytes 10–13.
	 */
	protected byte[] CreateScsi16CommandBlock(byte commandByte, long LBA, int sectorsCount) {
		byte[] command = new byte[SCSI_16_CMD_LEN];
		command[0] = commandByte;
		command[2] = (byte)((LBA >> 56) & 0xFF);
		command[3] = (byte)((LBA >> 48) & 0xFF);
		command[4] = (byte)((LBA >> 40) & 0xFF);
		command[5] = (byte)((LBA >> 32) & 0xFF);
		command[6] = (byte)((LBA >> 24) & 0xFF);
		command[7] = (byte)((LBA >> 16) & 0xFF);
		command[8] = (byte)((LBA >> 8) & 0xFF);
		command[9] = (byte)(LBA & 0xFF);
		command[10] = (byte) ((sectorsCount >> 24) & 0xFF);
		command[11] = (byte) ((sectorsCount >> 16) & 0xFF);
		command[12] = (byte) ((sectorsCount >> 8) & 0xFF);
		command[13] = (byte) (sectorsCount & 0xFF);
		return command;
	}

	/**
	 * Lays out a 10-byte command with only the low 32 bits of the LBA (bytes 2–5) and the low 16
	 * bits of the count (bytes 7–8), so callers must keep values within those widths.
	 */
	protected byte[] CreateScsi10CommandBlock(byte commandByte, long LBA, int sectorsCount) {
		byte[] command = new byte[SCSI_10_CMD_LEN];
		command[0] = commandByte;
		command[1] = 0;
		command[2] = (byte)((LBA >> 24) & 0xFF);
		command[3] = (byte)((LBA >> 16) & 0xFF);
		command[4] = (byte)((LBA >> 8) & 0xFF);
		command[5] = (byte)(LBA & 0xFF);
		command[6] = 0;
		command[7] = (byte) ((sectorsCount >> 8) & 0xFF);
		command[8] = (byte) (sectorsCount & 0xFF);
		command[9] = 0;

		return command;
	}

    /**
     * Issues VERIFY(16) (0x8F) or VERIFY(10) (0x2F) over the range with no data transfer, chunked
     * like DoRead; for example, 300 sectors are verified as 256 then 44. On failure it returns an
     * error carrying only the time of the chunks that succeeded before it.
     */
    protected ATAResultWithData ScsiVerify(long LBA, short sectorCount, boolean useScsi16Command, int timeout) {
		int LBCount = sectorCount < MAX_SECTORS_COUNT ? sectorCount : MAX_SECTORS_COUNT;
        int sectorsRead = 0;
        long totalTime = 0;
        while (sectorsRead < sectorCount) {
			byte[] cdb;
			if (useScsi16Command)
				cdb = CreateScsi16CommandBlock((byte) 0x8F, LBA + sectorsRead, LBCount);
			else
				cdb = CreateScsi10CommandBlock((byte) 0x2F, LBA + sectorsRead, LBCount);
			Result result = ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);
			if (!result.OK()) {
				return new ATAResultWithData(ATAResult.ataERR, totalTime);
			}
			sectorsRead += LBCount;
			int sectorsLeft = sectorCount - sectorsRead;
			if (sectorsLeft < MAX_SECTORS_COUNT) {
				LBCount = sectorsLeft;
			}
            totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);
		}
		return new ATAResultWithData(ATAResult.ataOk, totalTime);
	}

	/**
	 * Reads sectors
	 * @return ATA status byte
	 */
	@Override
	public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        Result result = DoRead(buffer, LBA48Supported, useDMA, LBA, LBCount, timeout);
		if (!result.OK()) {
			// 65536 lies outside the byte range, so callers can tell a timeout apart from any real
			// status byte, which comes from the status ExecuteCommand left on the channel.
			return result.SCSIResult() == SCSIResult.scsiTimeout ? 65536 : Channel().CurrentATAStatus().StatusByte();
		}
		// The fixed value 80 is returned for every successful read.
		return 80;
	}

	/**
	 * Writes sectors
	 * @param LBCount sectors count to write
	 */
	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
		// Same chunking as DoRead, but with DMA always requested and a fixed 20000 timeout. It
		// returns 1 at the first failing chunk and 0 when every chunk succeeds.
		Result result = Result.Error;
		int offset = 0;
		int sectorsCount = LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT;
		int sectorsWritten = 0;
		while (sectorsWritten < LBCount) {
			byte[] cdb = CreateCommandBlockForWriting(LBA + sectorsWritten, sectorsCount, LBA48Supported, true);
			int transferSize = sectorsCount * ATAConstants.STANDARD_SECTOR_SIZE;
			result = ExecuteCommand(cdb, DataDirection.ddOut, buffer, transferSize, offset, 20000);
			if (!result.OK())
				return 1;
			sectorsWritten += sectorsCount;
			offset += transferSize;
			int sectorsLeft = LBCount - sectorsWritten;
			if (sectorsLeft < MAX_SECTORS_COUNT) {
				// последняя итерация
				sectorsCount = sectorsLeft;
			}
		}

		return 0;
	}

	/**
	 * Reads the removable-medium bit, which is bit 7 of INQUIRY byte 1. Throws if no inquiry data
	 * has been obtained.
	 */
	public boolean IsRemovableDrive() {
		if (__InquiryData == null || __InquiryData.length == 0)
            throw new UnsupportedOperationException();
        return ((__InquiryData[1] >> 7) & 1) == 1;
	}

	@Override
	public USBChannel Channel() {
		return (USBChannel)super.Channel();
	}

	/**
	 * Every command sets the channel status busy before running and clears it afterwards, then
	 * sets the error flag from the outcome. DoReadSectors relies on this to report the status byte
	 * of the last command.
	 */
	@Override
	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int offset, int timeout) {
        Channel().CurrentATAStatus().SetBusy(true);

        Result res = super.ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, offset, timeout);
        Channel().CurrentATAStatus().SetBusy(false);
        Channel().CurrentATAStatus().SetError(!res.OK());
        return res;
	}

    @Override
    public void Uninstall()
    {
        // The device is stopped before the base class uninstalls it.
        Stop();
		super.Uninstall();
    }

	/**
	 * Sends REQUEST SENSE (0x03) for 18 bytes into the channel's sense buffer. The bytes are
	 * copied out only when the command outcome byte is 0; otherwise 18 zero bytes are returned.
	 */
	public byte[] RequestSense()
	{
		byte allocationLength = 18;
		byte[] cdb = new byte[12];
		cdb[0] = 0x03;
		cdb[4] = allocationLength;
		ByteBuffer buffer = Channel().BufferForSenseData();
		byte[] cmdResult = ExecuteCmd(cdb, DataDirection.ddIn, buffer, 18, 0, 20000, new AtomicReference<>());
		byte[] senseData = new byte[allocationLength];
		if (cmdResult[0] == 0)
		    Helper.GetBytesFromByteBuffer(buffer, senseData);
		return senseData;
	}

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        return ReadNativeMaxAddress(false);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        return ReadNativeMaxAddress(true);
    }

	@Override
	public SCSIResult GetPowerOnChannel() {
		SCSIResult res = SCSIResult.scsiOk;
		// The connected flag is cleared by CreateResult when a command reports the device gone.
		if (!Channel().DeviceConnected())
			res = Channel().IsTarget() ? SCSIResult.targetPowerOff : SCSIResult.sourcePowerOff;
		return res;
	}

    /**
     * Sends a 6-byte START STOP UNIT with all fields zero, so the start bit is clear.
     */
    public Result ScsiStopUnit()
    {
		byte[] cdb = new byte[6];
		cdb[0] = 0x1B;
		return ExecuteCommand(cdb);
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        // Runs the inherited verify, then stores the requested LBA and sector count in the
        // result's shadow registers.
        ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
        res.SetShadowRegisters(0, LBA, sectorCount, (byte) 0);
        return res;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout)
    {
        // Both LBA variants verify by actually reading through DoRead with DMA requested; the flag
        // only selects the subclass's command format.
        return ReadVerify(LBA, sectorCount, timeout, false);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout)
    {
        return ReadVerify(LBA, sectorCount, timeout, true);
    }
}
