/*
 * Gives a single-device channel two jobs: waiting until the operating system reports disk letters
 * for it, and packing ATA commands into 16-byte ATA PASS-THROUGH command blocks. The
 * Create28BitCommand and Create48BitCommand overloads all funnel into CreateATACommandBlock. That
 * method takes the opcode, protocol and flag bytes from CreateATACommandHeader and then fills in
 * the register bytes; CreateATACommand48Block does the same from two register sets. WaitRDY stores
 * the letters it finds in __DiskLetters, and the device itself lives in slot 0 of the inherited
 * __Devices array, where Device and Disk read it and ClearDisk resets it.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAConstants;
import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.HDDChannel;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.nio.ByteBuffer;
import java.util.TimerTask;

/**
 * Base class of SasChannel. A bit overloaded with ATA stuff (ATAChannel and
 * HDDChannel as parents), as ATA commands are sent through SCSI pass-through.
 */
public class SCSIChannel extends HDDChannel {

	/**
	 * CDB offsets of the ATA register bytes: each odd index from 3 to 11 holds the high or
	 * previous byte of a register pair, and the even index after it holds the low or current byte
	 * of the same pair.
	 */
	protected final static int FEATURES_HIGH_CDB_INDEX = 3;
	protected final static int FEATURES_LOW_CDB_INDEX = 4;
	protected final static int SECTOR_COUNT_HIGH_CDB_INDEX = 5;
	protected final static int SECTOR_COUNT_LOW_CDB_INDEX = 6;
	protected final static int ATA_LBA_31_24_CDB_INDEX = 7;
	protected final static int ATA_LBA_7_0_CDB_INDEX = 8;
	protected final static int ATA_LBA_39_32_CDB_INDEX = 9;
	protected final static int ATA_LBA_15_8_CDB_INDEX = 10;
	protected final static int ATA_LBA_47_40_CDB_INDEX = 11;
	protected final static int ATA_LBA_23_16_CDB_INDEX = 12;
	protected final static int DEVICE_CDB_INDEX = 13;
	protected final static int COMMAND_CDB_INDEX = 14;
	/**
	 * Formatted with a SCSI host number; writing "0 0 0" to that host's scan file asks the Linux
	 * SCSI layer to scan channel 0, target 0, LUN 0.
	 */
	protected final static String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
	protected final static String BASH_COMMAND = "/bin/bash";
	protected final static String BASH_COMMAND_OPTION = "-c";
	
	protected String __DiskLetters;
	/**
	 * Direct buffer sized to exactly one standard sector.
	 */
	protected final ByteBuffer __SectorBuffer = ByteBuffer.allocateDirect(ATAConstants.STANDARD_SECTOR_SIZE);
	/**
	 * 2*1024*1024 = 2,097,152 bytes (2 MiB), handed out through CopyBuffer().
	 */
	protected final CopyBuffer __Buffer = new CopyBuffer(2*1024*1024);
	
	//-----------------------------------------------------------------------------------------------------------------

	public SCSIChannel (ATAController parent, byte channelIndex, PortCommutation portCommutation) {
		super(parent, portCommutation, channelIndex);
	}

	//-----------------------------------------------------------------------------------------------------------------

	public void RegisterInLinux() {
		//a stub
	}

