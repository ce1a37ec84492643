/*
 * Keeps the IDE register file in memory: byte reads and writes go to a private ATARegisters, and
 * every status read is built from ir7 and ir1. Static helpers pack and unpack LBA28 and LBA48
 * addresses in register sets. IdentifyDevice sends IDENTIFY DEVICE through ProcessATACommand,
 * which only throws here, so data commands need a subclass that overrides it.
 */
package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

/**
 * A channel of hard disks with an IDE register file. Commands with data go through
 * ProcessATACommand, which a channel with a transport supplies.
 */
public class HDDChannel extends ATAChannel {

    protected byte __LastRealStatus;
    protected byte __LastRealError;
    protected byte __LastStatus;
    protected byte __LastError;
    protected long __LastMonitorStatusUpdateTime;
    /**
     * Backs ReadB and WriteB only; the register sets built for commands are separate objects.
     */
    private final ATARegisters __Registers = new ATARegisters();

    public HDDChannel(ATAController controller, PortCommutation port, byte channelIndex) {
        super(controller, channelIndex);
        __Port = port;
    }

    /**
     * LBA bits 0-23 go to ir3-ir5 and bits 24-27 to the low nibble of the device register, with
     * the LBA mode bit and the device selection bits.
     */
    public static void PutLBA28ToRegisters(ATARegisters registers, long lba, ATADeviceLocation location) {
        registers.Set(IDERegister.ir3, (byte) lba);
        registers.Set(IDERegister.ir4, (byte) (lba >> 8));
        registers.Set(IDERegister.ir5, (byte) (lba >> 16));
        // Example: lba 0x0ABCDEF1 gives ir3 0xF1, ir4 0xDE, ir5 0xBC and ir6 selection | 0x40 |
        // 0x0A; bits above 27 are dropped.
        registers.Set(IDERegister.ir6, (byte) (GetDeviceSelectionCode(location) | 0x40 | ((lba >> 24) & 0x0F)));
    }

    protected static long GetLBA28FromRegisters(ATARegisters registers) {
        // Only the low nibble of ir6 is kept, so the mode and selection bits never enter the
        // address.
        return GetLBA24(registers) | ((long) (registers.Get(IDERegister.ir6) & 0x0F) << 24);
    }

    /**
     * The low registers hold LBA bits 0-23, the high (previous content) registers bits 24-47.
     */
    protected static long GetLBA48FromRegisters(ATARegisters low, ATARegisters high) {
        // Example: low ir3-ir5 holding 01, 02, 03 and high ir3-ir5 holding 04, 05, 06 give
        // 0x060504030201.
        return GetLBA24(low) | (GetLBA24(high) << 24);
    }

    private static long GetLBA24(ATARegisters registers) {
        // Masking each byte with 0xFF stops a negative byte from setting higher bits.
        return (registers.Get(IDERegister.ir3) & 0xFF) | ((registers.Get(IDERegister.ir4) & 0xFF) << 8)
                | ((long) (registers.Get(IDERegister.ir5) & 0xFF) << 16);
    }

    /**
     * Everything that may write to the disk is blocked.
     */
    public boolean IsWriteProtectionBlock(byte command, int feature, DataDirection direction, long lba, int count) {
        // Whatever IsAnyReadCommand rejects is blocked.
        return !IsAnyReadCommand(command, feature, direction, lba, count);
    }

    @Override
    public byte ReadB(IDERegister register) {
        return __Registers.Get(register);
    }

    @Override
    public void WriteB(IDERegister register, byte value) {
        __Registers.Set(register, value);
    }

    @Override
    public short ReadW(IDERegister register, ATADeviceLocation location) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void WriteW(IDERegister register, short value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        return ATAStatus.Create(ReadB(IDERegister.ir7), ReadB(IDERegister.ir1));
    }

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation location) {
        // No hardware sits behind the registers, so delayed and monitor status are the same
        // snapshot.
        return ReadStatusImmediate(location);
    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
        return ReadStatusImmediate(location);
    }

    public void Reset() {
        // Reset(location) here does not use its argument.
        Reset(ATADeviceLocation.dlMaster);
    }

    public void HardReset() {
        // A hard reset is the same software reset.
        Reset();
    }

    /**
     * Software reset: SRST set in the device control register, then cleared.
     */
    @Override
    public void Reset(ATADeviceLocation location) {
        // 0x04 is SRST. The pulse goes through WriteB, so it reaches any subclass that overrides
        // WriteB; here irAlt ends at zero.
        WriteB(IDERegister.irAlt, (byte) 0x04);
        WriteB(IDERegister.irAlt, (byte) 0);
    }

    @Override
    public void InitChannel(ATADeviceLocation location) {
        // The device is selected in ir6 before interrupts are turned on.
        WriteB(IDERegister.ir6, GetDeviceSelectionCode(location));
        TurnOnIRQ();
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] data, DataDirection direction,
            int timeout, int transferSize) {
        throw new UnsupportedOperationException("No ATA transport on this channel");
    }

    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters registers, byte[] data,
            DataDirection direction, int timeout) {
        // A null array means a zero-size transfer; otherwise the whole array length is the
        // transfer size.
        return ProcessATACommand(registers, data, direction, timeout, data == null ? 0 : data.length);
    }

    /**
     * IDENTIFY DEVICE with 512 bytes in.
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        // This is a fresh register set, so only ir6 and ir7 are set and every other register reads
        // zero.
        ATARegisters registers = new ATARegisters();
        registers.Set(IDERegister.ir6, GetDeviceSelectionCode(location));
        registers.Set(IDERegister.ir7, ATACommands.IDENTIFY_DEVICE);
        byte[] data = new byte[512];
        ATAResultWithData result = ProcessATACommand(registers, data, DataDirection.ddIn, timeout, data.length);
        // Any failure, including a missing disk, gives idsNotDetected with empty data, which
        // matches the empty identify data of ATAUnknownDevice.
        if (!result.IsOK()) {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        }
        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, data);
    }

    @Override
    public boolean IsDeviceAttached() {
        // Returns true at the first slot holding anything other than ATAUnknownDevice; an empty
        // device list gives false.
        for (ATADevice device : __Devices) {
            if (!(device instanceof ATAUnknownDevice)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ATAResultWithData ReadSectorDirect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int WriteSectorDirect(byte[] data) {
        throw new UnsupportedOperationException();
    }
}
