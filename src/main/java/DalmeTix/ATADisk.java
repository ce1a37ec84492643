/*
 * Reads and writes ATA sector blocks through three worker threads, and routes what it reads
 * according to the disk's mode set. ReadInCacheThread runs one planned read-ahead command at a
 * time. ATADiskWritingThread runs write commands that WriteSectors hands over in source-to-target
 * imaging. CommonThread runs single commands while the caller polls for abort and power loss. In
 * source-to-target imaging, a source disk pushes each read buffer into the __SectorsToWrite map of
 * every target disk selected by the target mask, and each target's WriteSectors later drains that
 * map. The usual order is SetControllers, then InitializeImagingParameters, then
 * PlanReadingInCache (optionally followed by PerformReadingInCache), then ReadSectors, which
 * collects the cached block. Helpers for READ LONG, SMART SCT log access and IDENTIFY string
 * fields complete the class.
 */
package DalmeTix;

import DalmeTix.Commands.ATADiskCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ReadingState;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CommonThread;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.IMethodInvoker;
import Common.SCSIResultWithData;

import Communication.BinaryDataFormatter;
import Communication.IBlockReceivedListener;

import Hashing.HashType;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses must supply the native max address reads; everything else here works on the channel,
 * location and identify data held by ATADevice.
 */
public abstract class ATADisk extends ATADevice {
    public static final boolean ENABLE_BLOCK_LOGGING = false;

    protected static final int DEVICE_REGISTRATION_DELAY = 1500;
    /**
     * Takes a numeric OS device id and a suffix such as ":0:0:0"; writing 1 to a SCSI device's
     * sysfs delete file asks Linux to detach that device.
     */
    protected static final String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";
    /**
     * Takes a host number; writing "0 0 0" to a SCSI host's sysfs scan file asks Linux to rescan
     * channel 0, target 0, LUN 0 on that host.
     */
    protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected static final String BASH_COMMAND = "/bin/bash";
    protected static final String BASH_COMMAND_OPTION = "-c";
    protected static final String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
    /**
     * Master devices use this suffix and slave devices use the next one; GetDirectorySuffix picks
     * between them and rejects any other location.
     */
    protected static final String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
    protected static final String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
    public static final String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
    protected static final String SCSI_DEVICE_SUBDIRECTORY = "/device";
    protected static final String SCSI_DEVICE_BLOCK_SUBDIRECTORY = SCSI_DEVICE_SUBDIRECTORY + "/block";
    /**
     * Device link prefix used on CentOS, where block entries appear as "block:sdX" rather than
     * "sdX".
     */
    protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:" + SCSI_DEVICE_FILE_SHORT_PREFIX;
    protected static final char NO_DEVICE_LETTER = '-';
    public static final int READ_WRITE_SLEEP_TIME_FOR_GPIO = 100000;

    /**
     * Static, so Close on every disk instance is serialised by this one lock, not only per device.
     */
    private static final Object __OpenCloseDeviceLockObject = new Object();
    /**
     * One block key can map to several buffers; the read thread appends to this map and TakeOut
     * removes only the first buffer stored for a key.
     */
    private final ListMultimap<BlockOfSectors, CopyBuffer> __ReadingCache;
    private final ArrayList<SCSIResultWithData> __WritingCache;
    /**
     * Filled on a target disk by the source disk's AddSectorsToWriteForTargets and drained by this
     * disk's WriteSectors or RemoveBlockFromSectorsToWrite.
     */
    protected final ConcurrentHashMap<BlockOfSectors, CopyBuffer> __SectorsToWrite;
    /**
     * Static and shared by every disk: each read result routed in Standard or host mode overwrites
     * it, whichever disk produced it.
     */
    protected static CopyBuffer __ReadBufferToBeSent;
    /**
     * One command object is reused through Set; the read thread calls MakeOld after each attempt
     * so the same plan is never run twice.
     */
    private ReadSectorsCommand __PlannedCacheReadCommand;
    private ReadInCacheThread __ReadInCacheThread;
    private ATADiskWritingThread __WritingThread;
    private final Object __ReadInCacheMonitor;
    private final Object __WritingMonitor;
    protected String __DeviceBlockFolder;
    protected String __UnreadableSectorsPattern;
    protected EnumSet<ATADiskMode> __Modes;
    /**
     * The buffer last handed to the writing thread that has not yet been confirmed;
     * AddWrittenSectorToCache clears it once a result with the same LBA and byte count arrives.
     */
    private CopyBuffer __LastNotWrittenData;
    private long __LastNotWrittenLBA;
    private WriteSectorsCommand __WritingCommand;
    private int __DeviceHandle;
    /**
     * True only while ReadSectors runs a command on the common thread; IsDiskReading reports it
     * together with the read thread's state.
     */
    private boolean __IsReadingUsingCommonThread;
    protected boolean __IsWritingUsingOtherThreads;
    protected boolean __IsInByteBufferUsageMode;
    private IBlockReceivedListener __BlockReadInCacheListener;
    private SCSIResultWithData __LastReadResult;
    private SCSIResultWithData __LastWriteResult;
    /**
     * Maps host-mode blocks that were reported as Postponed to whether the read thread has since
     * read and delivered them; ReadSectors consumes the entry.
     */
    private final HashMap<BlockOfSectors, Boolean> __PostponedReadBlocks;
    private CommonThread __CommonThread;
    private final Object __CommonActionMonitor;
    private final Object __CommonResultMonitor;
    /**
     * Bit n selects a target: bits 0 to 2 are SATA channels 1 to 3 and bits 3 to 5 are USB
     * channels 1 to 3 (see GetTargetDisks).
     */
    private byte __ImagingTargetMask;
    private ATAController[] __Controllers;
    private BlockWithData __LastReadSectorForHexViewer;
    /**
     * Throttles hex viewer updates; it is stopped whenever the read thread idles, so the first
     * sector after a pause always refreshes.
     */
    private Stopwatch __LastReadSectorUpdateTimer;
    /**
     * Serialises the power and abort check in InterruptThreadIfAborted.
     */
    private final Object __LockObject;

    /**
     * Sleeps until PerformReadingInCache grants permission, runs the planned read command once,
     * routes the buffer by mode, and then withdraws its own permission in the finally block.
     */
    protected class ReadInCacheThread extends Thread {

        private volatile boolean __Stopped = false;
        /**
         * Doubles as the "reading now" state: it is true from the moment permission is granted
         * until the finally block of the attempt clears it, which includes the time before the I/O
         * starts.
         */
        private volatile boolean __IsReadingAllowed = false;
        /**
         * Held for the whole planned read; ReadSectors takes the same lock, so a direct read and a
         * read-ahead never run on the device at once.
         */
        private final Object __ReadInCacheLock = new Object();

        private ReadInCacheThread() {
            super("ReadInCache - " + GetInformationId());
        }

        private Object Lock() {
            return __ReadInCacheLock;
        }

        /**
         * Source-to-target mode takes precedence over host mode because of the else-if. In host
         * mode the listener must be set, a null buffer throws, and a block that was reported as
         * postponed is marked as now read. Standard mode caches the buffer in addition to
         * whichever branch ran.
         */
        private void PutBlockToReadCache(BlockOfSectors block, CopyBuffer result) {
            if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
                __ReadingCache.put(block, result);
            } else
                if (__Modes.contains(ATADiskMode.ImagingSourceToHost)) {
                if (result == null) {
                    throw new UnsupportedOperationException("CopyBuffer.Result() == null");
                }
                if (__PostponedReadBlocks.containsKey(block)) {
                    __PostponedReadBlocks.put(block, true);
                }
                __BlockReadInCacheListener.Received(result, block);
            }
            if (__Modes.contains(ATADiskMode.Standard)) {
                __ReadingCache.put(block, result);
            }
            RefreshHexViewerSector(result, block.LBA());
        }

        /**
         * Waits in 5-second slices, so a notify that fired before the wait began delays the thread
         * by at most about 5 seconds; Stop sets the permission flag so the loop also ends on
         * shutdown.
         */
        private void WaitReadInCacheMonitor()
                throws InterruptedException {
            synchronized (__ReadInCacheMonitor) {
                while (!__IsReadingAllowed) {
                    __ReadInCacheMonitor.wait(5000);
                    if (__LastReadSectorUpdateTimer.isRunning()) {
                        __LastReadSectorUpdateTimer.stop();
                    }
                }
            }
        }