	/**
	 * Polls DQ77KBRecognizer every 50 ms until it reports disk letters, the timeout passes, or the
	 * operation is aborted; on success the letters stay in __DiskLetters for later use.
	 */
	@Override
	public ATAResult WaitRDY(ATADeviceLocation atadl, int timeout_ms) {
		// Holding the timer's lock keeps a second wait from resetting __Counter while this one is
		// running.
		synchronized (__Timer) {
			__Counter = 0;
			// The timer thread advances __Counter once per WAIT_READY_COUNTER_INTERVAL, and the
			// loop compares that tick count with timeout_ms.
			TimerTask ttask = new TimerTask() { @Override public void run() { __Counter++; }};
			__Timer.schedule(ttask, 0, WAIT_READY_COUNTER_INTERVAL);
			// Checked once before the loop, so a disk that is already visible returns ataOk
			// without any sleep.
			__DiskLetters = DQ77KBRecognizer.GetDiskLetters(this);
            try {
            	while ((__DiskLetters == null || __DiskLetters.isEmpty()) && (__Counter <= timeout_ms)) {
            		if (IsAborted()) {
            			// Clears the abort request so the next operation does not abort too, and
            			// resets the counter before reporting ataUserAborted.
            			CancelAbortCurrentOperation();
            			__Counter = 0;
            			return ATAResult.ataUserAborted;
            		}

            		Helper.ThreadSleep(50);
            		__DiskLetters = DQ77KBRecognizer.GetDiskLetters(this);
            	}

            	// A timeout is reported only when no letters were found; letters found on the last
            	// poll still give ataOk.
            	if ((__Counter > timeout_ms) && (__DiskLetters == null || __DiskLetters.isEmpty())) {
            		return ATAResult.ataRDYTimeout;
            	}
            } finally {
            	// Runs on every exit path, including the abort return, so no counting task is left
            	// on the shared timer.
            	ttask.cancel();
            	__Timer.purge();
            }
            return ATAResult.ataOk;
		}
	}
	
	//----------------------------------------------------------------
	
    public ATADevice Device() {
    	// Only slot 0 is used on this channel.
    	return __Devices[0];
    }
    
    public SCSIDisk Disk() {
    	// Throws ClassCastException when slot 0 holds a device that is not a SCSIDisk.
    	return (SCSIDisk)Device();
    }
        
