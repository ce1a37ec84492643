/*
 * Carries the outcome of a SCSI command. It holds the result code, the bytes processed and
 * optional data, with a long result and an integer subresult. It also keeps an exception when the
 * failure came from one. Every public constructor passes through the private one. The exception
 * overload records scsiError with no data and zero counts.
 */
package Common;

import Common.Enums.SCSIResult;

/**
 * LongResult is an LBA or a raw command result, IntegerSubresult a sector count, depending on the
 * command that made it.
 */
public class SCSIResultWithData {

    private final SCSIResult __SCSIResult;
    private final int __BytesProcessed;
    private long __LongResult;
    private final int __IntegerSubresult;
    private final byte[] __Data;
    private final Exception __Exception;
    private byte __Status;
    private byte __Error;

    public SCSIResultWithData(SCSIResult result, int bytesProcessed) {
        this(result, null, bytesProcessed, 0L, 0, null);
    }

    public SCSIResultWithData(SCSIResult result, int bytesProcessed, long longResult, int integerSubresult) {
        this(result, null, bytesProcessed, longResult, integerSubresult, null);
    }

    public SCSIResultWithData(SCSIResult result, byte[] data, int bytesProcessed) {
        this(result, data, bytesProcessed, 0L, 0, null);
    }

    public SCSIResultWithData(Exception exception) {
        this(SCSIResult.scsiError, null, 0, 0L, 0, exception);
    }

    private SCSIResultWithData(SCSIResult result, byte[] data, int bytesProcessed, long longResult,
            int integerSubresult, Exception exception) {
        __SCSIResult = result;
        __Data = data;
        __BytesProcessed = bytesProcessed;
        __LongResult = longResult;
        __IntegerSubresult = integerSubresult;
        __Exception = exception;
    }

    public SCSIResult SCSIResult() {
        return __SCSIResult;
    }

    public long LongResult() {
        return __LongResult;
    }

    /**
     * The long result is the only value-bearing field, apart from the status bytes, that can
     * change after construction.
     */
    public void SetLongResult(long value) {
        __LongResult = value;
    }

    public int IntegerSubresult() {
        return __IntegerSubresult;
    }

    public int BytesProcessed() {
        return __BytesProcessed;
    }


    public Exception Exception() {
        return __Exception;
    }

    /**
     * Stores the raw ATA status and error register bytes, which stay zero until this is called.
     */
    public void SetStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
    }



    /**
     * Copies every field except the data array, which is null in the copy; the status and error
     * bytes are set afterwards because the constructor does not take them.
     */
    public SCSIResultWithData CloneWithoutData() {
        SCSIResultWithData result = new SCSIResultWithData(__SCSIResult, null, __BytesProcessed, __LongResult,
                __IntegerSubresult, __Exception);
        result.SetStatus(__Status, __Error);
        return result;
    }
}