        public void Stop() {
            __Stopped = true;
            // Setting permission as well releases the thread from WaitReadInCacheMonitor so it can
            // see the stop flag and exit.
            __IsReadingAllowed = true;
        }

        public void SetTimeout(int timeOut) {
            __PlannedCacheReadCommand.SetTimeout(timeOut);
        }

        public void SetReadingAllowed() {
            __IsReadingAllowed = true;
        }

        public boolean IsReadingNow() {
            return __IsReadingAllowed;
        }

        @Override
        public void run() {
            // Each pass consumes at most one planned command; a command that is absent or already
            // old is skipped without doing I/O.
            while (!__Stopped) {
                try {
                    WaitReadInCacheMonitor();
                } catch (InterruptedException ex) {
                    return;
                }
                if (__Stopped) {
                    break;
                }
                if ((__PlannedCacheReadCommand == null) || !__PlannedCacheReadCommand.IsNew()) {
                    continue;
                }
                BlockOfSectors block = new BlockOfSectors(__PlannedCacheReadCommand.LBA(),
                        __PlannedCacheReadCommand.LBCount());
                try {
                    synchronized (__ReadInCacheLock) {
                        // A block identical in LBA and count to the last recorded read is skipped
                        // during imaging; the continue still runs the finally block, so the
                        // command is marked old and permission is cleared.
                        if (IsAlreadyReadBlock(__PlannedCacheReadCommand.LBA(),
                                __PlannedCacheReadCommand.LBCount())) {
                            if (IsInAnyImagingMode()) {
                                continue;
                            }
                        }
                        __PlannedCacheReadCommand.run();
                        // A stop requested during the read discards the buffer instead of caching
                        // it; the finally block still marks the command old.
                        if (__Stopped) {
                            return;
                        }
                        CopyBuffer result = (CopyBuffer) __PlannedCacheReadCommand.Result();
                        PutBlockToReadCache(block, result);
                    }
                } catch (Exception e) {
                    // If the command produced a buffer, the exception is only logged. Otherwise a
                    // one-unit buffer owned by this thread and carrying scsiLinuxDeviceDisabled is
                    // routed like a real result, so a waiting consumer receives a failure instead
                    // of nothing.
                    Object operationResult = __PlannedCacheReadCommand.Result();
                    try {
                        if (operationResult != null) {
                            AtolaLogger.WriteError("ReadInCache: " + e.getMessage());
                            continue;
                        }
                        CopyBuffer exceptionBuffer = CopyBufferManager.Instance().Allocate(1, this);
                        exceptionBuffer.Fill(new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0), 0);
                        PutBlockToReadCache(block, exceptionBuffer);
                    } catch (CopyBufferAllocationException ex) {
                        AtolaLogger.WriteCritical(ex);
                    }
                } finally {
                    // Runs after success, skip, stop or failure alike, which is what lets
                    // IsReadingNow and the wait loops in the disk return to idle.
                    if (__PlannedCacheReadCommand != null) {
                        __PlannedCacheReadCommand.MakeOld();
                    }
                    __IsReadingAllowed = false;
                }
            }
        }
    }

    /**
     * Ordering matters here: Initialize needs the location and OS id from the superclass, the read
     * cache must exist before StartReadInCacheThread clears it, and each monitor is created before
     * the thread that waits on it is started.
     */
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        super(channel, location, deviceId, identifyData);
        __SectorsToWrite = new ConcurrentHashMap<>(2, 2, 2);
        // New disks start in Standard mode, so read-ahead results go to the reading cache and to
        // the static send buffer.
        __Modes = EnumSet.of(ATADiskMode.Standard);
        __IsInByteBufferUsageMode = false;
        __LockObject = new Object();
        __IsReadingUsingCommonThread = false;
        __IsWritingUsingOtherThreads = false;
        Initialize();
        __ReadingCache = Multimaps.synchronizedListMultimap(
                ArrayListMultimap.<BlockOfSectors, CopyBuffer>create());
        __ReadInCacheMonitor = new Object();
        StartReadInCacheThread();
        __WritingCache = new ArrayList<>();
        __WritingMonitor = new Object();
        __PostponedReadBlocks = new HashMap<>();
        StartWritingThread();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        StartCommonThread();
        __LastReadSectorUpdateTimer = Stopwatch.createUnstarted();
    }

    /**
     * Чтобы не инициализировать тонны полей в ATADisk, а делегировать
     * это потомкам
     */
    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData,
            boolean notUsedParameter) {
        super(channel, location, deviceId, identifyData);
        __SectorsToWrite = new ConcurrentHashMap<>(1, 1, 1);
        __IsInByteBufferUsageMode = false;
        __LockObject = new Object();
        __ReadingCache = Multimaps.synchronizedListMultimap(
                ArrayListMultimap.<BlockOfSectors, CopyBuffer>create());
        __WritingCache = new ArrayList<>();
        __ReadInCacheMonitor = new Object();
        __WritingMonitor = new Object();
        __PostponedReadBlocks = new HashMap<>();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        // This constructor builds and names the common thread but does not start it, and it
        // creates neither the read-in-cache nor the writing thread and leaves __Modes null, so a
        // subclass must set these up before the read and write paths are used.
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName("CommonThread - " + GetInformationId());
        Initialize();
    }

    /**
     * The default pattern "0" is non-empty, so failed reads are filled with it before they are
     * pushed to targets; a handle of -1 marks no open device, which Close ignores.
     */
    private void Initialize() {
        SetFedoraDeviceBlockFolder();
        __UnreadableSectorsPattern = "0";
        __DeviceHandle = -1;
    }

    /**
     * Matches the LBA and count that ProcessReadingResult stores in the long result and integer
     * subresult of the last read.
     */
    private boolean IsAlreadyReadBlock(long lba, int lbCount) {
        return (__LastReadResult != null)
                && (__LastReadResult.LongResult() == lba)
                && (__LastReadResult.IntegerSubresult() == lbCount);
    }

    /**
     * A write result confirms the pending buffer only when both its LBA and its processed byte
     * count equal the buffer's data size.
     */
    private boolean IsLastNotWrittenBlockWasWritten(long LBA, SCSIResultWithData result) {
        return (__LastNotWrittenData != null)
                && (__LastNotWrittenLBA == LBA) && (result.BytesProcessed() == __LastNotWrittenData.DataSize());
    }

    /**
     * Also clears the static send buffer, which affects every disk instance.
     */
    private void StartReadInCacheThread() {
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __ReadInCacheThread = new ReadInCacheThread();
        __ReadInCacheThread.setPriority(Thread.MAX_PRIORITY - 1);
        __ReadInCacheThread.start();
    }

    private void StartCommonThread() {
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName(GetInformationId());
        __CommonThread.setPriority(Thread.MAX_PRIORITY - 3);
        __CommonThread.start();
    }

    /**
     * Loops while the posted action is still pending. Each pass waits up to 10 seconds for a
     * notify, checks abort first, and checks power only when the counter is a multiple of 10. The
     * counter starts at 1, so the first power check comes after the tenth wait. Abort or power
     * loss restarts all threads because the common thread may be stuck in the command.
     */
    private SCSIResult WaitCommonThreadResult() {
        int time = 1;
        SCSIResult result = SCSIResult.scsiOk;
        while (__CommonThread.IsActionAllowed() && !__CommonThread.Stopped()) {
            if (IsAborted()) {
                CancelAbortCurrentOperation();
                result = SCSIResult.scsiAborted;
                RestartThreads();
                break;
            }
            synchronized (__CommonResultMonitor) {
                try {
                    __CommonResultMonitor.wait(10000);
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait with the result gathered so far, which is scsiOk
                    // unless abort had already been seen.
                    return result;
                }
            }
            if (time % 10 == 0) {
                SCSIResult scsiResult = GetPowerOnChannel();
                if (scsiResult != SCSIResult.scsiOk) {
                    AbortCurrentOperation();
                    result = scsiResult;
                    RestartThreads();
                    return result;
                }
            }
            time++;
        }
        return result;
    }

    /**
     * Reuses one command object; the 10000 timeout is applied only when it is first created, and
     * later calls only change buffer, LBA and count.
     */
    private void SetWritingCommand(CopyBuffer copyBuffer, long LBA, int LBCount) {
        if (__WritingCommand == null) {
            __WritingCommand = CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, 10000);
        } else {
            __WritingCommand.Set(copyBuffer, LBA, LBCount);
        }
    }

    /**
     * Discards every block still waiting to be written before the new writer thread starts.
     */
    private void StartWritingThread() {
        __SectorsToWrite.clear();
        __WritingThread = new ATADiskWritingThread(this, __WritingMonitor);
        __WritingThread.start();
        __WritingThread.setPriority(Thread.MAX_PRIORITY - 1);
    }

    /**
     * For OS id 2 on the master location this gives "/sys/class/scsi_device/2:0:0:0/device/block".
     */
    protected void SetFedoraDeviceBlockFolder() {
        __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix()
                + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
    }

    /**
     * Only drops references and clears the writer's state; buffers are returned to the manager
     * separately by FreeAllCopyBuffers.
     */
    private void ClearAllCaches() {
        __SectorsToWrite.clear();
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __WritingCache.clear();
        if (__WritingThread != null) {
            __WritingThread.Clear();
        }
        __PostponedReadBlocks.clear();
    }

    /**
     * Drops the planned read command and the unconfirmed write buffer, so the next
     * SetReadingCommand builds a fresh command.
     */
    protected void InitializeFields() {
        __PlannedCacheReadCommand = null;
        __LastNotWrittenData = null;
    }

    /**
     * The thread's stop flag must be set before this is called; notify wakes only one waiter, and
     * interrupt is used only if the thread is still alive after 200 ms.
     */
    private void StopThreadUsingMonitor(Thread thread, Object monitor) {
        try {
            synchronized (monitor) {
                monitor.notify();      // Завдяки заздалегідь встановленим змінним потік сам завершиться
            }
            Thread.sleep(200);              // Дадим время потоку завершиться
            if (thread.isAlive()) {
                thread.interrupt();        // Запасной вариант
            }
        } catch (InterruptedException e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Copies only the first sector of a successful imaging read, at most once per 245 ms. For
     * example, with updates at 0 ms and 100 ms, the second is skipped and a read at 250 ms is
     * taken. A failed read, or any read outside imaging, clears the stored sector.
     */
    private void RefreshHexViewerSector(CopyBuffer result, long LBA) {
        if ((result.Result().SCSIResult() == SCSIResult.scsiOk) && (IsInAnyImagingMode())) {
            if ((!__LastReadSectorUpdateTimer.isRunning())
                    || (__LastReadSectorUpdateTimer.elapsed(TimeUnit.MILLISECONDS) >= 245)) {
                byte[] bytes;
                if (result.IsStaticByteBuffer()) {
                    bytes = Helper.GetBytesFromByteBuffer(result.ByteBuffer(), ATAConstants.STANDARD_SECTOR_SIZE);
                } else {
                    bytes = Arrays.copyOf(result.ByteData(), ATAConstants.STANDARD_SECTOR_SIZE);
                }
                __LastReadSectorForHexViewer = new BlockWithData(LBA, 1L, bytes);
                __LastReadSectorUpdateTimer.reset();
                __LastReadSectorUpdateTimer.start();
            }
        } else {
            __LastReadSectorForHexViewer = null;
        }
    }

    /**
     * Останавливает все рабочие потоки и запускает их заново
     */
    protected void RestartThreads() {
        // Because the start methods clear their caches, a restart also discards cached reads and
        // pending target blocks.
        StopAllThreads();
        StartReadInCacheThread();
        StartWritingThread();
        StartCommonThread();
    }

    /**
     * For each worker the order is: set the stop flag, release its command buffers, then wake it
     * through its monitor so it can see the flag.
     */
    protected void StopAllThreads() {
        if ((__ReadInCacheThread != null)) {
            __ReadInCacheThread.Stop();
            ATADiskCommand.RemoveBuffers(__ReadInCacheThread);
            StopThreadUsingMonitor(__ReadInCacheThread, __ReadInCacheMonitor);
        }
        if (__WritingThread != null) {
            __WritingThread.Stop();
            ATADiskCommand.RemoveBuffers(__WritingThread);
            StopThreadUsingMonitor(__WritingThread, __WritingMonitor);
        }
        if (__CommonThread != null) {
            __CommonThread.Stop();
            StopThreadUsingMonitor(__CommonThread, __CommonActionMonitor);
        }
    }

    /**
     * Any location other than master or slave throws UnsupportedOperationException, which also
     * makes the sysfs path builders fail.
     */
    protected String GetDirectorySuffix() {
        String directorySuffix;
        if (__Location.equals(ATADeviceLocation.dlMaster)) {
            directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
        } else if (__Location.equals(ATADeviceLocation.dlSlave)) {
            directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
        } else {
            throw new UnsupportedOperationException(__Location.toString());
        }
        return directorySuffix;
    }

    /**
     * Unlike SetFedoraDeviceBlockFolder, this path stops at "/device" without the "/block" part.
     */
    protected String GetCentOsDeviceBlockPath() {
        String directorySuffix = GetDirectorySuffix();
        return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix + SCSI_DEVICE_SUBDIRECTORY;
    }

    /**
     * Polls with 1 ms sleeps up to 400 times, roughly 400 ms, and returns true if the writer is
     * still busy so the caller can check power before waiting again.
     */
    private boolean WaitWritingOptimized() {
        boolean isWriting = __WritingThread.IsWritingNow();
        int waitCount = 0;
        while ((isWriting) && (waitCount < 400)) {
            Helper.ThreadSleep(1);
            waitCount++;
            isWriting = __WritingThread.IsWritingNow();
        }
        return isWriting;
    }

    /**
     * Same pattern as WaitWritingOptimized, but with a limit of 200 polls, roughly 200 ms.
     */
    private boolean WaitReadingOptimized() {
        boolean isReading = __ReadInCacheThread.IsReadingNow();
        int waitCount = 0;
        while ((isReading) && (waitCount < 200)) {
            Helper.ThreadSleep(1);
            waitCount++;
            isReading = __ReadInCacheThread.IsReadingNow();
        }
        return isReading;
    }

    /**
     * Picks the first controller whose first channel uses the SATA port and returns null if there
     * is none; SetControllers must have been called first.
     */
    private ATAController SATAController() {
        for (ATAController controller : __Controllers) {
            if ((controller.Channels().size() > 0)
                    && (controller.Channels().get(0).Port() == PortCommutation.SATA)) {
                return controller;
            }
        }
        return null;
    }

    private ATAController USBController() {
        for (ATAController controller : __Controllers) {
            if ((controller.Channels().size() > 0)
                    && (controller.Channels().get(0).Port() == PortCommutation.USB)) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Читает один сектор командой READ LONG с адресацией LBA28
     *
     * @param lba
     * @param timeout
     * @return
     */
    private ATAResultWithData ReadLongLBA28(long lba, int timeout) {
        // On IDE ports, 2 is written to the alternate register before the command, and the finally
        // block restores 0 even if the command throws.
        if (__Channel.Port() == PortCommutation.IDE) {
            __Channel.WriteB(IDERegister.irAlt, (byte) 2);
        }
        ATARegisters regs = new ATARegisters();
        HDDChannel.PutLBA28ToRegisters(regs, lba, __Location);
        regs.Set(IDERegister.ir2, (byte) 1);
        regs.Set(IDERegister.ir7, ATACommands.READ_LONG_WITHOUT_RETRY);
        ATAResultWithData result;
        try {
            // The expected transfer is one sector plus eight extra bytes.
            result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, ATAConstants.STANDARD_SECTOR_SIZE + 4 + 4);
        } finally {
            // Обязательно сбросить назад
            if (__Channel.Port() == PortCommutation.IDE) {
                __Channel.WriteB(IDERegister.irAlt, (byte) 0);
            }
        }
        return result;
    }

    /**
     * Reads one sector through SMART READ LOG; PrepareForSCT checks only whether it succeeded, not
     * its contents.
     */
    private ATAResultWithData SCTReadStatus_SMART(int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) ATACommands.FEATURE_SMART_READ_LOG);
        regs.Set(IDERegister.ir2, (byte) 1);
        regs.Set(IDERegister.ir3, (byte) 0xe0);
        regs.Set(IDERegister.ir4, (byte) 0x4f);
        regs.Set(IDERegister.ir5, (byte) 0xc2);
        regs.Set(IDERegister.ir7, ATACommands.SMART_COMMAND);
        return __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, ATAConstants.STANDARD_SECTOR_SIZE);
    }

    /**
     * Sends one command sector through SMART WRITE LOG, using the same log register value as the
     * status read and the device selection code for this disk's location.
     */
    private ATAResultWithData SCTIssueCommand_SMART(byte[] commandSector, int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) ATACommands.FEATURE_SMART_WRITE_LOG);
        regs.Set(IDERegister.ir2, (byte) 1);
        regs.Set(IDERegister.ir3, (byte) 0xe0);
        regs.Set(IDERegister.ir4, (byte) 0x4f);
        regs.Set(IDERegister.ir5, (byte) 0xc2);
        regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location));
        regs.Set(IDERegister.ir7, ATACommands.SMART_COMMAND);
        return __Channel.ProcessATACommand(regs, commandSector, DataDirection.ddOut, timeout, ATAConstants.STANDARD_SECTOR_SIZE);
    }

    /**
     * The sector count is a byte, and the expected length is that count times the standard sector
     * size.
     */
    private ATAResultWithData SCTReadData_SMART(byte sectors, int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) ATACommands.FEATURE_SMART_READ_LOG);
        regs.Set(IDERegister.ir2, sectors);
        regs.Set(IDERegister.ir3, (byte) 0xe1);
        regs.Set(IDERegister.ir4, (byte) 0x4f);
        regs.Set(IDERegister.ir5, (byte) 0xc2);
        regs.Set(IDERegister.ir7, ATACommands.SMART_COMMAND);
        return __Channel.ProcessATACommand(regs, null,
                DataDirection.ddIn, timeout, sectors * ATAConstants.STANDARD_SECTOR_SIZE);
    }

    /**
     * On failure, the five registers ir1 to ir5 are read back before the failing result is
     * returned unchanged.
     */
    private ATAResultWithData SCTWriteData_SMART(byte sectors, byte[] data, int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte) ATACommands.FEATURE_SMART_WRITE_LOG);
        regs.Set(IDERegister.ir2, sectors);
        regs.Set(IDERegister.ir3, (byte) 0xe1);
        regs.Set(IDERegister.ir4, (byte) 0x4f);
        regs.Set(IDERegister.ir5, (byte) 0xc2);
        regs.Set(IDERegister.ir7, ATACommands.SMART_COMMAND);
        ATAResultWithData result = __Channel.ProcessATACommand(regs, data,
                DataDirection.ddOut, timeout, sectors * ATAConstants.STANDARD_SECTOR_SIZE);
        if (result.Result() != ATAResult.ataOk) {
            int error = Channel().ReadB(IDERegister.ir1);
            int extendedStatus1 = Channel().ReadB(IDERegister.ir2);
            int extendedStatus2 = Channel().ReadB(IDERegister.ir3);
            int dataAvailable1 = Channel().ReadB(IDERegister.ir4);
            int dataAvailable2 = Channel().ReadB(IDERegister.ir5);
            int c = error + extendedStatus1 + extendedStatus2 + dataAvailable1 + dataAvailable2;
            return result;
        }
        return result;
    }

    /**
     * Reads two sectors of SCT data but returns only the first sector. On failure, the data is
     * dropped while the result code, time and sector info are kept.
     */
    private ATAResultWithData ReadLongSCT(long lba, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba);
        if (!res.IsOK()) {
            return res;
        }
        res = SCTReadData_SMART((byte) 2, timeout);
        if (res.IsOK()) {
            byte[] sector = new byte[ATAConstants.STANDARD_SECTOR_SIZE];
            System.arraycopy(res.Data(), 0, sector, 0, sector.length);
            return new ATAResultWithData(ATAResult.ataOk, res.SectorInfo(), sector);
        } else {
            return new ATAResultWithData(res.Result(), res.Time(), res.SectorInfo());
        }
    }

    /**
     * The count is narrowed to a byte, so it must stay between 1 and 127 to give a positive
     * transfer length.
     */
    private ATAResult WriteLongSCT(long lba, byte[] data, int sectorsCount, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba);
        if (!res.IsOK()) {
            return res.Result();
        }
        res = SCTWriteData_SMART((byte) sectorsCount, data, timeout);
        return res.Result();
    }

    /**
     * Runs a status read, then issues a command sector whose layout is whatever
     * BinaryDataFormatter produces for two shorts (both 1) followed by the LBA. Then it reads ir2
     * to ir5 and discards their values. Any failure is returned as is; success is reported with a
     * time of 0.
     */
    private ATAResultWithData PrepareForSCT(int timeout, long lba) {
        ATAResultWithData res;
        ATAResultWithData sctStatus = SCTReadStatus_SMART(timeout);
        if (!sctStatus.IsOK()) {
            return sctStatus;
        }

        byte[] bytes = new byte[ATAConstants.STANDARD_SECTOR_SIZE];
        short actionCode = 1;
        short functionCode = 1;
        new BinaryDataFormatter().SerializeToArray(bytes, new Object[]{actionCode, functionCode, lba});
        res = SCTIssueCommand_SMART(bytes, timeout);
        if (!res.IsOK()) {
            return res;
        }

        __Channel.ReadB(IDERegister.ir2);
        __Channel.ReadB(IDERegister.ir3);
        __Channel.ReadB(IDERegister.ir4);
        __Channel.ReadB(IDERegister.ir5);
        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    /**
     * Both factories are protected so that subclasses can supply their own WriteSectorsCommand.
     */
    protected WriteSectorsCommand CreateWriteSectorsCommand(
            byte[] byteData, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
    }

    protected WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
    }

    protected ReadSectorsCommand CreateReadSectorsCommand(
            long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong) {
        ReadSectorsCommand command = new ReadSectorsCommand(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong);
        return command;
    }

    /**
     * True during a common-thread read or whenever the read thread holds permission, including the
     * gap before its I/O starts.
     */
    protected boolean IsDiskReading() {
        return (__IsReadingUsingCommonThread)
                || ((__ReadInCacheThread != null) && (__ReadInCacheThread.IsReadingNow()));
    }

    protected boolean IsDiskWriting() {
        return (__IsWritingUsingOtherThreads)
                || ((__WritingThread != null) && (__WritingThread.IsWritingNow()));
    }

    /**
     * Each round checks abort (which restarts threads and ends the wait) and polls for up to 200
     * ms. If reading is still in progress, it checks power and restarts threads on loss. The
     * return value is the last reading state observed.
     */
    boolean WaitReading() {
        boolean isReadingNow = __ReadInCacheThread.IsReadingNow();
        while (__ReadInCacheThread.IsReadingNow()) {
            if (IsAborted()) {
                CancelAbortCurrentOperation();
                RestartThreads();
                isReadingNow = false;
                break;
            }
            isReadingNow = WaitReadingOptimized();
            if (isReadingNow) {
                SCSIResult scsiResult = GetPowerOnChannel();
                if (scsiResult != SCSIResult.scsiOk) {
                    RestartThreads();
                    isReadingNow = false;
                    break;
                }
                isReadingNow = __ReadInCacheThread.IsReadingNow();
            }
        }
        return isReadingNow;
    }

    /**
     * Polls every 1 ms and checks power at counts 0, 100, 200 and so on, roughly every 100 ms. A
     * sourcePowerOff result maps to SourcePoweredOff and any other non-ok power result maps to
     * TargetPoweredOff, after the threads are restarted.
     */
    public ReadingState WaitReadingWithRarePowerChecks() {
        boolean isReadingNow = __ReadInCacheThread.IsReadingNow();
        int time = 0;
        ReadingState state = isReadingNow ? ReadingState.IsReading : ReadingState.Finished;
        while (isReadingNow) {
            if (IsAborted()) {
                CancelAbortCurrentOperation();
                state = ReadingState.Finished;
                RestartThreads();
                break;
            }
            if (time % 100 == 0) {
                SCSIResult scsiResult = GetPowerOnChannel();
                if (scsiResult != SCSIResult.scsiOk) {
                    RestartThreads();
                    state = scsiResult.equals(SCSIResult.sourcePowerOff)
                            ? ReadingState.SourcePoweredOff : ReadingState.TargetPoweredOff;
                    isReadingNow = false;
                    return state;
                }
            }
            Helper.ThreadSleep(1);
            time++;
            isReadingNow = __ReadInCacheThread.IsReadingNow();
            state = isReadingNow ? ReadingState.IsReading : ReadingState.Finished;
        }
        return state;
    }

    /**
     * The command runs inside the common thread, and this thread waits on its result monitor. A
     * CopyBuffer result gives its SCSI result (scsiError if it has none), a SCSIResultWithData
     * gives its own result, and any other result, including null, counts as scsiAborted.
     */
    protected SCSIResult RunInCommonThread(final ATADiskCommand command) {
        SCSIResult result = SCSIResult.scsiOk;
        __CommonThread.SetAction(new IMethodInvoker() {
            @Override
            public Object Run(Object... params) {
                command.run();
                return command.Result();
            }
        }, new Object[]{});
        __CommonThread.Notify(new Object[]{});
        SCSIResult threadRes = WaitCommonThreadResult();
        if (threadRes == SCSIResult.scsiOk) {
            if (__CommonThread.Result() instanceof CopyBuffer) {
                CopyBuffer buffer = (CopyBuffer) __CommonThread.Result();
                result = buffer.Result() == null
                        ? SCSIResult.scsiError : buffer.Result().SCSIResult();
            } else if (__CommonThread.Result() instanceof SCSIResultWithData) {
                SCSIResultWithData resWithData = (SCSIResultWithData) __CommonThread.Result();
                result = resWithData.SCSIResult();
            } else {
                result = SCSIResult.scsiAborted;
            }
        } else {
            result = threadRes;
        }
        return result;
    }

    /**
     * Busy-polls without sleeping until the daemon thread reaches TERMINATED and returns the
     * result of the last check, so an earlier power or abort result can be replaced by a later
     * scsiOk.
     */
    protected SCSIResult RunInThread(final ATADiskCommand command) {
        Thread thread = new Thread(command, ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS);
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();
        SCSIResult result = SCSIResult.scsiOk;
        while (IsThreadRunning(thread)) {
            result = InterruptThreadIfAborted(thread);
        }
        return result;
    }

    /**
     * A null command result yields an aborted buffer and leaves the last read result unchanged.
     * Otherwise the LBA and count are recorded for IsAlreadyReadBlock, and the buffer is routed by
     * mode.
     */
    protected CopyBuffer ProcessReadingResult(ReadSectorsCommand command, long LBA, int LBCount) {
        CopyBuffer result = (CopyBuffer) command.Result();
        if (result == null) {
            return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiAborted, 0));
        }
        __LastReadResult = new SCSIResultWithData(result.Result().SCSIResult(), 0, LBA, LBCount);
        RefreshHexViewerSector(result, LBA);
        ProcessReadResultDependingOnMode(result, LBA, LBCount);
        return result;
    }

    /**
     * Removes only the first buffer stored for the block; any duplicates stay for later calls.
     */
    private CopyBuffer TakeOut(BlockOfSectors block) {
        CopyBuffer result = null;
        List<CopyBuffer> list = __ReadingCache.get(block);
        if (!list.isEmpty()) {
            result = list.get(0);
            __ReadingCache.remove(block, result);
        }
        return result;
    }

    /**
     * On a miss, spins without sleeping while the read thread holds permission, for up to timeout
     * ms, and stops early once the thread goes idle. A found buffer is routed by mode, so in
     * source-to-target mode it is also pushed to the targets.
     */
    private CopyBuffer TryGetSectorsFromCache(long LBA, int LBCount, int timeout) {
        BlockOfSectors block = new BlockOfSectors(LBA, LBCount, 0L);
        CopyBuffer result = TakeOut(block);
        if (result == null) {
            long startTime = System.currentTimeMillis();
            do {
                if ((result != null) || !__ReadInCacheThread.IsReadingNow()) {
                    break;
                }
                result = TakeOut(block);
            } while (((System.currentTimeMillis() - startTime) <= timeout));
        }
        if (result != null) {
            ProcessReadResultDependingOnMode(result, LBA, LBCount);
        }
        return result;
    }

    /**
     * Every plan gets a 20000 timeout here; PerformReadingInCache replaces it with its own timeout
     * before the read runs.
     */
    private void SetReadingCommand(long LBA, int LBCount, IOMode mode, boolean useReadLong) {
        if (__PlannedCacheReadCommand == null) {
            __PlannedCacheReadCommand = CreateReadSectorsCommand(LBA, LBCount,
                    mode, 20000, useReadLong);
        } else {
            __PlannedCacheReadCommand.Set(LBA, LBCount, mode, 20000, useReadLong);
        }
    }

    /**
     * For mask 5 (bits 0 and 2), the array has length 2: target 0 places SATA channel 1 device 0
     * at index 0, and target 2 places SATA channel 3 device 0 at index 1.
     */
    private int TryAddTargetDisk(ATADisk[] diskArray, byte imagingTargetMask,
            int target, int index, int channelIndex, int deviceIndex) {
        int bit = (1 << target);
        if ((imagingTargetMask & bit) == bit) {
            if (target < 3) {
                diskArray[index] = (ATADisk) SATAController().Channels().get(channelIndex).Devices()[deviceIndex];
            } else {
                diskArray[index] = (ATADisk) USBController().Channels().get(channelIndex).Devices()[deviceIndex];
            }
            index++;
        }
        return index;
    }

    /**
     * The branches are independent, so a mode set containing both target and host modes feeds the
     * targets and also updates the static send buffer.
     */
    private void ProcessReadResultDependingOnMode(CopyBuffer result, long LBA, int LBCount) {
        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            AddSectorsToWriteForTargets(result, LBA, LBCount);
        }
        if ((__Modes.contains(ATADiskMode.ImagingSourceToHost))
                || (__Modes.contains(ATADiskMode.Standard))) {
            __ReadBufferToBeSent = result;
        }
    }

    /**
     * A free buffer is ignored. The result is replaced by a clone without data that keeps the
     * processed byte count. For a failed read with a non-empty pattern, the data of LBCount
     * sectors is overwritten with the pattern. The same buffer object is then put into every
     * target's map.
     */
    protected void AddSectorsToWriteForTargets(CopyBuffer copyBuffer, long LBA, int LBCount) {
        if (copyBuffer.IsFree()) {
            return;
        }
        SCSIResultWithData scsiResultWithData = copyBuffer.Result().CloneWithoutData();
        copyBuffer.Fill(scsiResultWithData, copyBuffer.Result().BytesProcessed());
        if (!copyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)
                && MustUnreadableSectorsBeWritten()) {
            if (copyBuffer.IsStaticByteBuffer()) {
                Helper.FillByteDataWithPattern(copyBuffer.ByteBuffer(), __UnreadableSectorsPattern, LBCount);
            } else {
                Helper.FillByteDataWithPattern(copyBuffer.ByteData(), __UnreadableSectorsPattern, LBCount);
            }
        }
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
        ATADisk[] targetDisks = GetTargetDisks(__ImagingTargetMask);
        for (ATADisk disk : targetDisks) {
            disk.AddSectorsToWrite(blockOfSectors, copyBuffer);
        }
    }

    /**
     * The target-to-channel mapping is fixed: targets 0 to 2 are SATA channels 1 to 3 and targets
     * 3 to 5 are USB channels 1 to 3, always device slot 0.
     */
    public ATADisk[] GetTargetDisks(byte imagingTargetMask) {
        ATADisk[] result = new ATADisk[Integer.bitCount(imagingTargetMask)];
        int index = 0;
        index = TryAddTargetDisk(result, imagingTargetMask, 0, index, 1, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 1, index, 2, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 2, index, 3, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 3, index, 1, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 4, index, 2, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 5, index, 3, 0);
        return result;
    }

    /**
     * Power loss calls AbortCurrentOperation. Whenever IsAborted is true, the result becomes
     * scsiAborted, replacing the power result, the abort is cancelled, and the worker thread is
     * interrupted.
     */
    SCSIResult InterruptThreadIfAborted(Thread thread) {
        SCSIResult scsiResult = SCSIResult.scsiOk;
        synchronized (__LockObject) {
            scsiResult = GetPowerOnChannel();
            if (scsiResult != SCSIResult.scsiOk) {
                AbortCurrentOperation();

            }
            if (IsAborted()) {
                scsiResult = SCSIResult.scsiAborted;
                CancelAbortCurrentOperation();
                thread.interrupt();
            }
        }
        return scsiResult;
    }

    boolean IsThreadRunning(Thread thread) {
        // Every state other than TERMINATED counts as running, including NEW.
        return !thread.getState().equals(Thread.State.TERMINATED);
    }

    public int DeviceHandle() {
        return __DeviceHandle;
    }

    public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong) {
        // An allocation count of 0 leaves the command's allocation setting unchanged.
        return PlanReadingInCache(runImmediately, location, LBA, LBCount, mode, timeout, useReadLong, 0);
    }

    /**
     * Waits for any earlier read-ahead, then stores the new plan. It runs at once only when asked
     * and the last read succeeded, so __LastReadResult must be set beforehand. In host-only
     * imaging it otherwise reports the block as Postponed to the listener and records it as
     * unread. In other modes the plan waits for PerformReadingInCache.
     */
    public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        boolean result = WaitReading();
        SetReadingCommand(LBA, LBCount, mode, useReadLong);
        if (allocationCount > 0) {
            __PlannedCacheReadCommand.SetAllocationCount(allocationCount);
        }
        if ((runImmediately) && (__LastReadResult.SCSIResult() == SCSIResult.scsiOk)) {
            PerformReadingInCache(timeout);
        } // Иначе в режиме образа на хост блок помечается как отложенный
        else if (__Modes.contains(ATADiskMode.ImagingSourceToHost)
                && !__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            BlockOfSectors block = new BlockOfSectors(LBA, LBCount);
            CopyBuffer cb = new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
            __BlockReadInCacheListener.Received(cb, block);
            __PostponedReadBlocks.put(block, false);
        }
        return result;
    }

    /**
     * The mask is a signed byte, so a mask with bit 7 set is negative and rejected;
     * source-to-target mode also needs at least one target bit. The mode set is stored before the
     * caches are cleared, and a hash calculator is created only on request.
     */
    public void InitializeImagingParameters(EnumSet<ATADiskMode> modeSet, byte targetIndexMask, String unreadableSectorsPattern, boolean calculateHash,
            HashType hashType) {
        if (modeSet == null) {
            throw new IllegalArgumentException("modeSet");
        }
        if (unreadableSectorsPattern == null) {
            throw new IllegalArgumentException("unreadableSectorsPattern");
        }
        if (hashType == null) {
            throw new IllegalArgumentException("hashType");
        }
        if (targetIndexMask < 0) {
            throw new IllegalArgumentException("targetIndexMask < 0");
        }
        if ((targetIndexMask < 1) && modeSet.contains(ATADiskMode.ImagingSourceToTarget)) {
            throw new IllegalArgumentException("targetIndexMask < 1 && modeSet.contains(ATADiskMode.ImagingSourceToTarget)");
        }
        __ImagingTargetMask = targetIndexMask;
        ChangeDiskMode(modeSet);
        __UnreadableSectorsPattern = unreadableSectorsPattern;
        ClearAllCaches();
        if (calculateHash) {
            __WritingThread.CreateCalculator(hashType);
        }
    }

    public void SetImagingTargetMask(byte targetMask) {
        __ImagingTargetMask = targetMask;
    }

    /**
     * A block that is not found is only logged; a found buffer is removed and returned to the
     * buffer manager.
     */
    public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount) {
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
        CopyBuffer copyBuffer = __SectorsToWrite.get(blockOfSectors);
        if (copyBuffer == null) {
            AtolaLogger.WriteWarning("RemoveBlockFromSectorsToWrite(): CopyBuffer is not found in __SectorsToWrite");
        }
        __SectorsToWrite.remove(blockOfSectors);
        if (copyBuffer != null) {
            CopyBufferManager.Instance().Free(copyBuffer);
        }
    }

    public void UpdateChecksumCalculationState(byte[] checksumState) {
        if (checksumState == null) {
            throw new IllegalArgumentException("checksumState");
        }
        __WritingThread.UpdateChecksumCalculationState(checksumState);
    }

    public byte[] GetChecksumCalculationState() {
        return __WritingThread.GetChecksum();
    }

    /**
     * The checksum is read before the calculator stops. The disk then returns to Standard mode
     * with no targets, and its caches and buffers are freed.
     */
    @Override
    public byte[] GetHashSetStandardMode() {
        __ImagingTargetMask = 0;
        byte[] result = __WritingThread.GetChecksum();
        __WritingThread.StopChecksumCalculator();
        ChangeDiskMode(EnumSet.of(ATADiskMode.Standard));
        ClearAllCaches();
        FreeAllCopyBuffers();
        CancelAbortCurrentOperation();
        return result;
    }

    public void ChangeDiskMode(EnumSet<ATADiskMode> modes) {
        if (modes == null) {
            throw new IllegalArgumentException("modes");
        }
        // Stores the caller's set itself, so later changes to that set change this disk's mode.
        __Modes = modes;
    }

    /**
     * Only raises the read thread's stop flag without waking it; the thread exits after its next
     * wait slice ends.
     */
    @Override
    public void Uninstall() {
        if (__ReadInCacheThread != null) {
            __ReadInCacheThread.Stop();
        }
        ClearAllCaches();
    }

    /**
     * Runs under the write-cache lock so FlushDiskToDiskCopyModeState always sees a result and the
     * pending-buffer state consistently.
     */
    void AddWrittenSectorToCache(SCSIResultWithData result, long LBA) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        synchronized (__WritingCache) {
            if (IsLastNotWrittenBlockWasWritten(LBA, result)) // if (последний не записанный сектор был записан)
            {
                __LastNotWrittenLBA = -1;
                __LastNotWrittenData = null;
            }
            __WritingCache.add(result);
        }
    }

    /**
     * The snapshot and the clear happen under the same lock, so no result is lost or reported
     * twice; the writer's busy flag is included.
     */
    public SCSIWritingResultSet FlushDiskToDiskCopyModeState() {
        SCSIWritingResultSet result = null;
        synchronized (__WritingCache) {
            SCSIResultWithData[] resultsWithData = (SCSIResultWithData[]) Helper.ConvertToArray(
                    __WritingCache, SCSIResultWithData.class);
            result = new SCSIWritingResultSet(resultsWithData, __WritingThread.IsWritingNow());
            __WritingCache.clear();
        }
        return result;
    }

    public int OpenDevice(boolean readMode, boolean writeMode) {
        throw new UnsupportedOperationException("Not used method");
    }

    /**
     * Negative ids, such as the -1 used for no open device, are ignored.
     */
    public void Close(int deviceId) {
        if (deviceId < 0) {
            return;
        }
        synchronized (__OpenCloseDeviceLockObject) {
            Native.CloseDevice(deviceId);
            __DeviceHandle = -1;
        }
    }

    /**
     * In source-to-target mode, byteData is only null-checked: the block comes from
     * __SectorsToWrite, polled up to 3000 times at 1 ms. The write is handed to the writing
     * thread, and success with LBCount times the sector size is returned at once. For example, 256
     * sectors report 256 sector sizes processed before any data is written; the real outcome
     * arrives through FlushDiskToDiskCopyModeState.
     */
    public SCSIResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount)
            throws ATADeviceException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }
        SCSIResultWithData result;
        SCSIResult scsiResult;
        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
            CopyBuffer readingBuffer = __SectorsToWrite.get(blockOfSectors);
            int patience = 0;
            while ((readingBuffer == null) && (patience < 3000)) {
                Helper.ThreadSleep(1);
                readingBuffer = __SectorsToWrite.get(blockOfSectors);
                patience++;
            }
            __SectorsToWrite.remove(blockOfSectors);
            if (readingBuffer == null) {
                AtolaLogger.WriteWarning(blockOfSectors.toString() + ". "
                        + "WriteSectors(): readingBuffer is null. It wasn't found in __Sectors to write");
                // If the block never arrived, the last buffer handed to the writer and not yet
                // confirmed written is reused when it was for this LBA. Without such a buffer the
                // call reports scsiTimeout.
                if (__LastNotWrittenData == null || __LastNotWrittenLBA != LBA) {
                    AtolaLogger.WriteInfo("Block of sectors was not read: LBA - " + LBA + ", LBCount = " + LBCount);
                    return new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
                }
                readingBuffer = __LastNotWrittenData;
                __LastNotWrittenData = null;
                __LastNotWrittenLBA = -1;
            } else {
                // Kept as the unconfirmed buffer until the writer reports a matching result.
                __LastNotWrittenData = readingBuffer;
                __LastNotWrittenLBA = LBA;
            }
            // Only one write may be in flight; each round waits up to about 400 ms and checks
            // power if the writer is still busy.
            while (__WritingThread.IsWritingNow()) {
                boolean isWritingNow = WaitWritingOptimized();
                if (isWritingNow) {
                    scsiResult = GetPowerOnChannel();
                    if (scsiResult != SCSIResult.scsiOk) {
                        RestartThreads();
                        return new SCSIResultWithData(scsiResult, 0);
                    }
                }
            }
            SetWritingCommand(readingBuffer, LBA, LBCount);
            // The command and busy flag must be set before the notify, or the woken writer would
            // find nothing to do.
            __WritingThread.SetCommand(__WritingCommand);
            __WritingThread.SetWritingNow();
            synchronized (__WritingMonitor) {
                __WritingMonitor.notify();
            }
            result = new SCSIResultWithData(SCSIResult.scsiOk, __WritingCommand.LBCount() * ATAConstants.STANDARD_SECTOR_SIZE);
        } else {
            // Outside source-to-target mode the write is synchronous on the common thread, and the
            // flag makes IsDiskWriting true meanwhile.
            WriteSectorsCommand command = CreateWriteSectorsCommand(byteData, LBA, LBCount, 10000);
            scsiResult = SCSIResult.scsiError;
            try {
                __IsWritingUsingOtherThreads = true;
                scsiResult = RunInCommonThread(command);
            } finally {
                __IsWritingUsingOtherThreads = false;
            }
            if ((scsiResult == SCSIResult.sourcePowerOff) || (scsiResult == SCSIResult.targetPowerOff)
                    || (scsiResult == SCSIResult.scsiAborted)) {
                return new SCSIResultWithData(scsiResult, 0);
            }
            result = (SCSIResultWithData) command.Result();
            // Only this synchronous path feeds the hash from here; in the asynchronous path the
            // write is left to the writing thread.
            if (__WritingThread.IsChecksumBeingCalculated()) {
                __WritingThread.UpdateHashCalculation(command);
            }
        }
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }
        return result;
    }

    /**
     * Always synchronous on the common thread, whatever the disk mode.
     */
    public SCSIResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
            throws ATADeviceException {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }
        WriteSectorsCommand command = CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);
        SCSIResult scsiResult;
        try {
            __IsWritingUsingOtherThreads = true;
            scsiResult = RunInCommonThread(command);
        } finally {
            __IsWritingUsingOtherThreads = false;
        }
        if ((scsiResult == SCSIResult.sourcePowerOff) || (scsiResult == SCSIResult.targetPowerOff)
                || (scsiResult == SCSIResult.scsiAborted)) {
            return new SCSIResultWithData(scsiResult, 0);
        }
        SCSIResultWithData result = (SCSIResultWithData) command.Result();
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }
        return result;
    }

    /**
     * Skips the cache lookup and the postponed-block check; the read still updates the last read
     * result and is routed by mode.
     */
    public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut)
            throws ATADeviceException {
        return ReadSectors(LBA, LBCount, mode, timeOut, false, false);
    }

    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut)
            throws ATADeviceException {
        return ReadSectors(LBA, LBCount, mode, timeOut, true, false);
    }

    /**
     * @param LBA
     * @param LBCount
     * @param mode
     * @param timeOut
     * @param useAtaDiskMode учитывать режим диска и кеш чтения
     * @param useReadLong читать командой READ LONG
     * @return
     * @throws ATADeviceException
     */
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut,
            boolean useAtaDiskMode, boolean useReadLong)
            throws ATADeviceException {
        // A pending abort is consumed here and reported as an aborted buffer without touching the
        // device.
        if (mode == null) {
            throw new IllegalArgumentException("mode");
        }
        if (IsAborted()) {
            CancelAbortCurrentOperation();
            return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiAborted, 0));
        }
        if (useAtaDiskMode) {
            CopyBuffer copyBuffer = TryGetSectorsFromCache(LBA, LBCount, timeOut);
            if (copyBuffer != null) {
                // A cached buffer that was already freed is reported as Postponed, not returned.
                if (copyBuffer.IsFree()) {
                    return new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
                } else {
                    return copyBuffer;
                }
            }
            // In host-only imaging the entry is removed in either case; Postponed is returned only
            // when the read thread has already delivered the block to the listener.
            if (__Modes.contains(ATADiskMode.ImagingSourceToHost) && !__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
                BlockOfSectors block = new BlockOfSectors(LBA, LBCount);
                Boolean wasBlockRead = __PostponedReadBlocks.get(block);
                __PostponedReadBlocks.remove(block);
                if ((wasBlockRead != null) && wasBlockRead) {
                    return new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
                }
            }
        }
        ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong);
        CopyBuffer copyBuffer;
        try {
            // The cache is checked again under the read thread's lock, because the planned read
            // may have produced this block while the caller waited for the lock.
            synchronized (__ReadInCacheThread.Lock()) {
                copyBuffer = TryGetSectorsFromCache(LBA, LBCount, timeOut);
                if (copyBuffer != null) {
                    return copyBuffer;
                }
                __IsReadingUsingCommonThread = true;
                SCSIResult scsiResult = RunInCommonThread(command);
                // The result is recorded before the power and abort check, so the last read result
                // reflects this command even when a power-loss buffer is returned.
                copyBuffer = ProcessReadingResult(command, LBA, LBCount);
                if ((scsiResult == SCSIResult.sourcePowerOff) || (scsiResult == SCSIResult.targetPowerOff)
                        || (scsiResult == SCSIResult.scsiAborted)) {
                    return new CopyBuffer(new SCSIResultWithData(scsiResult, 0));
                }
            }
        } finally {
            __IsReadingUsingCommonThread = false;
        }
        // A successful direct read releases any planned read-ahead, using the same timeout.
        if (copyBuffer.Result().SCSIResult() == SCSIResult.scsiOk) {
            PerformReadingInCache(timeOut);
        }
        if (copyBuffer.Result().Exception() != null) {
            throw new ATADeviceException(copyBuffer.Result().Exception());
        }
        return copyBuffer;
    }

    /**
     * Returns an empty map when no writing thread exists.
     */
    public HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults() {
        if (__WritingThread != null) {
            return __WritingThread.FlushSignatureFinderResults();
        } else {
            return new HashMap<>();
        }
    }

    public void SetBlockReadInCacheListener(IBlockReceivedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        __BlockReadInCacheListener = listener;
    }

    public IBlockReceivedListener BlockReadInCacheListener() {
        return __BlockReadInCacheListener;
    }

    public void SetWritingMode(boolean value) {
        __IsWritingUsingOtherThreads = value;
    }

    @Override
    public void Stop() {
        // Threads are stopped before the handle is closed, so no worker is left using it.
        StopAllThreads();
        Close(__DeviceHandle);
    }

    public void SetByteBufferUsageMode() {
        __IsInByteBufferUsageMode = true;
    }

    public void ClearByteBufferUsageMode() {
        __IsInByteBufferUsageMode = false;
    }

    public boolean IsInByteBufferUsageMode() {
        return __IsInByteBufferUsageMode;
    }

    public boolean IsInAnyImagingMode() {
        return (__Modes.contains(ATADiskMode.ImagingSourceToTarget)
                || __Modes.contains(ATADiskMode.ImagingSourceToHost));
    }

    public boolean IsInImagingSourceToTargetMode() {
        return (__Modes != null) && (__Modes.contains(ATADiskMode.ImagingSourceToTarget));
    }

    public boolean IsInImagingSourceToHostMode() {
        return (__Modes != null) && (__Modes.contains(ATADiskMode.ImagingSourceToHost));
    }

    @Override
    public void AbortCurrentOperation() {
        super.AbortCurrentOperation();
    }

    /**
     * Target channels are checked by channel index and the source through its own query; each
     * check is retried once before power loss is reported. A busy disk sleeps 1 ms before scsiOk
     * is returned.
     */
    public SCSIResult GetPowerOnChannel() {
        boolean boolResult = false;
        if (__Channel.IsTarget()) {
            boolResult = GPIOMediator.Instance().DevicePower(__Channel.Index());
            if (!boolResult) {
                boolResult = GPIOMediator.Instance().DevicePower(__Channel.Index());    // Failed first time
            }
            if (!boolResult) {
                return SCSIResult.targetPowerOff;
            }
        } else {
            boolResult = GPIOMediator.Instance().SourceDevicePower();
            if (!boolResult) {
                boolResult = GPIOMediator.Instance().SourceDevicePower();  // Failed first time
            }
            if (!boolResult) {
                return SCSIResult.sourcePowerOff;
            }
        }
        if (IsDiskReading() || IsDiskWriting()) {
            Helper.ThreadSleep(1);
        }
        return SCSIResult.scsiOk;
    }

    /**
     * Takes the 20 identify bytes at offset 20 and reorders them with SwapWordBytes before
     * decoding with the platform charset and trimming padding.
     */
    public String SerialNumber() {
        byte[] serialNumberBytes = new byte[20];
        System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);
        Helper.SwapWordBytes(serialNumberBytes);
        return new String(serialNumberBytes).trim();
    }

    /**
     * Same decoding as SerialNumber, for 40 bytes at offset 54.
     */
    public String Model() {
        byte[] bytes = new byte[40];
        System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        return new String(bytes).trim();
    }

    /**
     * Same decoding, for 8 bytes at offset 46.
     */
    public String FirmwareRevision() {
        byte[] bytes = new byte[8];
        System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);
        return new String(bytes).trim();
    }

    public String ToModelString() {
        String model = Model();
        // An empty model yields an empty string even if the firmware and serial fields hold text.
        if ((model == null) || model.isEmpty()) {
            return "";
        } else {
            return model + ", " + FirmwareRevision() + ", " + SerialNumber();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ATADisk)) {
            return false;
        }
        ATADisk other = (ATADisk) obj;
        return other.Model().equals(Model())
                && other.FirmwareRevision().equals(FirmwareRevision())
                && other.SerialNumber().equals(SerialNumber());
    }

    public boolean MustUnreadableSectorsBeWritten() {
        // An empty pattern turns off filling of unreadable sectors in AddSectorsToWriteForTargets.
        return __UnreadableSectorsPattern.length() > 0;
    }

    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("pattern");
        }
        __UnreadableSectorsPattern = pattern;
    }

    /**
     * Drops references only; the buffers are not returned to the manager here.
     */
    public void ClearCaches() {
        synchronized (__ReadingCache) {
            __ReadingCache.clear();
        }
        synchronized (__SectorsToWrite) {
            __SectorsToWrite.clear();
        }
        AtolaLogger.WriteInfo("ReadInCache and SectorToWrite caches were cleared");
    }

    /**
     * Thin wrappers that pass the standard sector size and return the native call's integer result
     * unchanged.
     */
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        return Native.ReadPassThrough(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, ATAConstants.STANDARD_SECTOR_SIZE, timeout);
    }

    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        return Native.ScsiWrite(deviceId, LBA48Supported, buffer, LBA, LBCount, ATAConstants.STANDARD_SECTOR_SIZE);
    }

    public void EnableSignatureFinder(byte[] signatureTree) {
        if (signatureTree == null) {
            throw new IllegalArgumentException("signatureTree");
        }
        // Any earlier finder is disabled first, so the new signature tree replaces it instead of
        // adding to it.
        DisableSignatureFinder();
        if (__WritingThread != null) {
            __WritingThread.EnableSignatureFinder(signatureTree);
        }
    }

    public void DisableSignatureFinder() {
        if (__WritingThread != null) {
            __WritingThread.DisableSignatureFinder();
        }
    }

    public void SetLastReadResult(SCSIResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        // PlanReadingInCache checks this value when asked to run a plan immediately.
        __LastReadResult = new SCSIResultWithData(result, 0);
    }

    public void SetLastWriteResult(SCSIResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        __LastWriteResult = new SCSIResultWithData(result, 0);
    }

    public SCSIResultWithData LastReadResult() {
        return __LastReadResult;
    }

    public SCSIResultWithData LastWriteResult() {
        return __LastWriteResult;
    }

    public void SetPower(boolean value) {
        // Has no effect on target channels; only the source power line is switched.
        if (!Channel().IsTarget()) {
            GPIOMediator.Instance().SetSourceDevicePower(value);
        }
    }

    public void FreeAllCopyBuffers() {
        // Buffers are freed by owner: the disk, its read thread (which owns its failure buffers),
        // its common thread and its writing thread.
        CopyBufferManager.Instance().FreeAll(this);
        CopyBufferManager.Instance().FreeAll(__ReadInCacheThread);
        CopyBufferManager.Instance().FreeAll(__CommonThread);
        CopyBufferManager.Instance().FreeAll(__WritingThread);
    }

    public byte ImagingTargetMask() {
        return __ImagingTargetMask;
    }

    public int ImagingTotalTargetCount() {
        // Host imaging counts as one extra target; for example, mask 3 with host mode gives 3.
        return ImagingUnitTargetCount() + (__Modes.contains(ATADiskMode.ImagingSourceToHost) ? 1 : 0);
    }

    public int ImagingUnitTargetCount() {
        return Integer.bitCount(__ImagingTargetMask);
    }

    public void AddSectorsToWrite(BlockOfSectors block, CopyBuffer copyBuffer) {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }
        if (copyBuffer.IsFree()) {
            throw new IllegalArgumentException("copyBuffer.IsFree()");
        }
        if (block == null) {
            throw new IllegalArgumentException("block");
        }
        // A second buffer for the same block replaces the first without freeing it.
        __SectorsToWrite.put(block, copyBuffer);
    }

    public CopyBuffer TakeBlockFromReadCache(BlockOfSectors block) {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }
        // The emptiness check only skips the list lookup; TakeOut would return null in this case
        // as well.
        if (__ReadingCache.isEmpty()) {
            return null;
        }
        return TakeOut(block);
    }

    /**
     * Does nothing unless an unused plan exists. The timeout and permission are set before the
     * notify, so the woken thread leaves its wait loop at once.
     */
    public void PerformReadingInCache(int timeOut) {
        if ((__PlannedCacheReadCommand == null) || !__PlannedCacheReadCommand.IsNew()) {
            return;
        }
        __ReadInCacheThread.SetTimeout(timeOut);
        __ReadInCacheThread.SetReadingAllowed();
        synchronized (__ReadInCacheMonitor) {
            __ReadInCacheMonitor.notify();
        }
    }

    public static CopyBuffer ReadBufferToBeSent() {
        // Returns the last buffer routed by any disk instance, since the field is static.
        return __ReadBufferToBeSent;
    }

    public void SetControllers(ATAController[] controllers) {
        if (controllers == null) {
            throw new IllegalArgumentException("controllers");
        }
        __Controllers = controllers;
    }

    public boolean IsReadInCacheThread() {
        // True on the read thread of any disk, not only this one.
        return Thread.currentThread() instanceof ReadInCacheThread;
    }

    public BlockWithData GetLastSectorForHexViewer() {
        return __LastReadSectorForHexViewer;
    }

    @Override
    public abstract ATAResultWithData ReadNativeMaxAddressExt();

    @Override
    public abstract ATAResultWithData ReadNativeMaxAddress();

    @Override
    public String toString() {
        return Model() + " / " + SerialNumber();
    }

    /**
     * The legacy LBA28 READ LONG is tried only when SCT or LBA48 is unsupported and the LBA fits
     * in 28 bits; if it fails or is not allowed, SCT is used. A drive that supports both SCT and
     * LBA48 always goes through SCT.
     */
    public ATAResultWithData ReadLong(long lba, int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }
        boolean allowOldReadLong = !SCTSupported() || !LBA48Supported();
        if (allowOldReadLong && (lba <= ATAConstants.MAX_LBA28)) {
            ATAResultWithData res = ReadLongLBA28(lba, timeout);
            if (res.Result() == ATAResult.ataOk) {
                return res;
            }
        }
        return ReadLongSCT(lba, timeout);
    }

    /**
     * Writes 1024 random bytes as a two-sector SCT transfer at the given LBA, after the same
     * argument checks as ReadLong.
     */
    public ATAResult MakeBadSCT(long lba, int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }
        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }
        Random r = new Random();
        byte[] data = new byte[1024];
        r.nextBytes(data);
        return WriteLongSCT(lba, data, 2, timeout);
    }

    public String GetInformationId() {
        // The channel index as text; it is also part of the worker thread names.
        return Integer.toString(Channel().Index());
    }
}
