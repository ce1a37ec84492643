/*
 * A SCSI disk whose identify data comes from an IDENTIFY DEVICE pass-through command. Its sector
 * reads and writes go straight to the native Ports calls rather than through the READ(16) and
 * WRITE(16) path of SCSIDisk.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATAConstants;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Native;

import Common.Result;

import java.nio.ByteBuffer;

/**
 * An ATA disk behind a SCSI link: ATA commands go to it in ATA PASS-THROUGH (16) blocks.
 */
public class ATAPassThroughDisk extends SCSIDisk {

	public ATAPassThroughDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
		super(channel, deviceLetters, linuxDeviceId);
	}

	/**
	 * IDENTIFY DEVICE; its data becomes this disk's identify data.
	 */
	public Result Identify() {
		byte[] cdb = SCSIChannel.Create28BitCommand(ATACommands.IDENTIFY_DEVICE, DataDirection.ddIn, false, 0, 1);
		Result result = ExecuteCommand(cdb, DataDirection.ddIn, 512, 20000);
		// A failed identify keeps the earlier identify data.
		if (result.OK()) {
			__IdentifyData = result.Bytes();
		}
		return result;
	}

	@Override
	public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA,
			int LBCount, int timeout) {
		// Returns the native status word as is, in the same form SCSIDisk.DoReadSectors builds
		// from READ(16).
		return Native.ReadPassThrough(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, ATAConstants.STANDARD_SECTOR_SIZE, timeout);
	}

	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
		// Zero means the sectors were written, as in SCSIDisk.DoWriteSectors.
		return Native.ScsiWrite(deviceId, LBA48Supported, buffer, LBA, LBCount, ATAConstants.STANDARD_SECTOR_SIZE);
	}
}
