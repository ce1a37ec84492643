/*
 * Base class for disk commands. It holds the target ATADisk, a millisecond timeout and a start
 * time. It gives subclasses helpers to open and close the device, map a numeric read result to a
 * SCSIResult, and make the channel report an emulated status. It also hands out 2 MiB staging
 * buffers per thread: threads named THREAD_THAT_USES_COMMON_BUFFERS share one static pair, and
 * every other thread gets its own pair, cached in static Hashtables until RemoveBuffers drops it.
 * Subclasses must override run(), which throws here.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.SCSI.SCSIDisk;

import Common.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public abstract class ATADiskCommand extends CommandBase
{
    
/**
 * GetByteBuffer and GetArrayBuffer compare the current thread's name against this value to choose
 * the static common buffers.
 */
public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS";

private static int DEFAULT_COMMAND_TIMEOUT = 600000; // 10 minutes

protected ATADisk __Disk;

/**
 * It is volatile so that a thread polling IsNew sees a Set or MakeOld done by another thread.
 */
protected volatile boolean __IsNew;

// <summary>
// Timeout in milliseconds
// </summary>
protected int __Timeout;

protected long __StartTime;

/**
 * These maps are keyed by the Thread object, not its name, so a thread's buffers stay cached until
 * RemoveBuffers is called for it; Hashtable methods are synchronized.
 */
protected final static Hashtable<Thread, byte[]> __ThreadToArrayBufferMap = new Hashtable<>();
protected final static Hashtable<Thread, ByteBuffer> __ThreadToByteBufferMap = new Hashtable<>();

// <summary>
// Buffers shared by the thread named THREAD_THAT_USES_COMMON_BUFFERS
// </summary>
protected static byte[] __CommonArrayBuffer = new byte[2 * 1024 * 1024];
protected static ByteBuffer __CommonByteBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);

public ATADiskCommand(ATADisk device)
{
    if (device == null)
        throw new IllegalArgumentException("device");

    __Disk = device;

    __Timeout = DEFAULT_COMMAND_TIMEOUT;

    __StartTime = 0;
}

// <summary>
// Determine read result. If error then result is ScsiError, otherwise Ok result.
// </summary>
// <param name="operationResult">Result of read op - value returned by ReadSectors 
// method</param>
protected SCSIResult DetermineSCSIResult(int operationResult, long time)
{
    // Set successful result by default

    SCSIResult result = SCSIResult.scsiOk;

    // Only the sign matters: -5 gives scsiError, while 0 or any positive value gives scsiOk. The
    // time argument is not used.
    if (operationResult < 0) 
    {
        result = SCSIResult.scsiError;
    }

    return result;
}

protected int OpenDevice(boolean readMode, boolean writeMode)
{
    int deviceId = __Disk.OpenDevice(readMode, writeMode);    

    // Only -1 counts as a failure. For a SCSIDisk, the message adds the device letters after "sd".
    if (deviceId == -1) // Failed to open
    {        
        throw new UnsupportedOperationException("Open device error" + (__Disk instanceof SCSIDisk ? ": sd" + ((SCSIDisk)__Disk).DeviceLetters() : ""));        
    }

    return deviceId;
}

protected void CloseDevice(int deviceId)
{
    __Disk.Close(deviceId);
}

protected ByteBuffer GetByteBuffer()
{
    Thread currentThread = Thread.currentThread();

    ByteBuffer result;
        
    // Every thread that carries this name gets the single static buffer.
    if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS))
    {
        result =__CommonByteBuffer;
    }
    else
    {
        result = __ThreadToByteBufferMap.get(currentThread);

        // Allocated lazily, once per thread, as a 2 MiB direct buffer, then reused on later calls
        // from that thread.
        if (result == null)
        {
            result = ByteBuffer.allocateDirect(2 * 1024 * 1024);

            __ThreadToByteBufferMap.put(currentThread, result);
        }
    }

    return result;
}

protected byte[] GetArrayBuffer()
{
    Thread currentThread = Thread.currentThread();

    byte[] result;
        
    if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS))
    {
        result =__CommonArrayBuffer;
    }
    else
    {
        result = __ThreadToArrayBufferMap.get(currentThread);

        if (result == null)
        {
            result = new byte[2 * 1024 * 1024];

            __ThreadToArrayBufferMap.put(currentThread, result);
        }
    }

    return result;
}

protected void SetErrorStatus()
{
    // Passes a fixed status byte to the channel's EmulateStatus; ReadSectorsCommand calls this
    // right after EmulateError when the drive reports an error.
    __Disk.Channel().EmulateStatus((byte)0x01);    
}

@Override
public void run() 
{
    throw new UnsupportedOperationException("Implement in child classes.");
}

public boolean IsNew() { return __IsNew; }

public void MakeOld()
{
    __IsNew = false;
}

/**
 * Drops both of a thread's cached buffers. Without this call, the maps keep them as long as the
 * entry exists; a later call from that thread allocates fresh ones.
 */
public static void RemoveBuffers(Thread thread)
{
    if (thread == null)
        throw new IllegalArgumentException("thread");
    
    __ThreadToArrayBufferMap.remove(thread);
    __ThreadToByteBufferMap.remove(thread);        
}

public int Timeout()
{
    return __Timeout;
}    

public void SetTimeout(int timeout)
{
    __Timeout = timeout;
}

/**
 * For example, a start 2,500,000 ns ago returns 2500 microseconds.
 */
public static long CalculateCommandTime(long startTime)
{
    // Nanoseconds to microseconds

    return (System.nanoTime() - startTime) / 1000;
} 

}
