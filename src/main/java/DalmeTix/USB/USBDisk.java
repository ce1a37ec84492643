/*
 * Makes the USB device layer issue 16-byte READ (0x88) and WRITE (0x8A) commands, so 64-bit LBAs
 * and 32-bit sector counts reach the device intact. Each command ignores the LBA48 and DMA flags.
 * The information id includes the OS device id.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;

/**
 * Class for converting ATA commands to SCSI for operating with USB disks from Linux
 */
public class USBDisk extends USBDevice {
	public USBDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
		super(channel, deviceLetters, linuxDeviceId);
	}

	@Override
	protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
		return CreateScsi16CommandBlock((byte)0x88, LBA, sectorsCount);
	}

	@Override
	protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
		return CreateScsi16CommandBlock((byte)0x8a, LBA, sectorsCount);
	}

	@Override
	public String GetInformationId() {
		return "USB Disk " + Integer.toString(__OSDeviceId);
	}
}
