/*
 * Drives one SATA port of an AHCI controller through `Native` calls and presents it as an
 * IDE-style channel. RunFis validates each request and picks the data buffer: the caller's direct
 * buffer, or a shared 2 MiB staging buffer when the caller gives a byte array or no buffer. Under
 * CommandLock() it packs the registers into a 20-byte host-to-device FIS, ExecuteFis issues it,
 * and WaitCommandCompletion polls PortState until the command ends. ProcessFisResult then maps
 * port flags to an ATAResult and copies shadow registers from the received FIS. WriteB/ReadB
 * emulate a task file on top of this path, and the reset, restart, ready-wait and identify code
 * all read the same PortState snapshot, which only changes when Update is called.
 */
package DalmeTix.AHCI;

import DalmeTix.AHCI.FIS.PIOSetupFis;
import DalmeTix.AHCI.FIS.ReceivedFis;
import DalmeTix.AHCI.FIS.RegisterDevice2HostFis;
import DalmeTix.AHCI.FIS.RegisterHost2DeviceFis;
import DalmeTix.ATACommands;
import DalmeTix.ATAConstants;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Pools.ByteArrayPool;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AHCIChannel extends HDDChannel {

    private static final byte READ_DIRECTION = 0x00;
    private static final byte WRITE_DIRECTION = 0x01;
    /**
     * Serves two roles: it is the C bit placed in FIS byte 1, and it is the fisDirection value
     * given to ExecuteFis. As a direction, COMMAND_FIS (1) means data is sent to the device and
     * CONTROL_FIS (0) means data, if any, is received.
     */
    private static final byte COMMAND_FIS = 0x01;
    private static final byte CONTROL_FIS = 0x00;
    /**
     * 0x14 is 20 bytes. This is the length of every FIS array CreateFis takes from the pool, and
     * bytes 16 to 19 of it are always zero.
     */
    private static final int REGISTER_FIS_SIZE = 0x14;
    private static final byte REGISTER_HOST_TO_DEVICE_FIS_TYPE = 0x27;
    /**
     * Timeout in milliseconds used by the no-argument RunFis(byte) overload.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Minimum number of milliseconds between resets of the sticky status kept by
     * GetStatusForMonitor.
     */
    private static final int GET_STATUS_MONITOR_INTERVAL = 300;
    /**
     * If IdentifyDevice runs within this many milliseconds after OnPowerChange(true), it first
     * pauses 1500 ms.
     */
    private static final int POWER_ON_TIME_LIMIT = 8000;

    /**
     * Collects register bytes from WriteB until the command register ir7 is written. After each
     * command it is replaced by a fresh instance, so values never carry over to the next command.
     */
    private ATARegisters __AtaAccumulator;
    private final PortState __PortState;     
    private final ByteArrayPool __ByteArrayPool;
    private final ByteBuffer __CommandFisBuffer;
    /**
     * Filled by ReceiveFisWithData, which rewinds it and copies all 256 bytes into a ReceivedFis.
     */
    private final ByteBuffer __ReceivedFisBuffer;
    /**
     * 2097152 bytes is 2 MiB, which is also the largest transferSize RunFis accepts and the length
     * given to the native call for unknown-size commands. It is shared by every command on the
     * port, so it is only touched inside CommandLock().
     */
    private final ByteBuffer __ATACommandBuffer;
    /**
     * __StopWatch times a whole ExecuteFis call, and __WaitWatch times only the polling inside
     * WaitCommandCompletion.
     */
    private final Stopwatch __StopWatch;
    private final Stopwatch __WaitWatch;
    /**
     * Wall-clock milliseconds of the last power-on. It is 0 until OnPowerChange(true) runs, so the
     * early-power-on pause is skipped at first.
     */
    private volatile long __LastPowerOnTime;
    private final byte __GPIOIndex;
    /**
     * Cleared by the first IdentifyDevice call, which is the only call that hard-resets the port
     * before identifying.
     */
    private volatile boolean __IsFirstIdentify;
    /**
     * Mirrors the last state passed to Native.SwitchPortInterrupts. IsFisExecuted uses it to
     * decide whether byte counts can be trusted.
     */
    private volatile boolean __InterruptsEnabled;
    
    
    /**
     * Shadow registers copied from the last D2H register FIS or PIO setup FIS; ReadB answers the
     * non-status registers from these.
     */
    private byte __DeviceRegister;    
    private byte __Lba0Register;
    private byte __Lba1Register;
    private byte __Lba2Register;
    private byte __Lba3Register;
    private byte __Lba4Register;
    private byte __Lba5Register;
    private byte __CountLowRegister;
    private byte __CountHighRegister;
    private byte __EndStatusRegister;
    /**
     * Counts the firings of a ChannelTickTask scheduled for this channel.
     */
    public volatile int _25sTimerCounter;
    
    
    public AHCIChannel(AHCIController controller, byte gpioIndex, byte realIndex)
    {
        super(controller, PortCommutation.SATA, realIndex);
        // realIndex must be 0 to 3 and gpioIndex must be below GPIOMediator.CHANNEL_COUNT;
        // otherwise construction fails with IllegalArgumentException.
        Preconditions.checkArgument(realIndex >= 0 && realIndex < 4);
        Preconditions.checkArgument(gpioIndex >= 0 && gpioIndex < GPIOMediator.CHANNEL_COUNT);
        
        
        // The port starts with a single placeholder device at the master location.
        __Devices = new ATADevice[]{new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0)};
        __GPIOIndex = gpioIndex;
        __LastMonitorStatusUpdateTime = 0;
        __ByteArrayPool = new ByteArrayPool();
        __AtaAccumulator = new ATARegisters();          
        __PortState = new PortState(this);
        __ReceivedFisBuffer = ByteBuffer.allocateDirect(256);
        __CommandFisBuffer = ByteBuffer.allocateDirect(REGISTER_FIS_SIZE);
        __ATACommandBuffer = ByteBuffer.allocateDirect(2097152);
        __StopWatch = Stopwatch.createStarted();
        __WaitWatch = Stopwatch.createStarted();
        __IsFirstIdentify = true;
        __LastPowerOnTime = 0;
        
        // __InterruptsEnabled starts as false, so this call really reaches the native layer
        // instead of returning early.
        SwitchPortInterrupts(true);        
    }
    
    
    
    
    /**
     * Makes no native call when the requested state already matches __InterruptsEnabled. Otherwise
     * it switches, records the new state and pauses 5 ms. It is synchronized on this object, as
     * are RestartCommandEngine, Reset and OnPowerChange.
     */
    public synchronized void SwitchPortInterrupts(boolean enable)
    {
        if(enable == __InterruptsEnabled) {
            return;
        }
        Native.SwitchPortInterrupts(__Index, enable);                
        __InterruptsEnabled = enable;
        Helper.ThreadSleep(5);
    }
    
    /**
     * Refreshes PortState and compares attachment before and after the refresh. When the device
     * has just gone from attached to detached, interrupts are switched back on, undoing the off
     * state left by a non-DMA command.
     */
    private void UpdateState()
    {
        boolean isAttachedBefore = this.IsDeviceAttached();
        __PortState.Update();
        boolean isAttachedNow = this.IsDeviceAttached();
        
        if(isAttachedBefore && !isAttachedNow) {
            SwitchPortInterrupts(true);
        }
    }
    
    private void LogState(String prefix)
    {
        AtolaLogger.Write(String.format("[%d] %s : %s", __Index, prefix, __PortState.toString()));
    }
   
    
    /**
     * The channel counts as invalid when the status byte is zero, the last command has not
     * completed, or the command engine is stopped. ExecuteFis and WaitRDY use this test to trigger
     * an engine start.
     */
    private boolean IsInvalidChannelState()
    { 
        return __PortState.StatusByte() == 0 || 
        !__PortState.IsCommandCompleted() || 
        !__PortState.CommandEngineStarted();
    }
    
    
    /**
     * Stops and starts the command engine with a 5 ms pause after each step, then refreshes
     * PortState so that callers see the state after the restart.
     */
    private synchronized void RestartCommandEngine()
    {
        Native.StopCommandEngine(__Index);
        Helper.ThreadSleep(5);
        Native.StartCommandEngine(__Index);
        Helper.ThreadSleep(5);
        __PortState.Update();
    }
    
     
    /**
     * Only two commands get a data phase here: SMART READ DATA (command plus feature match) and
     * SECURITY ERASE UNIT. Both get one standard sector; every other command gets 0 and therefore
     * runs with no data.
     */
    private int SetTransferSizeDependingOnCommand(ATARegisters command)
    {
        int transferSize= 0;
        byte commandCode = command.Get(IDERegister.ir7);
        byte featureCode = command.Get(IDERegister.ir1);
        
        if (commandCode == ATACommands.SMART_COMMAND && featureCode == (byte)ATACommands.FEATURE_SMART_READ_DATA) 
        {
            transferSize = ATAConstants.STANDARD_SECTOR_SIZE;
        }
        else if (commandCode == ATACommands.SECURITY_ERASE_UNIT)     
        {
            transferSize = ATAConstants.STANDARD_SECTOR_SIZE;
        }
        
        return transferSize;
    }
    
    
    /**
     * Runs the command built up through WriteB with a 20000 ms timeout. For example, a SMART
     * command with feature READ DATA gets one sector, and its direction comes from
     * ATACommands.DetermineDirection. Any other command runs with ddNone and size 0. A fresh
     * sector-sized array is passed so that a read has somewhere to land.
     */
    private ATAResultWithData ProcessATAAccumulator(byte command)
    {
        __AtaAccumulator.Set(IDERegister.ir7, command);
        int feature = Helper.ToUByte(__AtaAccumulator.Get(IDERegister.ir1));
        int transferSize = SetTransferSizeDependingOnCommand(__AtaAccumulator);
        DataDirection direction = transferSize > 0 ? ATACommands.DetermineDirection(command, feature) : DataDirection.ddNone;
        byte[] buffer = new byte[ATAConstants.STANDARD_SECTOR_SIZE];
        return this.ProcessATACommand(__AtaAccumulator, buffer, direction, 20000, transferSize);
    }  
    
    
    /**
     * 0x34 is the device-to-host register FIS type and 0x5F is the PIO setup FIS type. The
     * register FIS wins when both are present. The PIO setup FIS is consulted only when the
     * command had a data direction. If neither type matches, the result and the cached registers
     * are left unchanged.
     */
    private void SetDataFromReceivedFis(ATAResultWithData result,  ReceivedFis receivedFis, DataDirection direction)
    {
        PIOSetupFis pioSetupFis = receivedFis.PioSetupFis();
        RegisterDevice2HostFis registerFis = receivedFis.RegisterFis();
        if(registerFis.FisType() == 0x34) {
            
            long lba = Helper.ConvertByteParamsToLong(
            new byte[] { registerFis.Lba0(), registerFis.Lba1(), registerFis.Lba2(),
                         registerFis.Lba3(), registerFis.Lba4(), registerFis.Lba5() });
                    
    
            int sectorCount = Helper.ConvertByteParamsToInt(new byte[] { registerFis.CountLow(), registerFis.CountHigh() });
            
            __DeviceRegister = registerFis.Device();
            __Lba0Register = registerFis.Lba0();
            __Lba1Register = registerFis.Lba1();
            __Lba2Register = registerFis.Lba2();
            __Lba3Register = registerFis.Lba3();
            __Lba4Register = registerFis.Lba4();
            __Lba5Register = registerFis.Lba5();
            __CountLowRegister = registerFis.CountLow();
            __CountHighRegister = registerFis.CountHigh();
            result.SetShadowRegisters(0, lba, sectorCount, registerFis.Device());
            
        } else if(direction != DataDirection.ddNone &&  pioSetupFis.FisType() == 0x5F) {
            
            long lba = Helper.ConvertByteParamsToLong(
            new byte[] { pioSetupFis.Lba0(), pioSetupFis.Lba1(), pioSetupFis.Lba2(),
                         pioSetupFis.Lba3(), pioSetupFis.Lba4(), pioSetupFis.Lba5() });
            
           
            int sectorCount = Helper.ConvertByteParamsToInt(new byte[] { pioSetupFis.CountLow(), pioSetupFis.CountHigh() });        
            __DeviceRegister = pioSetupFis.Device();
            __Lba0Register = pioSetupFis.Lba0();
            __Lba1Register = pioSetupFis.Lba1();
            __Lba2Register = pioSetupFis.Lba2();
            __Lba3Register = pioSetupFis.Lba3();
            __Lba4Register = pioSetupFis.Lba4();
            __Lba5Register = pioSetupFis.Lba5();
            __CountLowRegister = pioSetupFis.CountLow();
            __CountHighRegister = pioSetupFis.CountHigh();         
            __EndStatusRegister = pioSetupFis.EndStatus();
            result.SetShadowRegisters(0, lba, sectorCount, pioSetupFis.Device());
        }
    }
    
    
    /**
     * The byte count for a command is sectors times the standard sector size, e.g. 8 sectors give
     * 8 × STANDARD_SECTOR_SIZE bytes. RunFis then rejects any total above 2 MiB.
     */
    private int DefaultTransferSize(int sectorCount)
    {
        return sectorCount * ATAConstants.STANDARD_SECTOR_SIZE;
    }
    
    
    /**
     * When highRegisters is null the command uses 28-bit addressing. Otherwise the LBA is 48-bit,
     * and the high feature and count bytes become bits 8 to 15.
     */
    private RegisterHost2DeviceFis CreateFis(ATARegisters lowRegisters, ATARegisters highRegisters)
    {
        byte command = lowRegisters.Get(IDERegister.ir7);
        int feature = Helper.ToUByte(lowRegisters.Get(IDERegister.ir1));
        int lbCount = Helper.ToUByte(lowRegisters.Get(IDERegister.ir2));
        long lba;
      
        if(highRegisters == null)
        {
           lba = GetLBA28FromRegisters(lowRegisters);
        } else {
           lba = GetLBA48FromRegisters(lowRegisters, highRegisters);
           // Get returns a signed byte, so the shift sign-extends and the mask keeps only bits 8
           // to 15. For example, a high byte of 0x80 gives 0xFFFF8000 & 0xFF00 = 0x8000, and a low
           // count of 0x10 plus a high count of 0x02 gives 0x0210.
           feature |= ((highRegisters.Get(IDERegister.ir1) << 8) & 0xFF00);
           lbCount |= ((highRegisters.Get(IDERegister.ir2) << 8) & 0xFF00);
        }
        
        byte device = lowRegisters.Get(IDERegister.ir6);
        byte control = lowRegisters.Get(IDERegister.irAlt);       
        return CreateFis(COMMAND_FIS, command, feature, lba, lbCount, device, control);
    }
    
    
    // fisDirection
    // ReceiveExpected = false,
    // SendExpected = true

    
    private ATAResultWithData ExecuteFis(RegisterHost2DeviceFis fis, byte fisDirection, ByteBuffer buffer, long offset, int transferSize, int timeout, boolean unknownTransferSize)
    {
        Preconditions.checkArgument(fisDirection == CONTROL_FIS || fisDirection == COMMAND_FIS);
        ATAResultWithData result;
        
        // The LED is switched on asynchronously. Its Future is handed to the switch-off call in
        // the finally block, which runs on every exit.
        Future ledOnFuture = GPIOMediator.Instance().SetOperationLedAsync(true, __GPIOIndex, null);

        try {
            // Port interrupts are on only for DMA commands and off for all others. A DMA command
            // with unknown size is refused before anything reaches the hardware, and the catch
            // turns that refusal into ataERR.
            boolean switchInterrupts = ATACommands.IsDma(fis.Command());
            
            if(switchInterrupts && unknownTransferSize) {
                throw new UnsupportedOperationException("Cannot process dma command with unknown transfer size");
            }
            
            SwitchPortInterrupts(switchInterrupts);
            
            
            __StopWatch.reset();
            __StopWatch.start();
            
            
            // An unknown transfer size is passed to the native call as the full 2 MiB staging
            // length. A negative return is only logged, and the wait below still runs.
            int fisRes = Native.ExecuteFis(__Index, fis.Array(), fisDirection, buffer, offset, unknownTransferSize ? 2097152 : transferSize);
            if(fisRes < 0) {
                AtolaLogger.WriteError("fisRes < 0: " + fisRes);
            }

                
            ATAResult waitResult = WaitCommandCompletion(timeout, transferSize);  
            // The command engine is restarted only when the wait failed and the port shows an
            // error while not busy.
            if (waitResult != ATAResult.ataOk && !__PortState.IsBusyStatus() && __PortState.IsErrorStatus()) {
                RestartCommandEngine();
            } 
            __StopWatch.stop();
            
            long commandTime = __StopWatch.elapsed(TimeUnit.NANOSECONDS);
            // Read right after the wait. This count feeds the short-transfer check below and
            // becomes SectorInfo() of the result.
            int transferredBytes = Native.LastTransferredByteCount(__Index);
            // Returns the array that CreateFis took from __ByteArrayPool.
            __ByteArrayPool.Free(fis.Array());
            
            
            if(waitResult == ATAResult.ataOk && (transferSize > 0 || unknownTransferSize))
            {
                // A known-size transfer that moved fewer bytes becomes ataERR, e.g. 4096 bytes
                // expected but 2048 transferred. For unknown sizes any count is accepted.
                if(!unknownTransferSize && transferredBytes < transferSize ) {
                    waitResult = ATAResult.ataERR;
                } else {
                    // Received data is copied into the buffer only for CONTROL_FIS, the receive
                    // direction. For unknown sizes the copy uses the transferred count instead of
                    // transferSize.
                    if (fisDirection == CONTROL_FIS) {
                        Native.ReceivedData(__Index, buffer, offset, unknownTransferSize ? transferredBytes : transferSize);
                    }
                }
            }
            
            
            result = new ATAResultWithData(waitResult, commandTime, transferredBytes);
            
        } catch(Exception e) {
            AtolaLogger.Write(e);
            // Any exception, including the DMA refusal above, yields ataERR with zero time.
            result = new ATAResultWithData(ATAResult.ataERR, 0);
        } finally {
            // Runs after every command, even a failed or thrown one, so the engine is running
            // again before the next command.
            if(IsInvalidChannelState()) {
                Native.StartCommandEngine(__Index);
            }

            GPIOMediator.Instance().SetOperationLedAsync(false, __GPIOIndex, ledOnFuture);            
        }
         
        return result;  
    }

    
    
    
    /**
     * With cBit 1 the command goes in byte 2 and bit 7 of byte 1 is set. With cBit 0 byte 2 stays
     * zero and the command goes in byte 15 instead. Feature, LBA and count are split little-end
     * first across bytes 3 to 6, 8 to 11 and 12 to 13.
     */
    private RegisterHost2DeviceFis CreateFis(byte cBit, byte command, int feature, long lba, int lbCount, byte device, byte control)
    {
        boolean isLba28 = ATACommands.IsLba28(command);
        
        byte[] fis = __ByteArrayPool.Allocate(REGISTER_FIS_SIZE);
        fis[0] = REGISTER_HOST_TO_DEVICE_FIS_TYPE;         
        fis[1] = (byte)(cBit << 7);
        fis[2] = cBit > 0 ? command : (byte)0;
        fis[3] = (byte)(feature & 0xFF);
        fis[4] = (byte)(lba & 0xFF);
        fis[5] = (byte)((lba >> 8) & 0xFF);
        fis[6] = (byte)((lba >> 16) & 0xFF);
        fis[7] = device;

        // 28-bit commands also carry LBA bits 24 to 27 in the device byte. For example, lba
        // 0x0ABCDEF0 with device 0xE0 gives 0xE0 | 0x0A = 0xEA. Byte 8 still receives the same
        // bits either way.
        if(isLba28) {
            fis[7] = (byte)(fis[7] | (byte)((lba >> 24) & 0xFF));
        }
        
        fis[8] = (byte)((lba >> 24) & 0xFF);
        fis[9] = (byte)((lba >> 32) & 0xFF);
        fis[10] = (byte)((lba >> 40) & 0xFF);
        fis[11] = (byte)((feature >> 8) & 0xFF);
        fis[12] = (byte)(lbCount & 0xFF);
        fis[13] = (byte)((lbCount >> 8) & 0xFF);
        fis[14] = control;        
        fis[15] = cBit == 0 ? command : (byte)0;
        
        // The array comes from __ByteArrayPool rather than from new, so the trailing bytes are
        // cleared explicitly.
        for(int i = 16; i < REGISTER_FIS_SIZE; i++)
        {
            fis[i] = 0;
        }
        
        return new RegisterHost2DeviceFis(fis);
    }    
    
    
    /**
     * Every public RunFis* wrapper builds its FIS here, with feature 0, device 0xE0 and control 0.
     */
    private RegisterHost2DeviceFis CreateCommandFis(byte command, int feature, long lba, int lbCount)
    {
        return CreateFis(COMMAND_FIS, command, feature, lba, lbCount, (byte)0xE0, (byte)0);
    }
 
    
    
    /**
     * Shorthand for the main RunFis with a known transfer size.
     */
    private ATAResultWithData RunFis(RegisterHost2DeviceFis fis, DataDirection direction, byte[] parByteData, ByteBuffer parByteBuffer, long offset, int transferSize, int timeout)
    {
        return RunFis(fis, direction, parByteData, parByteBuffer, offset, transferSize, timeout, false);
    }
    
    
    private ATAResultWithData RunFis(RegisterHost2DeviceFis fis, DataDirection direction, byte[] parByteData, ByteBuffer parByteBuffer, long offset, int transferSize, int timeout, boolean unknownTransferSize)
    {
        Preconditions.checkNotNull(fis);
        Preconditions.checkArgument(timeout > 0);
        Preconditions.checkArgument(offset >= 0);
        
        // The limit is the 2 MiB staging buffer. A size of 0 is allowed only with ddNone, unless
        // unknownTransferSize lets a data direction pass with size 0.
        Preconditions.checkArgument(transferSize >= 0 && transferSize <= 2097152);
        
        if(transferSize <= 0 && !unknownTransferSize)
        {
            Preconditions.checkArgument(direction == DataDirection.ddNone);
        } else {
            Preconditions.checkArgument(direction != DataDirection.ddNone);
            if(direction == DataDirection.ddOut) {
                Preconditions.checkArgument(parByteData != null || parByteBuffer != null);
            }
            
            // The caller may give a byte array or a direct ByteBuffer, never both. The one given
            // must hold at least transferSize bytes.
            if(parByteData != null && parByteBuffer != null) {
                throw new IllegalArgumentException("data != null && dataBuffer != null");
            }
            
            if(parByteData != null) {
                Preconditions.checkArgument(parByteData.length >= transferSize);
            } else if(parByteBuffer != null) {
                Preconditions.checkArgument(parByteBuffer.isDirect());
                Preconditions.checkArgument(parByteBuffer.capacity() >= transferSize);
            }
        }
        
        // The write-protection check comes before the abort check and before taking the lock. A
        // blocked command returns ataERR without touching the port.
        if(IsWriteProtectionBlock(fis, direction)) {
            return new ATAResultWithData(ATAResult.ataERR, 0);
        }
        
        ByteBuffer buffer = parByteBuffer;
    
        // A pending abort is consumed here and reported as ataUserAborted without issuing the
        // command.
        if(__IsAborted)
        {
            CancelAbortCurrentOperation();
            return new ATAResultWithData(ATAResult.ataUserAborted, 0);
        }
        
        // Everything that uses the shared staging buffer and the port happens under this lock, so
        // commands from different threads cannot interleave.
        synchronized(CommandLock()) {
            
            byte fisDirection = CONTROL_FIS;
            
            // Writes use COMMAND_FIS. A byte array is copied into the staging buffer from position
            // 0, while a caller ByteBuffer is used as is. Reads without a caller ByteBuffer land
            // in the staging buffer, and ddNone leaves buffer as the caller's, normally null.
            if(direction == DataDirection.ddOut) {
                fisDirection = COMMAND_FIS;
                if(parByteData != null) {
                    __ATACommandBuffer.rewind();
                    __ATACommandBuffer.put(parByteData);
                    buffer = __ATACommandBuffer;
                } else {
                    buffer = parByteBuffer;
                }
            } else if(direction == DataDirection.ddIn) {
                if(parByteBuffer == null) {
                    buffer = __ATACommandBuffer;
                }
            }
            
            ATAResultWithData result = ExecuteFis(fis, fisDirection, buffer, offset, transferSize, timeout, unknownTransferSize);          
            // For unknown sizes, the byte count that ExecuteFis stored in SectorInfo() becomes the
            // size to copy out.
            return ProcessFisResult(result, direction, parByteData, parByteBuffer, unknownTransferSize ? (int)result.SectorInfo() : transferSize, fis.Command());
        }
    }
    
    
    /**
     * On success with no port error, a staged read copies transferSize bytes from the start of the
     * staging buffer into resData. It also copies into the caller's array up to the shorter
     * length, e.g. 1024 bytes received into a 512-byte array copies 512. On failure the result is
     * refined from port flags in order: DRQ, then task-file error, then overflow. A detached
     * device returns the original result at once, and no received FIS is read.
     */
    private ATAResultWithData ProcessFisResult(ATAResultWithData result, DataDirection direction, byte[] parByteData, ByteBuffer parByteBuffer, int transferSize, byte command)
    {        
        ATAResult waitResult = result.Result();
        byte[] resData = null;
        
            if(waitResult == ATAResult.ataOk && !__PortState.IsErrorStatus()) {
    
                if(direction == DataDirection.ddIn && parByteBuffer == null) {
                    __ATACommandBuffer.rewind();
                    resData = Helper.GetBytesFromByteBuffer(__ATACommandBuffer, transferSize);
                    
                    if(parByteData != null) {
                        System.arraycopy(resData, 0, parByteData, 0, Math.min(resData.length, parByteData.length));
                    }
                }
            } else {
                if(!this.IsDeviceAttached()) {
                    return result;
                }
                
                if(__PortState.IsDREQStatus()) {
                   waitResult = ATAResult.ataDRQTimeout;
                } else if(__PortState.CheckInterruptStatus(PortState.IS_TASK_FILE_ERROR)) {
                    waitResult = ATAResult.ataERR;
                } else if(__PortState.CheckInterruptStatus(PortState.IS_OVERFLOW_ERROR)) {
                    waitResult = ATAResult.ataERR;
                }
            }
            
            
            result = new ATAResultWithData(waitResult, result.Time(), result.SectorInfo(), resData);
            
            // Read/write commands skip the received FIS. All other commands refresh the result's
            // shadow registers and the cached ReadB values from it.
            if(!ATACommands.IsReadWrite(command)) {
                ReceivedFis receivedFis = this.ReceiveFisWithData();
                this.SetDataFromReceivedFis(result, receivedFis, direction);
            }
           
            return result;    
    }    
    
    
    /**
     * Feeds the FIS command, feature, LBA and count to the overload that takes plain values.
     */
    private boolean IsAnyReadCommand(RegisterHost2DeviceFis fis, DataDirection direction)
    {
        Preconditions.checkNotNull(fis);        
        return IsAnyReadCommand(fis.Command(), fis.Feature(), direction, fis.LBA(), fis.SectorCount());
    }
    
    
    private void ReceiveFis()
    {
         Native.ReceiveFisWithData(__Index, null);
    }
    
    
    private ReceivedFis ReceiveFisWithData()
    {
        // The rewind makes the native call fill the buffer from position 0 before all 256 bytes
        // are copied out.
        __ReceivedFisBuffer.rewind();
        Native.ReceiveFisWithData(__Index, __ReceivedFisBuffer);
        byte[] byteData = Helper.GetBytesFromByteBuffer(__ReceivedFisBuffer, 256);
        return new ReceivedFis(byteData);
    }
    
    
    /**
     * With a data phase and interrupts on (the DMA case), the command is done when the port is
     * ready and exactly the expected bytes moved, or when it shows an error while not busy. For
     * example, ready with 2048 of 4096 bytes moved keeps waiting. Otherwise readiness alone
     * decides.
     */
    private boolean IsFisExecuted(int expectedTransferSize)
    {       
        if(expectedTransferSize > 0 && __InterruptsEnabled)
        {                    
            int transferredBytes = Native.LastTransferredByteCount(__Index); 
            return (__PortState.IsReadyStatus() && transferredBytes == expectedTransferSize) ||
            (__PortState.IsErrorStatus() && !__PortState.IsBusyStatus());
        } else {
            return __PortState.IsReadyStatus();
        }
    }
    
    
    /**
     * Polls PortState until IsFisExecuted holds or timeout milliseconds pass, pausing between
     * polls with Helper.ThreadSleep(0, 100000). It returns early for an abort, a detached device
     * or a data overflow.
     */
    private ATAResult WaitCommandCompletion(int timeout, int transferSize)
    {
        try {
                __WaitWatch.reset();
                __WaitWatch.start();
                __PortState.Update();               
                
                while(!IsFisExecuted(transferSize) && __WaitWatch.elapsed(TimeUnit.MILLISECONDS) < timeout) {
                    __PortState.Update();
                    
                    if(IsFisExecuted(transferSize)) {
                        break;
                    }
                    
                    if(this.IsAborted()) {
                        CancelAbortCurrentOperation();
                        return ATAResult.ataUserAborted;
                    }

                    if(!this.IsDeviceAttached()) {
                        return ATAResult.ataERR;
                    }
                    else if(__PortState.IsDataOverflow()) {
                        return ATAResult.ataDRQTimeout;
                    } 
                  
                    Helper.ThreadSleep(0, 100000);
                }
        } finally {
            __WaitWatch.stop();                                    
        }
        
        // The timeout test comes before the error and DRQ tests. A loop that ran out of time
        // reports ataRDYTimeout whatever status the port shows.
        if(__WaitWatch.elapsed(TimeUnit.MILLISECONDS) >= timeout) {
            return ATAResult.ataRDYTimeout;
        }
        
        if(__PortState.IsErrorStatus()) {
            return ATAResult.ataERR;
        }
        
        if(__PortState.IsDREQStatus()) {
            return ATAResult.ataDRQTimeout;
        }
        
        return ATAResult.ataOk;
    }
    
    
    private void SoftReset()
    {
        // Pauses 200 ms after the native soft reset before returning.
        Native.SoftReset(__Index);
        Helper.ThreadSleep(200);
    }
    
    
    /**
     * Issues a no-data command with LBA and count 0 and the default 10 s timeout.
     */
    public ATAResultWithData RunFis(byte command)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, 0, 0);
        return RunFis(fis, DataDirection.ddNone, null, null, 0, 0, TIMEOUT);
    }
    
    
    
    /**
     * The LBA and sector count go into the FIS, but the transfer size is 0, so there is no data
     * phase.
     */
    public ATAResultWithData RunFis(byte command, long lba, int sectorCount, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        return RunFis(fis, DataDirection.ddNone, null, null, 0, 0, timeout);
    }
    
    
    /**
     * Reads into the staging buffer. The data comes back only as the byte array that
     * ProcessFisResult builds into the result.
     */
    public ATAResultWithData RunFisReadArray(byte command, long lba, int sectorCount, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);  
        return RunFis(fis, DataDirection.ddIn, null, null, 0, transferSize, timeout);
    }
    
    
    public ATAResultWithData RunFisRead(byte command, ByteBuffer byteBuffer, long lba, int sectorCount, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);  
        
        return RunFis(fis, DataDirection.ddIn, null, byteBuffer, 0, transferSize, timeout);
    }
    
    
    
    /**
     * The offset and transferSize are independent of sectorCount; only the FIS uses sectorCount.
     */
    public ATAResultWithData RunFisRead(byte command, ByteBuffer byteBuffer, long lba, int sectorCount, long offset, int transferSize, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        
        
        return RunFis(fis, DataDirection.ddIn, null, byteBuffer, offset, transferSize, timeout);
    }
    
    
    /**
     * RunFis requires byteData to hold at least sectorCount × STANDARD_SECTOR_SIZE bytes, which it
     * copies into the staging buffer.
     */
    public ATAResultWithData RunFisWrite(byte command, byte[] byteData, long lba, int sectorCount, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);               
        return RunFis(fis, DataDirection.ddOut, byteData, null, 0, transferSize, timeout);          
    }
    
    
    
    public ATAResultWithData RunFisWrite(byte command, ByteBuffer byteBuffer, long lba, int sectorCount, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);
        
        return RunFis(fis, DataDirection.ddOut, null, byteBuffer, 0, transferSize, timeout);
    }

    
    public ATAResultWithData RunFisWrite(byte command, ByteBuffer byteBuffer, long lba, int sectorCount, long offset, int transferSize, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        return RunFis(fis, DataDirection.ddOut, null, byteBuffer, offset, transferSize, timeout);
    }
    
    
    /**
     * Always waits on the master location, the only device this port holds.
     */
    public ATAResult WaitReady(int timeout) {
        Preconditions.checkArgument(timeout >= 0);             
        return this.WaitRDY(ATADeviceLocation.dlMaster, timeout);
    }

    
    /**
     * The timer task increments __Counter every WAIT_READY_COUNTER_INTERVAL, and millis is
     * compared with that tick count, not with elapsed time. Synchronizing on __Timer keeps two
     * waits from sharing the counter. Each recovery step runs at most once per call: start a
     * stopped engine, hard-reset on a zero status when millis > 3000, or restart the engine on a
     * SATA error when millis > 5000. For example, with millis = 2000 neither the reset nor the
     * restart can happen.
     */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) {
        synchronized (__Timer)
        {
            ATAStatus status = this.ReadStatusImmediate(location);
            __Counter = 0;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    __Counter++;
                }
            };

            __Timer.schedule(timerTask, 0, WAIT_READY_COUNTER_INTERVAL);

            boolean resetIssued = false;
            boolean restartMade = false;
            
            try {
                
                int RESET_TIMEOUT = 3000;
                
                while (status.Busy || !status.Ready || !status.Drsc || !status.IsValid() || IsInvalidChannelState())
                {
                    status = this.ReadStatusImmediate(location);                    
                    if(!__PortState.CommandEngineStarted())
                    {
                        Native.StartCommandEngine(__Index);                         
                        Helper.ThreadSleep(1);
                    } 
                    else if(__PortState.IsZeroStatus() && millis > RESET_TIMEOUT && !resetIssued)
                    {
                         this.HardReset();
                         resetIssued = true;                         
                    } 
                    else if(millis > 5000 && __PortState.SataError() > 0 && !restartMade)
                    {
                         this.RestartCommandEngine();
                         restartMade = true;                         
                    }                     
                    
                    if (__Counter > millis) { 
                        break; 
                    }
                    
                    if (this.IsAborted())
                    {
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                }
                
                if (__Counter > millis) {
                    return ATAResult.ataRDYTimeout;
                }
                
            } finally {
                // The task is cancelled and the timer purged on every exit path, including the
                // abort return.
                timerTask.cancel();
                __Timer.purge(); 
            }               
        }

        return ATAResult.ataOk;
    }

    
    
    /**
     * Status and alternate status come live from PortState after a refresh, and ir1 returns the
     * error byte. Registers ir2 to ir6 come from the cached FIS values, so only LBA bytes 0 to 2
     * are visible. Any other register throws.
     */
    @Override
    public byte ReadB(IDERegister reg) {
        UpdateState();
        
        if(reg == IDERegister.ir7 || reg == IDERegister.irAlt) {
            return __PortState.StatusByte();
        } else if(reg == IDERegister.ir1) {
            return __PortState.ErrorByte();
        } 
  
        if(reg == IDERegister.ir2)
        {
            return __CountLowRegister;
        }    
        else if(reg == IDERegister.ir3)
        {
            return __Lba0Register;
        }    
        else if(reg == IDERegister.ir4)
        {
            return __Lba1Register;
        }    
        else if(reg == IDERegister.ir5)
        {
            return __Lba2Register;
        }    
        else if(reg == IDERegister.ir6)
        {
            return __DeviceRegister;
        }    
        else {
            throw new UnsupportedOperationException();
        }
    }

    
    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation location) {
        throw new UnsupportedOperationException(); 
    }

    
    /**
     * Goes through the 48-bit path with no high registers, which selects 28-bit LBA in CreateFis.
     */
    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int timeout, int transferSize) {
        return ProcessATACommand48(regs, null, data, direction, timeout, transferSize);
    }

    
    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] data, DataDirection direction, int timeout, int transferSize) {
        Preconditions.checkNotNull(regsLo);
        Preconditions.checkNotNull(direction);
        Preconditions.checkArgument(timeout >= 0);
        Preconditions.checkArgument(transferSize >= 0);
        
        // A write needs a data array and a positive size. Any array given must hold at least
        // transferSize bytes, and it is always passed with offset 0.
        if(direction == DataDirection.ddOut) {
            Preconditions.checkArgument(data != null);
            Preconditions.checkArgument(transferSize > 0);
        }
        
        if(data != null) {
            Preconditions.checkArgument(data.length >= transferSize);
        }
        
        RegisterHost2DeviceFis fis = CreateFis(regsLo, regsHi);
        return RunFis(fis, direction, data, null, 0, transferSize, timeout);
    }
   

    
    /**
     * For ddOut the transfer size is the array length. Otherwise it is 0, with the unknown-size
     * flag letting RunFis accept a read direction. DMA commands are refused later in ExecuteFis.
     */
    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int timeout) {
        Preconditions.checkNotNull(regs);
        Preconditions.checkNotNull(direction);
        Preconditions.checkArgument(timeout >= 0);
        
        if(data != null) {
            Preconditions.checkArgument(data.length >= 0);
        }
    
        RegisterHost2DeviceFis fis = CreateFis(regs, null);
        return RunFis(fis, direction, data, null, 0, direction == DataDirection.ddOut ? data.length : 0, timeout, true);
    }

    
    
    /**
     * Writing ir7 runs the accumulated command and then starts a fresh register set. The command
     * result is discarded; callers read status afterwards through ReadB.
     */
    @Override
    public void WriteB(IDERegister reg, byte value) {
        if(reg == IDERegister.ir7) {
            ProcessATAAccumulator(value);
            __AtaAccumulator = new ATARegisters();
        } else {
            __AtaAccumulator.Set(reg, value);
        }
    }

    
    
    @Override
    public void WriteW(IDERegister reg, short value) {
        throw new UnsupportedOperationException(); 
    }

    
    @Override
    public int WriteSectorDirect(byte[] data) {
        throw new UnsupportedOperationException();
    }

    
    @Override
    public void Reset() {
        Reset(ATADeviceLocation.dlMaster);
    }

   
    /**
     * The order is: stop the engine and pause 100 ms, hard-reset and pause 50 ms, start the
     * engine, re-enable interrupts, then refresh the state.
     */
    @Override
    public void HardReset() {
        Native.StopCommandEngine(__Index);
        Helper.ThreadSleep(100);
        Native.HardReset(__Index);
        Helper.ThreadSleep(50);
        Native.StartCommandEngine(__Index);
        SwitchPortInterrupts(true);
        
        UpdateState();
    }
    
    
    /**
     * The location is ignored; any reset is a full hard reset of the port.
     */
    @Override
    public synchronized void Reset(ATADeviceLocation location) {
        this.HardReset();
    }

    /**
     * The real status and error replace the last values, while __LastStatus and __LastError OR in
     * every bit seen. For example, one busy read followed by a ready read leaves both bits set
     * until GetStatusForMonitor resets them.
     */
    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        UpdateState();
        
        __LastRealStatus = __PortState.StatusByte();  
        __LastRealError = __PortState.ErrorByte();
        
        __LastStatus |= __LastRealStatus;
        __LastError |= __LastRealError;   
               
        return ATAStatus.Create(__LastRealStatus, __LastRealError);
    }

    
    /**
     * Every port except index 0 is a target. IsWriteProtectionBlock only checks index 0.
     */
    @Override
    public boolean IsTarget() {
        return __Index > 0; 
    }

    
    public AHCIDisk AHCIDisk() {
        ATADevice device = __Devices[0];
        if(!(device instanceof AHCIDisk)) {
            throw new UnsupportedOperationException("!(device instanceof AHCIDisk)");
        }
        return (AHCIDisk)device;
    }

    /**
     * Attached means both low bits of the SATA status are set, e.g. 0x113 passes and 0x1 does not.
     */
    @Override
    public boolean IsDeviceAttached() {
        return (__PortState.SataStatus() & 3) == 3;
    }

    @Override
    public synchronized void InitChannel(ATADeviceLocation location) {
              
    }

    
    
    /**
     * The first call hard-resets, waits 1 s and identifies. A later call starts from
     * idsNotDetected, so it always goes through the recovery check: a hard reset if a SATA error
     * is latched, otherwise an engine restart if the channel is invalid or in error, then one
     * identify. A failed first attempt gets this recovery and a second try in the same call.
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        
        if(System.currentTimeMillis() - __LastPowerOnTime < POWER_ON_TIME_LIMIT) {
            Helper.ThreadSleep(1500);
        }             
        
        ATAIdentifyStatusWithData result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[]{});
        
        
        if(__IsFirstIdentify) {
            __IsFirstIdentify = false;
            HardReset();
            Helper.ThreadSleep(1000);
            result = super.IdentifyDevice(location, timeout);
        } 
        
        if(result.Status() != ATAIdentifyStatus.idsDiskDetected) {
            
            __PortState.Update();
            
            if(__PortState.SataError() > 0)
            {
                HardReset();
                Helper.ThreadSleep(600);
            } 
            else if(IsInvalidChannelState() || __PortState.IsErrorStatus())
            {
                RestartCommandEngine();
                Helper.ThreadSleep(100);
            }       
            result = super.IdentifyDevice(location, timeout);            
        }    
        return result;
    }
    
    
    
    /**
     * Stops the engine with a 100 ms pause and does not restart it. The next ExecuteFis or WaitRDY
     * call starts it again when it finds the engine stopped.
     */
    public void StopCommandEngine()
    {
        Native.StopCommandEngine(__Index);
        Helper.ThreadSleep(100);
    }
    
    
    /**
     * Power-on records the time that IdentifyDevice compares against and hard-resets the port.
     * Power-off only switches the LED off.
     */
    public synchronized void OnPowerChange(boolean enabled)
    {
        if(enabled) {
            __LastPowerOnTime = System.currentTimeMillis();            
            HardReset();
        } else {            
            GPIOMediator.Instance().SetOperationLedAsync(false, __GPIOIndex, null);
        }
    }
    
    
    /**
     * Returns the live PortState shared with this channel, whose fields change whenever the
     * channel calls Update.
     */
    public PortState State()
    {
        return __PortState;
    }

    
    /**
     * Each call reads the port and ORs new bits into the sticky status. At most every 300 ms the
     * sticky values are replaced by the current real ones. For example, calls at 0 ms and 100 ms
     * report bits from both reads, and a call at 400 ms reports only the latest. Since the stored
     * update time starts at 0, the first call always resets.
     */
    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
        if (location == null) throw new IllegalArgumentException("location");
        long currentTime = System.currentTimeMillis();
        ReadStatusImmediate(location);

        if (currentTime - __LastMonitorStatusUpdateTime > GET_STATUS_MONITOR_INTERVAL)
        {
            __LastMonitorStatusUpdateTime = currentTime;
            __LastStatus = __LastRealStatus;
            __LastError = __LastRealError;
        }

        return ATAStatus.Create(__LastStatus, __LastError);
    }
    
    
    public int GPIOIndex()
    {
        return __GPIOIndex;
    }
    
    
    @Override
    public void AbortCurrentOperation()
    {
        super.AbortCurrentOperation();
    }
    
    
    /**
     * Only port index 0 with a write-protected source is checked, using the FIS command, feature,
     * LBA and count. A true result makes RunFis fail the command with ataERR.
     */
    public boolean IsWriteProtectionBlock(RegisterHost2DeviceFis fis, DataDirection direction)
    {
        if(!this.IsTarget() && GPIOMediator.Instance().IsWriteProtectedSource()) {
            Preconditions.checkNotNull(fis);
            Preconditions.checkNotNull(direction);
            return IsWriteProtectionBlock(fis.Command(), fis.Feature(), direction, fis.LBA(), fis.SectorCount());
        }
        return false;
    }
}
