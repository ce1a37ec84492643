package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ATAChannel {

    /**
     * Initializes a new instance of the ATAChannel class.
     */
    private ATAChannel() {
    }

    /**
     * Initializes a new instance of the ATAChannel class with unknown master
     * and slave devices.
     *
     * @param controller The controller of the channel.
     * @param channelIndex The index of the channel.
     */
    public ATAChannel(ATAController controller, byte channelIndex) {
        this();
        __Controller = controller;
        __Index = channelIndex;
        // Both slots start filled, so MasterDevice and SlaveDevice never return null; the setters
        // reject null to keep it that way.
        __Devices = new ATADevice[]{new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0),
            new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0)};
    }

	/**
     * The master selection code.
     */
    public static final byte MASTER_SELECTION_CODE = (byte) 0xA0;	// 1 0 1 0 xxxx - fixed bits, 0 - master, xxxx - head number
    /**
     * The slave selection code.
     */
    public static final byte SLAVE_SELECTION_CODE = (byte) 0xB0;	// 1 0 1 1 xxxx - fixed bits, 1 - slave, xxxx - head number
    /**
     * The state read interval millis.
     */
    public static final int STATUS_MONITOR_REREAD_INTERVAL = 50;
    /**
     * The period of the ready wait counter in milliseconds.
     */
    protected static final int WAIT_READY_COUNTER_INTERVAL = 1;

    /**
     * Determines whether the specified command is read command.
     *
     * @param command The command.
     * @param otherCommands The other commands, can be specified as an array of
     * bytes or integers.
     * @return true if it is a read command; false otherwise.
     */
    private boolean IsReadCommand(byte command, int... otherCommands) {
        // The cast makes int literals above 0x7F, such as 0xFE, match the signed byte command.
        // With no other commands given, the result is false.
        for (int other : otherCommands) {
            if (command == (byte) other) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the specified command is read command.
     *
     * @param command The command to test.
     * @param commandToEquality The command to test for equality.
     * @param feature The feature.
     * @param otherFeatures The other feature features.
     * @return true if it is a read command; false otherwise.
     */
    private boolean IsReadFeatureCommand(byte command, int commandToEquality, int feature, int... otherFeatures) {
        // The command is checked inside the loop, so passing no features gives false for any
        // command. Features are compared as ints without a byte cast.
        for (int other : otherFeatures) {
            if (command == (byte) commandToEquality && feature == other) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the specified command is any read command.
     *
     * @param command The command to test.
     * @param feature The feature of the ATA command to test.
     * @param direction The direction of the ATA command to test.
     * @param fullLba The full LBA.
     * @param sectorCount The sector count to test.
     * @return true if it is any read command; false otherwise.
     */
    protected boolean IsAnyReadCommand(byte command, int feature, DataDirection direction, long fullLba, int sectorCount) {
        // Here "read" means the command is classed as not writing to the device. Order matters:
        // the specific command and feature checks run before the READ_COMMANDS lookup.
        if (command == ATACommands.NOP) {
            return true;
        }	// NOP command is read-only command
        if (IsReadCommand(command, 0xFE)) {
            return true;
        }
        if (IsReadCommand(command, ATACommands.READ_SECTORS, 0x91)
                || IsReadFeatureCommand(command, 0x80, feature, 0x44, 0x45)
                || IsReadFeatureCommand(command, 0x8A, feature, 0x57)
                || IsReadFeatureCommand(command, ATACommands.SMART_COMMAND, feature, ATACommands.FEATURE_SMART_WRITE_LOG, ATACommands.FEATURE_SMART_READ_LOG)) {
            return true;
        }
        if (IsReadCommand(command, 0x10, 0x80, 0x9A)
                || IsReadFeatureCommand(command, 0xC0, feature, 0x22, 1, 2, 3)) {
            return true;
        }
        if (IsReadCommand(command, 0x64, 0xFC, 0xC2, 0xC1)) {
            return true;
        }
        if (IsReadFeatureCommand(command, 0xF0, feature, 1)) {
            return true;
        }
        if (command == ATACommands.DEVICE_CONFIGURATION_IDENTIFY && (feature == ATACommands.FEATURE_DCO_IDENTIFY
                || feature == ATACommands.FEATURE_DCO_IDENTIFY_DMA)) {
            return true;
        }
        if (command == ATACommands.SET_FEATURES && (feature == ATACommands.FEATURE_DISABLE_READ_LOOKAHEAD
                || feature == ATACommands.FEATURE_ENABLE_READ_LOOKAHEAD
                || feature == ATACommands.FEATURE_SET_MAX_TRANSFER_MODE)) {
            return true;
        }
        if (command == ATACommands.SET_NATIVE_MAX_ADDRESS_EXT || command == ATACommands.SET_NATIVE_MAX_ADDRESS) {
            // The max-address commands count as read only when the low byte of the sector count is
            // zero.
            return (sectorCount & 0xFF) == 0;
        }
        if (command == ATACommands.WRITE_LOG_EXT) {
            // WRITE_LOG_EXT counts as read only when the low byte of the LBA (the log address) is
            // 0xBE.
            return (fullLba & 0xFF) == 0xBE;
        }
        // Any command in READ_COMMANDS is read whatever its feature. Because SMART_COMMAND is
        // listed, every SMART feature that reaches this point is classed as read.
        for (byte readCommand : ATACommands.READ_COMMANDS) {
            if (readCommand == command) {
                return true;
            }
        }
        if (direction == DataDirection.ddOut) {
            return false;
        }
        return false;
    }

    /**
     * Reads a byte from IDE register port.
     *
     * @param register The register to read from.
     * @return The byte of the register.
     */
    public abstract byte ReadB(IDERegister register);

    /**
     * Writes the byte to the IDE register port.
     *
     * @param register The register to write.
     * @param value The byte to write.
     */
    public abstract void WriteB(IDERegister register, byte value);

    /**
     * Reads a short value from IDE register port.
     *
     * @param register The register to read from.
     * @param location The target device location.
     * @return The value from the register.
     */
    public abstract short ReadW(IDERegister register, ATADeviceLocation location);

    /**
     * Writes the short value to the IDE register port.
     *
     * @param register The register to write.
     * @param value The value to write.
     */
    public abstract void WriteW(IDERegister register, short value);

    /**
     * Waits for device to be ready.
     *
     * @param location The location of the device.
     * @param timeout The timeout millis.
     * @return The status of the operation.
     */
    public ATAResult WaitRDY(ATADeviceLocation location, int timeout) {
        // Locking on the shared timer serialises waits on this channel, because every wait reuses
        // __Counter.
        synchronized (__Timer) {
            ATAStatus state = ReadStatusImmediate(location);
            // Resets the counter before the tick task starts, so each wait measures only its own
            // time.
            __Counter = 0;
            // Counts the elapsed milliseconds while waiting for the device
            TimerTask counter = new TimerTask() {
                @Override
                public void run() {
                    __Counter += WAIT_READY_COUNTER_INTERVAL;
                }
            };
            // Ticks every WAIT_READY_COUNTER_INTERVAL (1) ms from now, so __Counter roughly tracks
            // elapsed milliseconds; the timeout has a resolution of one tick.
            __Timer.schedule(counter, 0, WAIT_READY_COUNTER_INTERVAL);
            try {
                // Loops until BSY is clear, RDY and DSC are set and the status is valid.
                while (state.Busy || !state.Ready || !state.Drsc || !state.IsValid()) {
                    state = ReadStatusImmediate(location);
                    // Checked after a fresh read, so the status tested below is never older than
                    // the timeout.
                    if (__Counter > timeout) {
                        break;
                    }
                    if (IsAborted()) {
                        // Clears the abort flag so the next operation on this channel is not
                        // aborted as well.
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                }
                // Timeout is reported only if the last status read is still not ready. A device
                // that becomes ready just after the deadline gives ataOk.
                if (__Counter > timeout && (state.Busy || !state.Ready || !state.Drsc || !state.IsValid())) {
                    return ATAResult.ataRDYTimeout;
                }
            } finally {
                // Runs on every exit, including abort, so no tick task is left running. purge
                // drops cancelled tasks from the shared timer queue.
                counter.cancel();
                __Timer.purge();
            }
        }
        return ATAResult.ataOk;
    }
    protected volatile boolean __IsAborted = false;
    protected final Timer __Timer = new Timer(true);
    protected int __Counter;

    /**
     * Turns the on IRQ.
     */
    public void TurnOnIRQ() {
        // Writing zero to the device control register clears nIEN, which enables device
        // interrupts, and leaves SRST clear.
        WriteB(IDERegister.irAlt, (byte) 0);
    }

    /**
     * Reads the status of the desired device without any synchronization or
     * other methods.
     *
     * @param location The device location.
     * @return The status.
     */
    public abstract ATAStatus ReadStatusImmediate(ATADeviceLocation location);
    protected ATAController __Controller;

    /**
     * Gets the ATA controller of the channel.
     *
     * @return The controller.
     */
    public ATAController Controller() {
        return __Controller;
    }
    /**
     * The devices set.
     */
    protected ATADevice[] __Devices;

    /**
     * Gets the devices on this channel.
     *
     * @return The devices set.
     */
    public ATADevice[] Devices() {
        return __Devices;
    }

    /**
     * Gets the master device on this channel.
     *
     * @return The master device.
     */
    public ATADevice MasterDevice() {
        // Index 0 holds the master and index 1 the slave; the setters below follow the same
        // layout.
        return __Devices[0];
    }

    /**
     * Gets the slave device on this channel.
     *
     * @return The slave device.
     */
    public ATADevice SlaveDevice() {
        return __Devices[1];
    }

    /**
     * Sets the master device on this channel.
     *
     * @param device The device to set as master.
     */
    public void SetMasterDevice(ATADevice device) {
        if (device == null) {
            throw new IllegalArgumentException("device");
        }
        __Devices[0] = device;
    }

    /**
     * Sets the slave device on this channel.
     *
     * @param device The device to set as slave.
     */
    public void SetSlaveDevice(ATADevice device) {
        if (device == null) {
            throw new IllegalArgumentException("device");
        }
        __Devices[1] = device;
    }

    /**
     * Resets the channel registers to prepare it to accept ATA command.
     *
     * @param location The location of the last device.
     */
    public abstract void Reset(ATADeviceLocation location);

    /**
     * Initializes the channel.
     * @param location The location of the initially used device.
     */
    public abstract void InitChannel(ATADeviceLocation location);

    /**
     * Reads the status of the desired device.
     *
     * @param location The desired device.
     * @return The status.
     */
    public abstract ATAStatus ReadStatus(ATADeviceLocation location);

    /**
     * Gets the status used for monitoring when some other command is being executed.
     *
     * @param location The target device location.
     *
     * @return the status for monitor
     */
    public abstract ATAStatus GetStatusForMonitor(ATADeviceLocation location);

    /**
     * Aborts the current operation that uses ATAChannel.
     */
    public void AbortCurrentOperation() {
        // The flag is volatile, so an abort set from another thread is seen by a WaitRDY loop
        // already running.
        __IsAborted = true;
    }

    /**
     * Cancels the ATAChannel from being aborted.
     */
    public void CancelAbortCurrentOperation() {
        __IsAborted = false;
    }

    /**
     * Gets the device selection code by device location.
     *
     * @param location The device location.
     * @return The code.
     */
    public static byte GetDeviceSelectionCode(ATADeviceLocation location) {
        // Any location other than dlMaster gets the slave code. A null location throws.
        if (location.equals(ATADeviceLocation.dlMaster)) {
            return MASTER_SELECTION_CODE;
        }
        return SLAVE_SELECTION_CODE;
    }

    /**
     * Gets the location of the device by it's selection code read from register
     * 6.
     *
     * @param regValue6 The value of register 6.
     * @return The device location.
     */
    public ATADeviceLocation GetLocationBySelectionCode(byte regValue6) {
        // Clearing bit 6 and the low nibble keeps bits 7, 5 and 4. Both sides are sign-extended
        // bytes, so the upper bits match too. Example: 0xF5 gives 0xB0 (slave), 0xE3 gives 0xA0
        // (master). Any other pattern counts as master.
        if (((regValue6) & ~0x4F) == (SLAVE_SELECTION_CODE)) {
            return ATADeviceLocation.dlSlave;
        }
        return ATADeviceLocation.dlMaster;
    }

    /**
     * Selects the slave device.
     */
    public void SelectSlave() {
        // Writes head number 0 with bit 6 clear.
        WriteB(IDERegister.ir6, SLAVE_SELECTION_CODE);
    }

    /**
     * Selects the master device.
     */
    public void SelectMaster() {
        WriteB(IDERegister.ir6, MASTER_SELECTION_CODE);
    }

    /**
     * Gets a value indicating whether the operation has been aborted.
     *
     * @return true if the operation is aborted; otherwise, false.
     */
    public boolean IsAborted() {
        return __IsAborted;
    }
    protected PortCommutation __Port;

    /**
     * Gets the port communication mechanism of this specific channel.
     *
     * @return The port type.
     */
    public PortCommutation Port() {
        return __Port;
    }

    /**
     * Gets the string containing the hash codes of both devices.
     *
     * @return The string containing the hash codes of both devices.
     */
    public String getHashCode() {
        // Both devices' hash codes, master first, separated by a single space.
        return __Devices[0].getHashCode() + " " + __Devices[1].getHashCode();
    }

    /**
     * Determines if channel is connected to a target device.
     *
     * @return <c>true</c> if this channel is connected to target; otherwise,
     * <c>false</c>.
     */
    public boolean IsTarget() {
        // IDE ports are never targets. On other ports, channel 0 is never a target and every
        // higher index is.
        if (__Port == PortCommutation.IDE) {
            return false;
        }
        return __Index > 0;
    }

    /**
     * Sets the bits to emulate in the error register's value.
     *
     * @param error The bits to set.
     */
    public void EmulateError(byte error) {
        // Only stores the mask. Each call replaces the previous bits rather than adding to them.
        __ErrorEmulationMask = error;
    }

    /**
     * Sets the bits to emulate in the Status register value.
     *
     * @param state The bits to set.
     */
    public void EmulateStatus(byte state) {
        __StatusEmulationMask = state;
    }

    /**
     * Sets the emulated status to the BSY status only.
     */
    public void EmulateBusy() {
        // 0x80 is the BSY bit. This replaces any status bits emulated before.
        __StatusEmulationMask = (byte) 0x80;
    }

    /**
     * The emulated status bits.
     */
    protected byte __StatusEmulationMask;

    /**
     * The emulated error bits.
     */
    protected byte __ErrorEmulationMask;

    /**
     * Gets the channel's index of the device within the controller.
     *
     * @return The index.
     */
    public byte Index() {
        return __Index;
    }
    /**
     * The index of the channel.
     */
    protected byte __Index;
    /**
     * The command lock.
     */
    private final Object __CommandLock = new Object();

    /**
     * Gets the command lock.
     *
     * @return The command lock.
     */
    public final Object CommandLock() {
        return __CommandLock;
    }

    /**
     * Processes the ATA command on the desired device.
     *
     * @param registers The register set to use.
     * @param pio_or_single_dma_data The data that was transfered or the data
     * that should be transfered via PIO or single word DMA mode.
     * @param direction The direction of the data. (output - writing data,
     * input - reading data)
     * @param timeout The timeout of the operation in milliseconds.
     * @param transferSize The number of bytes to transfer.
     *
     * @return The result of the operation.
     */
    public abstract ATAResultWithData ProcessATACommand(
            ATARegisters registers, byte[] pio_or_single_dma_data, DataDirection direction,
            int timeout, int transferSize);

    /**
     * Identifies the device and returns it's configuration data.
     *
     * @param location The location of the device.
     * @param timeout The timeout of the operation in milliseconds.
     *
     * @return The status with the data of Identify operation.
     */
    public abstract ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout);

    /**
     * Determines whether any device is attached to this channel.
     * @return true if there is at least one device attached to this channel;
     * otherwise, false.
     */
    public abstract boolean IsDeviceAttached();

    /**
     * Reads a sector directly.
     * @return The result of the operation with the read data.
     */
    public abstract ATAResultWithData ReadSectorDirect();

    /**
     * Writes a sector directly.
     * @param data The byte array to write.
     * @return The status code, indicating the result of the operation.
     */
    public abstract int WriteSectorDirect(byte[] data);

    /**
     * Gets the port unique index.
     * @return The unique index of the channel.
     */
    public final int UniqueIndex(){
        // Four slots per controller. Example: controller 2, channel 3 gives 2*4+3 = 11. Values are
        // unique only while the channel index is below 4.
        return __Controller.Index() * ATAController.MAX_CHANNEL_COUNT_PER_CONTROLLER + __Index;
    }
}
