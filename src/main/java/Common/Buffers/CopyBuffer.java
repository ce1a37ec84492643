package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Data of one read with its result. The data lies in the direct ByteBuffer (static byte buffer
 * type) or in the byte array. A pooled buffer stays in use until each of the consumers it was
 * allocated for has freed it.
 */
public class CopyBuffer {

    private final ByteBuffer __ByteBuffer;
    private byte[] __ByteData;
    private SCSIResultWithData __Result;
    private int __DataSize;
    private boolean __IsStaticByteBuffer;
    private CopyBufferState __State = CopyBufferState.Used;
    private int __AllocationCount = 1;
    private Object __Owner;

    /**
     * A buffer that carries only a result.
     */
    public CopyBuffer(SCSIResultWithData result) {
        __ByteBuffer = ByteBuffer.allocateDirect(0);
        __Result = result;
    }

    public CopyBuffer(int capacity) {
        __ByteBuffer = ByteBuffer.allocateDirect(capacity);
    }

    void Take(int allocationCount, Object owner) {
        __State = CopyBufferState.Used;
        __AllocationCount = allocationCount;
        __Owner = owner;
        __Result = null;
        __DataSize = 0;
        __IsStaticByteBuffer = false;
    }

    /**
     * One consumer is done; the last one makes the buffer free.
     */
    void Release(boolean all) {
        __AllocationCount = all ? 0 : __AllocationCount - 1;
        if (__AllocationCount <= 0) {
            __State = CopyBufferState.Free;
            __Owner = null;
        }
    }

    Object Owner() {
        return __Owner;
    }

    public void Fill(SCSIResultWithData result, int dataSize) {
        __Result = result;
        __DataSize = dataSize;
    }

    public void FillStaticByteBuffer(SCSIResultWithData result, int dataSize) {
        Fill(result, dataSize);
        __IsStaticByteBuffer = true;
    }

    public void FillByteArray(SCSIResultWithData result, int dataSize) {
        Fill(result, dataSize);
        __IsStaticByteBuffer = false;
    }

    public void Free() {
        CopyBufferManager.Instance().Free(this);
    }

    public boolean IsFree() {
        return __State == CopyBufferState.Free;
    }

    public CopyBufferState State() {
        return __State;
    }

    public SCSIResultWithData Result() {
        return __Result;
    }

    public ByteBuffer ByteBuffer() {
        return __ByteBuffer;
    }

    public synchronized byte[] ByteData() {
        if (__ByteData == null) {
            __ByteData = new byte[__ByteBuffer.capacity()];
        }
        return __ByteData;
    }

    public boolean IsStaticByteBuffer() {
        return __IsStaticByteBuffer;
    }

    public void SetStaticByteBufferType() {
        __IsStaticByteBuffer = true;
    }

    public int DataSize() {
        return __DataSize;
    }
}