    public void ClearDisk() {
    	// Puts a placeholder device at the master location, with id -1, into slot 0 in place of
    	// the previous disk.
    	__Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, -1);
    }


    /**
     * Return Command Data Block (CDB) for ATA Command, LBA48 not used.
     * @param ataCommand The command.
     * @param dataDirection Direction of the data phase
     * @param useDMA Use DMA. Applies to data phase only
     * @param lba LBA
     * @param sectorCount SectorCount
     * @return command data block
     */

    public static byte[] Create28BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba, int sectorCount) {
        // The features field is zero; because isLba48 is false, the device byte also carries LBA
        // bits 27-24.
        return CreateATACommandBlock(ataCommand, 0x0, dataDirection, lba, sectorCount, false, useDMA);
    }

    /**
     * The LBA is zero and the data phase always uses PIO; unboxing a null ataCommand or
     * sectorCount throws NullPointerException.
     */
    public static byte[] Create28BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount) {
        return CreateATACommandBlock(ataCommand, 0x0, dataDirection, 0L, sectorCount, false, false);
    }

    public static byte[] Create28BitCommand(byte ataCommand) {
    	// Passing a byte and an int selects the boxed Byte/DataDirection/Integer overload, giving
    	// a non-data command with zero LBA, count and features, so cdb[1] = 0x06 and cdb[2] =
    	// 0x20.
    	return Create28BitCommand(ataCommand, DataDirection.ddNone, 0);
	}

	public static  byte[] Create48BitCommand(byte ataCommand) {
		// Same as the 28-bit form but with the extend bit set, so cdb[1] becomes (3<<1)|1 = 0x07.
		return Create48BitCommand(ataCommand, DataDirection.ddNone, 0);
	}

	public static  byte[] Create48BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba, int sectorCount) {
		return CreateATACommandBlock(ataCommand, 0x0, dataDirection, lba, sectorCount, true, useDMA);
    }

    /**
     * The only 48-bit overload that takes a features value; both of its bytes go into the CDB.
     */
    public static byte[] Create48BitCommand(Byte ataCommand, Integer features, DataDirection dataDirection, Integer sectorCount) {
        return CreateATACommandBlock(ataCommand, features, dataDirection, 0L, sectorCount, true, false);
    }

    public static byte[] Create48BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount) {
        return CreateATACommandBlock(ataCommand, 0x0, dataDirection, 0L, sectorCount, true, false);
    }

    /**
     * Return Command Data Block (CDB) for ATA Command
     * @param ataCommand The command.
     * @param features Features
     * @param dataDirection Direction of the data phase
     * @param lba LBA
     * @param sectorCount SectorCount
     * @return command data block
     */
    public static byte[] CreateATACommandBlock(Byte ataCommand, Integer features, DataDirection dataDirection, Long lba,
                                                 Integer sectorCount, boolean isLba48, boolean useDMA) {
        // features, sectorCount and lba are boxed, so a null in any of them throws
        // NullPointerException when it is unboxed below.
        byte[] cdb = CreateATACommandHeader(dataDirection, isLba48, useDMA);

        // Each 16-bit field is split into a high and a low byte; for example, sectorCount 0x0102
        // puts 0x01 at index 5 and 0x02 at index 6.
        cdb[FEATURES_HIGH_CDB_INDEX] = (byte)((features >> 8) & 0xff);
        cdb[FEATURES_LOW_CDB_INDEX] = (byte)(features & 0xff);
        cdb[SECTOR_COUNT_HIGH_CDB_INDEX] = (byte)((sectorCount >> 8) & 0xff);
        cdb[SECTOR_COUNT_LOW_CDB_INDEX] = (byte)(sectorCount & 0xff);
        // The LBA is spread over six bytes; a 28-bit command with lba 0x0ABCDEF1 gets 0xF1 at
        // index 8, 0xDE at index 10, 0xBC at index 12 and 0x0A at index 7.
        cdb[ATA_LBA_31_24_CDB_INDEX] = (byte)((lba >> 24) & 0xff);
        cdb[ATA_LBA_7_0_CDB_INDEX] = (byte)(lba & 0xff);

        cdb[ATA_LBA_39_32_CDB_INDEX] = (byte)((lba >> 32) & 0xff);
        cdb[ATA_LBA_15_8_CDB_INDEX] = (byte)((lba >> 8) & 0xff);
        cdb[ATA_LBA_47_40_CDB_INDEX] = (byte)((lba >> 40) & 0xff);
        cdb[ATA_LBA_23_16_CDB_INDEX] = (byte)((lba >> 16) & 0xff);

        // 0xE0 sets bits 7, 6 and 5 of the device byte; bit 6 selects LBA addressing.
        cdb[DEVICE_CDB_INDEX] = (byte) 0xe0;
        if (!isLba48) {
            // In 28-bit mode, LBA bits 27-24 go into the low nibble, so lba 0x0ABCDEF1 gives 0xE0
            // | 0x0A = 0xEA.
            cdb[DEVICE_CDB_INDEX] |= ((lba >> 24) & 0x0f); //in LBA48 command - always 0
        }
        cdb[COMMAND_CDB_INDEX] = ataCommand; // command

        return cdb;
    }

    public static byte[] CreateATACommand48Block(ATARegisters regsLo, ATARegisters regsHi, DataDirection dataDirection, boolean useDMA) {
        // regsHi supplies the previous bytes and regsLo the current bytes of each register pair:
        // ir1 is features, ir2 is sector count, and ir3 to ir5 are the LBA bytes.
        byte[] cdb = CreateATACommandHeader(dataDirection, true, useDMA);

        cdb[FEATURES_HIGH_CDB_INDEX] = regsHi.Get(IDERegister.ir1);
        cdb[FEATURES_LOW_CDB_INDEX] = regsLo.Get(IDERegister.ir1);
        cdb[SECTOR_COUNT_HIGH_CDB_INDEX] = regsHi.Get(IDERegister.ir2);
        cdb[SECTOR_COUNT_LOW_CDB_INDEX] = regsLo.Get(IDERegister.ir2);
        cdb[ATA_LBA_31_24_CDB_INDEX] = regsHi.Get(IDERegister.ir3);
        cdb[ATA_LBA_7_0_CDB_INDEX] = regsLo.Get(IDERegister.ir3);
        cdb[ATA_LBA_39_32_CDB_INDEX] = regsHi.Get(IDERegister.ir4);
        cdb[ATA_LBA_15_8_CDB_INDEX] = regsLo.Get(IDERegister.ir4);
        cdb[ATA_LBA_47_40_CDB_INDEX] = regsHi.Get(IDERegister.ir5);
        cdb[ATA_LBA_23_16_CDB_INDEX] = regsLo.Get(IDERegister.ir5);

        // Device and command have no high halves, so both come from regsLo only.
        cdb[DEVICE_CDB_INDEX] = regsLo.Get(IDERegister.ir6);
        cdb[COMMAND_CDB_INDEX] = regsLo.Get(IDERegister.ir7);

        return cdb;
    }

    public static byte[] CreateATACommandBlock(Byte ataCommand, Integer features, DataDirection dataDirection, Long lba,
                                                 Integer sectorCount, boolean isLba48, byte register6) {
        // The block is always built for PIO or non-data transfer, and the device byte built there,
        // including any LBA nibble, is overwritten with register6.
        byte[] cdb = CreateATACommandBlock(ataCommand, features, dataDirection, lba, sectorCount, isLba48, false);
        cdb[DEVICE_CDB_INDEX] = register6;
        return cdb;
    }
    /**
     * Builds the first three bytes (opcode, protocol and transfer flags) of an
     * ATA PASS-THROUGH(16) command data block.
     * @param dataDirection Direction of the data phase
     * @return 16-byte command data block with the header filled in
     */
    public static byte[] CreateATACommandHeader(DataDirection dataDirection, boolean isLba48, boolean useDma)
            throws UnsupportedOperationException {
        int protocol; // 4 bits
        int t_dir; // 1 bit: 0 - to device, 1 - from device
        int byte_block; // 1 bit
        int t_length; // 2 bit: 00 - no data (and t_dir must be 0)

        // Example: ddIn without DMA and without LBA48 gives cdb[1] = (4<<1)|0 = 0x08 and cdb[2] =
        // 0x20|0x08|0x04|0x02 = 0x2E.
        if (dataDirection == DataDirection.ddIn) //ddIn == ddHost
        {
            protocol = useDma
                            ? 0xa // 1010b: DMA Protocol
                            : 0x4; // 0100b: PIO Data-In Protocol
            t_dir = 1;
            // byte_block 1 together with t_length 2 means the transfer length is counted in blocks
            // and taken from the sector count field.
            byte_block = 1;
            t_length = 2;
        }
        else if (dataDirection == DataDirection.ddOut) //ddOut == ddDisk
        {
            protocol = useDma
                            ? 0xb // 1011b: DMA Protocol
                            : 0x5; // 0101b: PIO Data-Out Protocol
            t_dir = 0;
            byte_block = 1;
            t_length = 2;
        }
        else if (dataDirection == DataDirection.ddNone) {
            protocol = 0x3; //0011b: Non - data Protocol
            byte_block = 0;
            t_dir = 0;
            t_length = 0;
        }
        else {
            // Any other direction value cannot be encoded in these protocol and direction bits.
            throw new UnsupportedOperationException("CreateATACommandBlock: value of dataDirection");
        }

        // With ck_cond set, the device is asked to return the ATA registers in the sense data
        // after every command, not only on error.
        int ck_cond = 1;

        int extend = isLba48 ? 1 : 0;

        byte[] cdb = new byte[16];
        //0x85 (133) - ATA PASS-THROUGH(16)
        cdb[0] = (byte)0x85;

        // Byte 1 holds the 4-bit protocol above the extend bit, which marks 48-bit register use.
        cdb[1] = (byte) ((protocol << 1) | extend);
        cdb[2] = (byte)((ck_cond << 5) | (t_dir << 3) | (byte_block << 2) | t_length);
        return cdb;
    }

    public CopyBuffer CopyBuffer(){
		return __Buffer;
	}
    
    /**
     * Execute TestUnitReady operation by native code.
     * 
     * @param devLetters
     */ 
    public static void NativeTestUnitReady(String devLetters) {
    	// Example: letters "b" open "/dev/sdb"; the letters are appended as given, so they must
    	// not already contain the "sd" prefix.
    	Native.TestUnitReady("/dev/sd" + devLetters);
    }


}
