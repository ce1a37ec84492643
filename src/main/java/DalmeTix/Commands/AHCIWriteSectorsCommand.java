/*
 * Writes sectors to an AHCI-attached disk from either a byte array or a CopyBuffer, overriding the
 * parent's run(). run() gets a staging ByteBuffer, copies byte-array input into it and returns the
 * array to its pool, then waits for the drive to become ready. It writes through the disk's
 * AHCIChannel with a DMA write command, splitting large LBA28 writes in WriteInPortions. The
 * channel status and the ATA result are then mapped to one SCSIResult. Apart from the exception
 * path, the final SCSIResultWithData is built in the finally block from the local scsiResult and
 * transferredBytes.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATACommands;
import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferState;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Pools.LargeByteArrayPool;
import Common.SCSIResultWithData;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class AHCIWriteSectorsCommand extends WriteSectorsCommand 
{

/**
 * Each WriteInPortions call resets and starts it, and its finally block stops it.
 */
private final Stopwatch __Stopwatch = Stopwatch.createUnstarted();    

public AHCIWriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout) 
{
    super(device, byteData, LBA, LBCount, timeout);    
}

public AHCIWriteSectorsCommand(ATADisk device, CopyBuffer buffer, long LBA, int LBCount, int timeout) 
{
    super(device, buffer, LBA, LBCount, timeout);
}

/**
 * Splits an LBA28 write the same way the AHCI read is split: each command carries at most
 * MAX_LBA28_SECTOR_COUNT sectors, and the LBA and byte offset advance after each one. The time
 * reported here is the stopwatch's millisecond count.
 */
private ATAResultWithData WriteInPortions(byte ataCommand, ByteBuffer byteBuffer)
{
    AHCIChannel channel = ((AHCIDisk)__Disk).AHCIChannel();

    long lba = __LBA;
    long offset = 0;
    int writtenSectors = 0;

    long stopwatchTime = 0;                

    __Stopwatch.reset();
    __Stopwatch.start();

    try
    {                
        while (writtenSectors < __LBCount)
        {                        
            int sectorsToWrite = Math.min(ATAConstants.MAX_LBA28_SECTOR_COUNT, __LBCount - writtenSectors);

            // Each portion gets the remaining budget; with __Timeout 20000 and 7000 ms spent, the
            // next write is given 13000 ms.
            ATAResultWithData res = channel.RunFisWrite(ataCommand, byteBuffer, lba, sectorsToWrite, offset, sectorsToWrite * ATAConstants.STANDARD_SECTOR_SIZE, (int)(__Timeout - stopwatchTime));

            stopwatchTime = __Stopwatch.elapsed(TimeUnit.MILLISECONDS);                

            if (!res.IsOK()) 
                return res;

            // A successful portion still ends the loop as ataDRQTimeout once the budget is
            // exceeded. The byte count excludes this portion, because writtenSectors is not yet
            // advanced.
            if (stopwatchTime > __Timeout)
                return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, writtenSectors * ATAConstants.STANDARD_SECTOR_SIZE);

            lba += sectorsToWrite;
            offset += sectorsToWrite * ATAConstants.STANDARD_SECTOR_SIZE;

            writtenSectors += sectorsToWrite;
        }

        return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, __LBCount * ATAConstants.STANDARD_SECTOR_SIZE);
    }
    finally
    {
        __Stopwatch.stop();
    }
}

@Override
public void run() 
{
    AHCIDisk disk = (AHCIDisk)__Disk;

    AHCIChannel channel = disk.AHCIChannel();                                                                         

    // Early returns leave the value set last, such as Postponed for a freed buffer or scsiTimeout
    // for a drive that is not ready.
    SCSIResult scsiResult = SCSIResult.Postponed;

    // This placeholder has no exception, so the finally block replaces it. Only the catch installs
    // an exception result, and the finally block keeps that one.
    __Result = new SCSIResultWithData(SCSIResult.Postponed, 0);

    ATAResultWithData result = null;

    int transferSize =  __LBCount * ATAConstants.STANDARD_SECTOR_SIZE;            

    // It stays 0 unless a command runs, so early exits report no bytes transferred.
    int transferredBytes = 0;

    try
    {
        // A supplied CopyBuffer that is already Free has nothing to write, so the command ends as
        // Postponed with no transfer.
        if (__CopyBuffer != null && __CopyBuffer.State().equals(CopyBufferState.Free))
        {
            scsiResult = SCSIResult.Postponed;

            return;
        }

        ByteBuffer byteBuffer = GetByteBuffer();

        // The staging buffer must hold all transferSize bytes; otherwise the command ends through
        // the exception path.
        if (transferSize > byteBuffer.capacity())
            throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");

        if (__CopyBuffer == null) 
        {
            byteBuffer.position(0);
            
            // Byte-array input is copied in from position 0 and the array is handed back to
            // LargeByteArrayPool, so __ByteData must not be used after this point.
            byteBuffer.put(__ByteData, 0, transferSize);       
                                        
            LargeByteArrayPool.Free(__ByteData);
        }                

        // Writes always ask DetermineWriteCommand for a DMA command.
        boolean useDma = true;

        byte ataCommand = disk.DetermineWriteCommand(useDma);

        ATAResult waitRes = disk.WaitRDY(AHCIDisk.PRE_READ_WRITE_TIMEOUT);
        if (waitRes != ATAResult.ataOk)
        {
            scsiResult = SCSIResult.scsiTimeout;

            return;
        }

        // Writes are split only for an LBA28 command whose count exceeds its per-command limit.
        if (ATACommands.IsLba28(ataCommand) && __LBCount > ATAConstants.MAX_LBA28_SECTOR_COUNT)
        {
            result = WriteInPortions(ataCommand, byteBuffer);
        }
        else               
            result = channel.RunFisWrite(ataCommand, byteBuffer, __LBA, __LBCount, 0, transferSize, __Timeout);                
                
        // SectorInfo is taken as the transferred byte count; WriteInPortions reports it as sectors
        // times STANDARD_SECTOR_SIZE.
        transferredBytes = (int)result.SectorInfo();

        ATAStatus status = new ATAStatus(channel.State().StatusByte(), channel.State().ErrorByte());

        // The order of checks matters: an error flag in the channel status or the result wins over
        // a timeout, so a command that both timed out and flagged an error is reported as
        // scsiError. A user abort maps to scsiAborted and a hang-up to scsiLinuxDeviceDisabled.
        if (status.Error || result.IsError())
        {
            scsiResult = SCSIResult.scsiError;
        }
        else if (result.IsTimeout())
        {
            scsiResult = SCSIResult.scsiTimeout;
        }
        else if (result.Result() == ATAResult.ataUserAborted)
        {
            scsiResult = SCSIResult.scsiAborted;
        }
        else if (result.Result() == ATAResult.ataHangUp)
        {
            scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
        }
        else
        {
            scsiResult = SCSIResult.scsiOk;
        }
    }
    catch (Exception e)
    {
        AtolaLogger.WriteError(e);

        __Result = new SCSIResultWithData(e);

        return;
    }
    finally
    {            
        // On every exit but an exception, the result is rebuilt from scsiResult,
        // transferredBytes, __LBA and __LBCount.
        if (((SCSIResultWithData)__Result).Exception() == null)
            __Result = new SCSIResultWithData(scsiResult, transferredBytes, __LBA, __LBCount);
    }             
}

}
