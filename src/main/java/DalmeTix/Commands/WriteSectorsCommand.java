/*
 * Writes LBCount standard-size sectors at an LBA, from either a byte array or a copy buffer, and
 * leaves a SCSIResultWithData in Result. run holds the disk's channel command lock while it opens
 * the device, stages the data and calls DoWriteSectors, then records the outcome with the disk.
 * Set readies an instance for reuse, and Data returns the written bytes.
 */
package DalmeTix.Commands;

import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Writes through an opened device handle while holding the disk's channel command lock, the way
 * ReadSectorsCommand reads. The data comes from a byte array or from a copy buffer.
 */
public class WriteSectorsCommand extends ATADiskCommand
{

protected long __LBA;
protected int __LBCount;

/**
 * When not null it is the data source and __ByteData is ignored; a Free buffer makes run return
 * without writing.
 */
protected CopyBuffer __CopyBuffer;

/**
 * Used only when there is no copy buffer; it must hold at least LBCount sectors, since run copies
 * that many bytes from it.
 */
protected byte[] __ByteData;

public WriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int timeout)
{
    super(device);

    __ByteData = byteData;
    __LBA = LBA;
    __LBCount = LBCount;
    __Timeout = timeout;
    __IsNew = true;
}

public WriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
{
    this(device, (byte[])null, LBA, LBCount, timeout);

    __CopyBuffer = copyBuffer;
}

/**
 * Prepares the command for reuse with another copy buffer.
 */
public void Set(CopyBuffer copyBuffer, long LBA, int LBCount)
{
    __IsNew = true;
    // Result reads null again until the next run sets it; the timeout set at construction is kept.
    __Result = null;
    __CopyBuffer = copyBuffer;
    __ByteData = null;
    __LBA = LBA;
    __LBCount = LBCount;
}

/**
 * The buffer to write from: a static copy buffer is written as it is; array data is copied into
 * the thread's buffer.
 */
@Override
protected ByteBuffer GetByteBuffer()
{
    ByteBuffer buffer = super.GetByteBuffer();

    if (__CopyBuffer == null)
        return buffer;

    if (__CopyBuffer.IsStaticByteBuffer())
        return __CopyBuffer.ByteBuffer();

    buffer.position(0);

    // Exactly LBCount sectors are copied into the base buffer, which is then rewound so the write
    // starts at offset zero.
    buffer.put(__CopyBuffer.ByteData(), 0, __LBCount * ATAConstants.STANDARD_SECTOR_SIZE);

    buffer.position(0);

    return buffer;
}

@Override
public void run()
{
    SCSIResultWithData res = new SCSIResultWithData(SCSIResult.Postponed, 0, __LBA, __LBCount);

    // A Free copy buffer means nothing is written.
    if (__CopyBuffer != null && __CopyBuffer.IsFree())
    {
        __Result = res;

        return;
    }

    __Result = res;

    synchronized(__Disk.ChannelCommandLock())
    {
        try
        {
            int deviceId;

            try
            {
                deviceId = OpenDevice(false, true);
            }
            catch (Exception e)
            {
                AtolaLogger.WriteError(e);

                // The channel power result decides the outcome: scsiOk power means the device is
                // reported disabled, and any other power result is passed on.
                SCSIResult powerRes = __Disk.GetPowerOnChannel();

                __Result = new SCSIResultWithData(powerRes == SCSIResult.scsiOk ? SCSIResult.scsiLinuxDeviceDisabled : powerRes, 0, __LBA, __LBCount);

                return;
            }

            int transferSize = __LBCount * ATAConstants.STANDARD_SECTOR_SIZE;

            ByteBuffer byteBuffer = GetByteBuffer();

            if (transferSize > byteBuffer.capacity())
                throw new UnsupportedOperationException("WriteSectorsCommand: transferSize > byteBuffer.capacity()");

            if (__CopyBuffer == null)
            {
                byteBuffer.position(0);

                byteBuffer.put(__ByteData, 0, transferSize);

                byteBuffer.position(0);
            }

            __StartTime = System.nanoTime();

            // Example: 0 for 8 sectors gives scsiOk with 8 × STANDARD_SECTOR_SIZE bytes; any other
            // value gives scsiError with 0 bytes.
            int writeResult = __Disk.DoWriteSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), __LBA, __LBCount);

            // Zero means every sector was written.
            res = new SCSIResultWithData(writeResult == 0 ? SCSIResult.scsiOk : SCSIResult.scsiError,
                    writeResult == 0 ? transferSize : 0, __LBA, __LBCount);

            __Result = res;
        }
        catch (Exception e)
        {
            AtolaLogger.WriteError(e);

            __Result = new SCSIResultWithData(e);
        }
        finally
        {
            // This is recorded before the abort check, so the disk keeps the write's own status
            // even when this command reports scsiAborted.
            __Disk.SetLastWriteResult(((SCSIResultWithData)__Result).SCSIResult());

            if (__Disk.IsAborted())
            {
                // The abort is cancelled once seen, and the result becomes scsiAborted with zero
                // bytes, whatever the write did.
                __Disk.CancelAbortCurrentOperation();

                __Result = new SCSIResultWithData(SCSIResult.scsiAborted, 0, __LBA, __LBCount);
            }
        }
    }
}

/**
 * The bytes this command writes.
 */
public byte[] Data()
{
    int size = __LBCount * ATAConstants.STANDARD_SECTOR_SIZE;

    if (__CopyBuffer == null)
        return Arrays.copyOf(__ByteData, size);

    if (!__CopyBuffer.IsStaticByteBuffer())
        return Arrays.copyOf(__CopyBuffer.ByteData(), size);

    byte[] result = new byte[size];

    // A duplicate has its own position, so rewinding and reading it leaves the copy buffer's
    // position unchanged.
    ByteBuffer buffer = __CopyBuffer.ByteBuffer().duplicate();

    buffer.rewind();

    buffer.get(result);

    return result;
}

public long LBA()
{
    return __LBA;
}

public int LBCount()
{
    return __LBCount;
}

public CopyBuffer CopyBuffer()
{
    return __CopyBuffer;
}

}
