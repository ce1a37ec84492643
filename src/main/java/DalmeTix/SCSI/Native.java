package DalmeTix.SCSI;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Binding to the native "Ports" library for SCSI commands on /dev/sd devices. Loaded once, when
 * this class is first initialised.
 */
class Native {

	static {
		Helper.LoadNativeLibrary("Ports");
	}

	/**
	 * A device handle, or -1 when the device cannot be opened.
	 */
	static native int OpenDevice(String devicePath, boolean read, boolean write);

	static native int TestUnitReady(String devicePath);

	/**
	 * direction is the sg transfer direction (-1 none, -2 to the device, -3 from the device). The
	 * result is [status: 0 ran, -1 device gone][sense key][sg_io_hdr].
	 */
	static native byte[] ExecuteCommand(int handle, byte[] cdb, int direction, ByteBuffer buffer, int size,
			int offset, int timeout);
}
