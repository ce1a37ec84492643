package Common;

import Common.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Result of a SCSI command: its code, the data buffer it used and what was taken from it.
 */
public class Result {

    public static final Result Error = new Result(SCSIResult.scsiError);
    public static final Result OK = new Result(SCSIResult.scsiOk);

    private final SCSIResult __SCSIResult;
    private byte[] __Bytes;
    private final ByteBuffer __DataBuffer;
    private final int __DataBufferSize;
    private long __NumberResult;
    private long __ElapsedTimeInNs;

    public Result(boolean ok) {
        this(ok ? SCSIResult.scsiOk : SCSIResult.scsiError);
    }

    public Result(SCSIResult result) {
        this(result, new byte[0], null, 0);
    }

    public Result(SCSIResult result, byte[] bytes, ByteBuffer dataBuffer, int dataBufferSize) {
        __SCSIResult = result;
        __Bytes = bytes;
        __DataBuffer = dataBuffer;
        __DataBufferSize = dataBufferSize;
    }

    public boolean OK() {
        return __SCSIResult == SCSIResult.scsiOk;
    }

    /**
     * Every failure that is neither an abort nor a timeout, power loss included.
     */
    public boolean Error() {
        return !OK() && !Aborted() && !Timeout();
    }

    public boolean Aborted() {
        return __SCSIResult == SCSIResult.scsiAborted;
    }

    public boolean Timeout() {
        return __SCSIResult == SCSIResult.scsiTimeout;
    }

    public SCSIResult SCSIResult() {
        return __SCSIResult;
    }

    public ByteBuffer DataBuffer() {
        return __DataBuffer;
    }

    public byte[] Bytes() {
        return __Bytes;
    }

    /**
     * Takes the transferred data out of the data buffer, from its current position.
     */
    public void SetBytesResult() {
        __Bytes = Helper.GetBytesFromByteBuffer(__DataBuffer, __DataBufferSize);
    }

    public long NumberResult() {
        return __NumberResult;
    }

    public void SetNumberResult(long value) {
        __NumberResult = value;
    }

    public long ElapsedTime(TimeUnit unit) {
        return unit.convert(__ElapsedTimeInNs, TimeUnit.NANOSECONDS);
    }

    public void SetElapsedTimeInNs(long value) {
        __ElapsedTimeInNs = value;
    }
}
