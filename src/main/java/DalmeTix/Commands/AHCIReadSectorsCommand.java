/*
 * Reads sectors from an AHCI-attached disk into a CopyBuffer, overriding the parent's run() that
 * opens a device and calls DoReadSectors. run() allocates the buffer and marks it Postponed, waits
 * for the drive to become ready, then issues either a one-sector long read or FIS reads through
 * the disk's AHCIChannel. LBA28 requests larger than the per-command sector limit are split by
 * ReadInPortions. The channel's status and error bytes after the transfer go into the result. The
 * finally block records the last read result, turns a pending abort into scsiAborted and stores
 * the elapsed time. The fields that Set() fills in the parent must be in place before run().
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATACommands;
import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class AHCIReadSectorsCommand extends ReadSectorsCommand 
{

/**
 * Each ReadInPortions call resets and starts it, and its finally block stops it, so the elapsed
 * time covers only the current portioned read.
 */
private final Stopwatch __Stopwatch = Stopwatch.createUnstarted();

public AHCIReadSectorsCommand(ATADisk device)
{
    super(device);
}             

/**
 * Splits an LBA28 read that exceeds MAX_LBA28_SECTOR_COUNT into consecutive commands on the same
 * buffer, advancing the LBA and the byte offset after each one. For example, with __LBCount equal
 * to twice the maximum plus 10, three commands run: max sectors at __LBA, max at __LBA + max, then
 * 10 at byte offset 2 * max * STANDARD_SECTOR_SIZE.
 */
