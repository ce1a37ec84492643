/*
 * Reads a run of sectors through the generic device path into a CopyBuffer obtained from
 * CopyBufferManager, and provides the result helpers that the AHCI read command reuses. Set()
 * loads the LBA, count, mode, timeout and long-read flag and resets the allocation count, so it
 * must come before SetAllocationCount and run(). run() holds the disk's channel command lock for
 * the whole transfer: it opens the device, issues a long read or DoReadSectors, decodes the packed
 * result word into a status, and stores either data or a zero-data result in the buffer that
 * __Result points to. Its finally block rechecks power on IDE bridge disks, records the last read
 * result, applies a pending abort and stores the command time in microseconds.
 */
package DalmeTix.Commands;

import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.IDEBridge.IDEBridgeDisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class ReadSectorsCommand extends ATADiskCommand
{
    
protected final static int DEFAULT_TIMEOUT = 20000;

// Logical block address and block count
protected long __LBA;
protected int __LBCount;

protected IOMode __Mode;

protected boolean __UseReadLong;

/**
 * This is the number of buffers run() asks CopyBufferManager for; Set() puts it back to 1.
 */
protected int __AllocationCount = 1;

     
public ReadSectorsCommand(ATADisk device)
{
    super(device);
}

/**
 * Prepares the object for reuse: it marks the command new, clears the previous result and resets
 * __AllocationCount to 1, so SetAllocationCount has to follow Set.
 */
public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong)
{
    __IsNew = true;

    __Result = null;

    __LBA = LBA;
    __LBCount = LBCount;   

    __Timeout = timeOut;

    __Mode = mode;

    __UseReadLong = useReadLong;                
    
    __AllocationCount = 1;
}

public void SetAllocationCount(int allocCount)
{
    // In source-to-target imaging with reading in the cache thread, the request is ignored; run()
    // then sizes the allocation from ImagingTotalTargetCount.
    if (__Disk.IsInImagingSourceToTargetMode() && __Disk.IsReadInCacheThread())
        return;
    
    __AllocationCount = allocCount;
}

