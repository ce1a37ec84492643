package DalmeTix.SCSI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The fields of a Linux sg_io_hdr (x86-64 layout, native byte order) that tell how an SG_IO
 * command ended.
 */
public class SgIOHeader {

	public final int MaskedStatus;
	public final int HostStatus;
	public final int ResidualBytesCount;
	/**
	 * Milliseconds.
	 */
	public final long Duration;

	public SgIOHeader(byte[] sgIoHeaderBytes) {
		ByteBuffer header = ByteBuffer.wrap(sgIoHeaderBytes).order(ByteOrder.LITTLE_ENDIAN);
		MaskedStatus = header.get(65) & 0xFF;
		HostStatus = header.getShort(68) & 0xFFFF;
		ResidualBytesCount = header.getInt(72);
		Duration = header.getInt(76) & 0xFFFFFFFFL;
	}

	/**
	 * Every byte asked for was moved.
	 */
	public boolean IsDataTransferCompleted() {
		return ResidualBytesCount == 0;
	}
}