private ATAResultWithData ReadInPortions(byte ataCommand, ByteBuffer byteBuffer)
{
    AHCIChannel channel = ((AHCIDisk)__Disk).AHCIChannel();

    long lba = __LBA;
    long offset = 0;
    int readSectors = 0;

    long stopwatchTime = 0;                

    __Stopwatch.reset();
    __Stopwatch.start();

    try
    {                
        while (readSectors < __LBCount)
        {                        
            int sectorsToRead = Math.min(ATAConstants.MAX_LBA28_SECTOR_COUNT, __LBCount - readSectors);

            // Each portion gets only what remains of the overall timeout. With __Timeout 20000 and
            // 7000 ms already spent, the next command is given 13000 ms.
            ATAResultWithData res = channel.RunFisRead(ataCommand, byteBuffer, lba, sectorsToRead, offset, sectorsToRead * ATAConstants.STANDARD_SECTOR_SIZE, (int)(__Timeout - stopwatchTime));            
            
            stopwatchTime = __Stopwatch.elapsed(TimeUnit.MILLISECONDS);                

            // A failed portion's result is returned as it is, so the caller sees that portion's
            // status and sector info, not a running total.
            if (!res.IsOK()) 
                return res;

            // Even a successful portion counts as a timeout once the total budget is spent. The
            // reported size then covers only the earlier portions, because readSectors has not yet
            // been advanced.
            if (stopwatchTime > __Timeout)
                return new ATAResultWithData(ATAResult.ataDRQTimeout, __Stopwatch.elapsed(TimeUnit.NANOSECONDS), readSectors * ATAConstants.STANDARD_SECTOR_SIZE);

            lba += sectorsToRead;
            offset += sectorsToRead * ATAConstants.STANDARD_SECTOR_SIZE;

            readSectors += sectorsToRead;
        }

        // On success the time is reported in nanoseconds; run() divides it by 1000.
        return new ATAResultWithData(ATAResult.ataOk, __Stopwatch.elapsed(TimeUnit.NANOSECONDS), __LBCount * ATAConstants.STANDARD_SECTOR_SIZE);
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

    ATAResultWithData result = null;

    CopyBuffer copyBuffer = null;

    try
    {                
        // In source-to-target imaging mode the allocation covers every imaging target and ignores
        // the count from SetAllocationCount.
        copyBuffer = GetCopyBuffer(__Disk.IsInImagingSourceToTargetMode() ? __Disk.ImagingTotalTargetCount() : __AllocationCount);
    }
    catch (CopyBufferAllocationException ex)
    {
        AtolaLogger.WriteCritical(ex);

        // If allocation fails, __Result gets a fresh CopyBuffer that carries the exception, so
        // callers still find a CopyBuffer there.
        __Result = new CopyBuffer(new SCSIResultWithData(ex));

        return;
    }

    // The buffer is published before any I/O and holds a Postponed result, so every later return
    // leaves __Result pointing at it.
    __Result = copyBuffer;

    SCSIResultWithData res = new SCSIResultWithData(SCSIResult.Postponed, 0);

    copyBuffer.Fill(res, 0);

    boolean isOperationCompleted = false;

    try
    {                
        int transferSize =  __LBCount * ATAConstants.STANDARD_SECTOR_SIZE;

        copyBuffer.ByteBuffer().position(0);

        byte ataCommand = disk.DetermineReadCommand(__Mode == IOMode.DMA);

        // The drive must report ready before the command is issued. If it does not, the status is
        // read immediately so that the zero-data timeout result still carries the drive's status
        // and error bytes.
        ATAResult waitRes = disk.WaitRDY(AHCIDisk.PRE_READ_WRITE_TIMEOUT);
        if (waitRes != ATAResult.ataOk)
        {
            ATAStatus status = disk.ReadStatusImmediate();

            res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, 0, status);                            

            return;
        }
        
        if (__UseReadLong)
        {                            
            // Long reads are limited to one sector; a larger count throws, and the catch below
            // turns that into an exception result.
            if (__LBCount > 1)
                throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                                
            result = __Disk.ReadLong(__LBA, __Timeout);

            // The data is put at position 0 and the position is then reset, so readers of the
            // buffer start at the first byte.
            copyBuffer.ByteBuffer().put(result.Data());

            copyBuffer.ByteBuffer().position(0);                       
        }
        else
        {       
            // Reads are split only when the chosen command is LBA28 and the count exceeds its
            // per-command limit; otherwise the whole count goes in one FIS.
            if (ATACommands.IsLba28(ataCommand) && __LBCount > ATAConstants.MAX_LBA28_SECTOR_COUNT)
            {
                result = ReadInPortions(ataCommand, copyBuffer.ByteBuffer());
            }
            else
                result = channel.RunFisRead(ataCommand, copyBuffer.ByteBuffer(), __LBA, __LBCount, 0, transferSize, __Timeout);                
        }

        // The status is taken from the channel state left by the last command, not from the result
        // object.
        ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());

        if (result.IsTimeout())
        {
            res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, (int)result.SectorInfo(), status);
            return;
        }
        else
        {    
            // A drive error still counts as completed, so its time is recorded; a timeout does
            // not.
            isOperationCompleted = true;

            if (result.IsError())                    
            {
                res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, (int)result.SectorInfo(), status);                            

                // Makes the channel report an emulated status to later readers of the disk.
                SetErrorStatus();

                return;
            }
            else
            {
                res = Helper.ConvertToSCSIResultWithData(result);

                res.SetStatus(status.StatusByte(), status.ErrorByte());                        

                copyBuffer.FillStaticByteBuffer(res, transferSize);
            }
        }     
    }
    catch (Exception e)
    {
        AtolaLogger.WriteError(e);

        res = new SCSIResultWithData(e);

        copyBuffer.Fill(res, 0);

        __Result = copyBuffer;

        return;
    }
    finally
    {            
        // This runs on every exit after allocation, including the exception path, so the disk
        // always receives the outcome of this read.
        __Disk.SetLastReadResult(res.SCSIResult());

        // A pending abort overrides whatever result was stored and is cleared here, so it affects
        // only one command.
        if (__Disk.IsAborted())
        {
            __Disk.CancelAbortCurrentOperation();

            res = new SCSIResultWithData(SCSIResult.scsiAborted, 0);

            copyBuffer.Fill(res, 0);
        }

        // Dividing result.Time() by 1000 turns the nanoseconds reported by ReadInPortions into
        // microseconds. result stays null when the ready wait failed.
        if (isOperationCompleted && result != null)
            copyBuffer.Result().SetLongResult(result.Time() / 1000);                
    }    
}    

}