@Override
public void run()
{                        
    CopyBuffer copyBuffer = null;
    
    try
    {
        copyBuffer = GetCopyBuffer(__Disk.IsInImagingSourceToTargetMode() ? __Disk.ImagingTotalTargetCount() : __AllocationCount);
    }
    catch (CopyBufferAllocationException ex)
    {
        AtolaLogger.WriteCritical(ex);

        __Result = new CopyBuffer(new SCSIResultWithData(ex));
        
        return;
    }

    __Result = copyBuffer;

    SCSIResultWithData res = new SCSIResultWithData(SCSIResult.Postponed, 0);        

    copyBuffer.Fill(res, 0);

    boolean isOperationCompleted = false;

    long time = 0;

    // Everything below, including the finally block, runs under the disk's channel command lock,
    // so no other code holding that lock can interleave with this read.
    synchronized(__Disk.ChannelCommandLock())
    {
        try
        {                                        
            int deviceId = 0;
            
            try
            {
                deviceId = OpenDevice(true, false);
            }
            catch (Exception e)
            {
                AtolaLogger.WriteError(e);                    
                
                // A failed open is reported as source or target power off when the channel says
                // so, and as scsiLinuxDeviceDisabled otherwise.
                SCSIResult powerRes = __Disk.GetPowerOnChannel();
                
                if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
                    res = new SCSIResultWithData(powerRes, 0);
                else
                    res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                
                // In imaging or byte-buffer mode the buffer keeps the result. Otherwise it is
                // freed and the result travels in a fresh CopyBuffer.
                if (__Disk.IsInImagingSourceToTargetMode() || __Disk.IsInByteBufferUsageMode())
                    copyBuffer.FillStaticByteBuffer(res, 0);
                else
                {
                    copyBuffer.Free();

                    // Outside imaging and byte-buffer modes, the allocated buffer is released and
                    // the result travels in a fresh CopyBuffer.
                    __Result = copyBuffer = new CopyBuffer(res);
                }
                
                return;
            }

            int transferSize = __LBCount * ATAConstants.STANDARD_SECTOR_SIZE;

            ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
            
            byteBuffer.position(0);

            // A transfer larger than the buffer is rejected before timing starts, and the
            // exception ends in the outer catch.
            if (transferSize > byteBuffer.capacity())
                throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");

            // The measured time covers only the read itself, not the allocation or the device
            // open.
            __StartTime = System.nanoTime();

            ATAStatus status;        
            
            int readResult;
        
            if (__UseReadLong)
            {
                if (__LBCount > 1)
                    throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                                
                ATAResultWithData readLongRes = __Disk.ReadLong(__LBA, __Timeout);

                status = __Disk.ReadStatusImmediate(); 

                // readResult is 0 for a long read, so an error result here carries 0 as its read
                // result.
                readResult = 0;
                
                byteBuffer.put(readLongRes.Data());

                byteBuffer.position(0);                       
            }
            else
            {
                __Disk.Channel().TurnOnIRQ();

                boolean useDMA = __Mode.equals(IOMode.DMA);

                readResult = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __Timeout);

                // Low byte holds the status register, the next byte the error register
                status = new ATAStatus((byte)(readResult & 0xff), (byte)(readResult >> 8));                

                // Bit 16 flags a timeout. For example, 0x10051 has it set and becomes scsiTimeout;
                // 0x0451 does not, and splits into status 0x51 and error 0x04.
                int timeoutBit = 65536;

                if ((readResult & timeoutBit) == timeoutBit) 
                {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, readResult, status);

                    return;
                }
                else if (readResult < 0)
                {                                                
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, readResult, status);

                    return;
                }                               
            }   

            // Reached only when the drive answered, so both success and a drive error get their
            // time recorded.
            isOperationCompleted = true;

            time = CalculateCommandTime(__StartTime);

            // On a drive error the result holds no data, the error byte is forwarded with
            // EmulateError, and the channel status is set to error.
            if (status.Error)                    
            {
                res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, readResult, status);                

                __Disk.Channel().EmulateError(status.ErrorByte());

                SetErrorStatus();

                return;
            }
            else
            {
                // On success the result wraps the buffer's byte array with transferSize bytes and
                // the drive's status and error bytes.
                res = new SCSIResultWithData(SCSIResult.scsiOk, copyBuffer.ByteData(), transferSize);

                res.SetStatus(status.StatusByte(), status.ErrorByte());                        

                copyBuffer.FillStaticByteBuffer(res, transferSize);
                                    
                __Result = copyBuffer;

                return;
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
            // On an IDE bridge, any non-OK outcome is rechecked against channel power, so a drive
            // that lost power reports source or target power off instead of the raw failure.
            if (__Disk instanceof IDEBridgeDisk && res.SCSIResult() != SCSIResult.scsiOk)
            {
                SCSIResult powerRes = __Disk.GetPowerOnChannel();

                if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
                {
                    res = new SCSIResultWithData(powerRes, 0);

                    copyBuffer.FillStaticByteBuffer(res, 0);
                }
            }                    

            // The disk's last read result is recorded here, before any abort below replaces the
            // result.
            __Disk.SetLastReadResult(res.SCSIResult());

            // A pending abort overrides the stored result and is cleared, so it affects only this
            // command.
            if (__Disk.IsAborted())
            {
                __Disk.CancelAbortCurrentOperation();

                res = new SCSIResultWithData(SCSIResult.scsiAborted, 0);

                copyBuffer.Fill(res, 0);
            }

            // This reads the result actually stored in the buffer, which the branches above may
            // have replaced, and logs device-disabled reads with their LBA range.
            if (SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.Result().SCSIResult()))
            {
                AtolaLogger.Write(true, __LBA, __LBCount, "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
            }

            if (isOperationCompleted)
            {
                if (copyBuffer.Result() == null)
                    throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");

                // The time, in microseconds, comes from CalculateCommandTime and is written only
                // for completed reads.
                copyBuffer.Result().SetLongResult(time);
            }
        }
    }
}    

/**
 * Copies transferSize bytes from the buffer's current position into the CopyBuffer's byte array,
 * advancing the position by that amount, then records them together with the result.
 */
protected void FillByteArrayFromByteBuffer(ByteBuffer byteBuffer, CopyBuffer copyBuffer, int transferSize, SCSIResultWithData res)
{
    byteBuffer.get(copyBuffer.ByteData(), 0, transferSize);

    copyBuffer.FillByteArray(res, transferSize);
}

/**
 * Builds a result with no data that still keeps readCommandResult and the drive's status and error
 * bytes, stores it with size 0 and publishes the buffer as __Result. Callers keep the returned
 * result so their finally blocks can report its SCSIResult.
 */
protected SCSIResultWithData SetZeroDataResult(CopyBuffer copyBuffer, SCSIResult scsiResult, int readCommandResult, ATAStatus status)
{                    
    SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);
    
    res.SetStatus(status.StatusByte(), status.ErrorByte());

    copyBuffer.FillStaticByteBuffer(res, 0);
    
    __Result = copyBuffer;
    
    return res;
}

/**
 * Rejects zero or negative counts and leaves allocation to the CopyBufferManager singleton, which
 * can throw CopyBufferAllocationException.
 */
protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException
{
    if(allocationCount <= 0)
        throw new IllegalArgumentException("allocationCount <= 0");

    CopyBuffer buffer = CopyBufferManager.Instance().Allocate(allocationCount, __Disk);

    return buffer; 
}

public long LBA()
{
    return __LBA;
}

public int LBCount()
{
    return __LBCount;
}

}
