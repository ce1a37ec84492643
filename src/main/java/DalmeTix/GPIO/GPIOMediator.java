package DalmeTix.GPIO;

import Common.AtolaLogger;
import Common.Helper;
import Common.Pools.ByteArrayPool;

import Communication.BinaryDataFormatter;

import com.google.common.collect.MapMaker;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Provides API for communication with GPIO hardware
 */
public class GPIOMediator {
    private static final int DISKSENSE_GPIO_VENDOR_ID = 0xA71A;
    public static final int DISKSENSE_GPIO_PRODUCT_ID = 0xF320;
    private static final int READ_ENDPOINT_1 = 0x81;
    private static final int WRITE_ENDPOINT_1 = 0x01;
    private static final char GPIO_FIRST_SIGN = 0x47;
    private static final char GPIO_SECOND_SIGN = 0x43;
    private static final byte GET_FEATURE_COMMAND = 0x03;
    private static final byte SET_FEATURE_COMMAND = 0x04;
    protected static final byte POWER_FEATURE = 0x00;
    protected static final byte POWER2_FEATURE = 0x09;
    protected static final byte BUTTON_FEATURE = 0x04;
    private static final byte UNIT_STATE_COMMAND = 0x0C;
    private static final byte UNIT_READY_FEATURE = 0x0E;
    private static final byte SERVICE_BUTTON_FEATURE = 0x0F;
    private static final byte CHANGE_POWER_FEATURE = 0x10;
    private static final byte CHANGE_LED_FEATURE = 0x11;
    private static final int DEFAULT_GPIO_TIMEOUT = 1000;
    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;

    private static final int FEATURE_COMMAND_SIZE = 16;
    private static final int MAX_CONSECUTIVE_ERROR_COUNT = 2;

    public static final int CHANNEL_COUNT = 4;

    private boolean __IsInitialized;

    private final BinaryDataFormatter __Formatter;

    private static volatile GPIOMediator __Instance;
    private static final Object __InstanceLock = new Object();

    private final Object __OperationLock;
    private volatile boolean __IsClientOperationPerforming;
    private volatile boolean __IsServerOperationPerforming;
    private final Object __ServerClientOperationLock;
    private int __ConsecutiveErrors;
    private boolean __IsInitializationErrorLogged;
    private volatile boolean __IsWriteProtectedSource;
    private GPIOEventHandler __EventHandler;

    /**
     * Channels 0 to 3 are preset, so lookups never return null and unboxing in AfterUsbBulkWrite
     * cannot fail for a valid index.
     */
    private final ConcurrentMap<Integer, Boolean> __ChannelToPowerState = new MapMaker().initialCapacity(CHANNEL_COUNT).makeMap();
    private final ByteArrayPool __ByteArrayPool;
    private final ExecutorService __ThreadPool;

    public GPIOMediator() throws GPIOException, IOException {
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            __ChannelToPowerState.put(i, false);
        }

        __Formatter = new BinaryDataFormatter();
        __ByteArrayPool = new ByteArrayPool();
        // A single worker thread runs the async LED tasks one at a time in submission order.
        __ThreadPool = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setDaemon(true).build());
        __OperationLock = new Object();

        SetServerOperationPerforming(false);
        SetClientOperationPerforming(false);

        __ServerClientOperationLock = new Object();

        // A failed native initialization does not throw; the instance is still built with
        // IsInitialized() false.
        Initialize();
    }

    /**
     * Synchronized because it is also called from the write path on any thread.
     */
    private synchronized void Initialize() {
        int result = Native.Initialize(DISKSENSE_GPIO_PRODUCT_ID, DISKSENSE_GPIO_VENDOR_ID);
        __IsInitialized = result == 0;
        __IsInitializationErrorLogged = false;
    }

    private byte[] CreateFeatureCommand(byte featureId) {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];

        UpdateCommandFields(command, featureId);

        return command;
    }

    private synchronized int RunServerCommand(byte[] command) {
        if (command == null)
            throw new IllegalArgumentException("command");

        int result;
        try {
            EnableServerOperationPerforming();

            UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            // The reply is read into the command array itself, so callers take result bytes such
            // as [6] and [7] from it afterwards. If initialization failed, the write returns -1
            // and this read throws UnsupportedOperationException.
            result = UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
        } finally {
            // Clear the server flag even when the write or read throws, or client code waiting on
            // it would spin forever.
            SetServerOperationPerforming(false);
        }

        return result;
    }

    private void EnableServerOperationPerforming() {
        // Server commands wait here until the client flag is cleared, then claim the server flag.
        while (__IsClientOperationPerforming) {
            Helper.ThreadSleep(0, 100000);
        }

        SetServerOperationPerforming(true);
    }

    private boolean IsPowerCommand(byte[] bytes) {
        // Only the feature byte is checked to identify a power command.
        return bytes != null && bytes[5] == CHANGE_POWER_FEATURE;
    }

    /**
     * Frame layout: bytes 0-1 signature, byte 3 fixed 0x01, byte 4 command, byte 5 feature, bytes
     * 6-15 arguments. Byte 2 stays 0.
     */
    private void UpdateCommandFields(byte[] command, byte featureId) {
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;

        command[3] = 0x01;
        command[4] = GET_FEATURE_COMMAND;
        command[5] = featureId;

        for (int i = 6; i < FEATURE_COMMAND_SIZE; i++)
            command[i] = 0x00;
    }

    private int GetResults(byte[] jniResult, byte[] bytes) {
        int result;
        synchronized (__Formatter) {
            //Bytes arrived from JNI, array format: [4 bytes length][results bytes][4 bytes result code]
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            // Reply layout is a 4-byte length, then that many result bytes, then a 4-byte result
            // code. The result bytes are copied over the caller's buffer, so the buffer must hold
            // at least the reported length or arraycopy throws. The cursor skip lands the next
            // read on the trailing code, and Reinitialize resets the shared formatter for the next
            // reply.
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);
            __Formatter.IncreaseDeserializationCursor(arraySize);
            result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
        }
        return result;
    }

    private byte[] SetFeatureCommand(byte featureCode) {
        return SetFeatureCommand(featureCode, false);
    }

    private byte[] SetFeatureCommand(byte featureCode, boolean allocateArrayInPool) {
        byte[] command = allocateArrayInPool ? __ByteArrayPool.Allocate(FEATURE_COMMAND_SIZE) : new byte[FEATURE_COMMAND_SIZE];

        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 0x01;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = featureCode;

        return command;
    }

    private byte GetCommandResult(byte[] command) {
        return command[6];
    }

    private int RunWithRetry(byte[] command) {
        byte[] sent = command.clone();
        int byteCount = RunServerCommand(command);
        // A full exchange returns the whole 16-byte frame; any other count gets exactly one more
        // attempt, with the frame as first sent. The final count is returned unchecked to callers.
        if (byteCount != command.length) {
            //Retry once in case of error return
            System.arraycopy(sent, 0, command, 0, command.length);
            byteCount = RunServerCommand(command);
        }
        return byteCount;
    }

    private byte[] GetUnitState() {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 0x01;
        command[4] = UNIT_STATE_COMMAND;
        RunWithRetry(command);
        return command;
    }

    private boolean IsPowerOn(int channelIndex) {
        if (channelIndex < 0 || channelIndex > 3)
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");

        byte[] executedCommand = GetUnitState();
        // Byte 7 of the unit-state reply is a per-channel power bitmask; for example 0x05 means
        // channels 0 and 2 are on.
        return ((executedCommand[7] >> channelIndex) & 1) == 1;
    }

    public final void SetOperationLed(int channelIndex, boolean value) {
        if (channelIndex < 0 || channelIndex > 3) throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");

        final byte[] cmd = SetFeatureCommand(CHANGE_LED_FEATURE, true);
        // Byte 7 is the bit mask to clear and byte 8 the mask to set; 0x02 is the LED bit. On
        // sends clear 0x00 and set 0x02, and off sends the reverse.
        byte clearState = (byte) (value ? 0x00 : 0x02);
        byte setState = (byte) (value ? 0x02 : 0x00);

        cmd[6] = (byte) channelIndex;
        cmd[7] = clearState;
        cmd[8] = setState;

        RunWithRetry(cmd);

        __ByteArrayPool.Free(cmd);
    }

    /**
     * Returns a system wide singleton instance of the GPIOMediator class.
     */
    public static GPIOMediator Instance() {
        if (__Instance == null) {
            synchronized (__InstanceLock) {
                if (__Instance == null) {
                    try {
                        __Instance = new GPIOMediator();
                    } catch (GPIOException | IOException ex) {
                        // On failure the instance stays null and null is returned. The next call
                        // tries to construct it again.
                        AtolaLogger.WriteCritical(ex);
                    }
                }
            }
        }

        return __Instance;
    }

    /**
     * Write bytes to the endpoint
     * In case of USB error, Writing can be retried again while writing error is resolved.
     *
     * @param gpioProductId GPIO device product ID
     * @param endPoint      endpoint of GPIO device
     * @param bytes         are written to the endpoint
     * @param size          are available to sending
     * @param timeOut       is maximate time of waiting writing
     * @return number of written bytes
     */
    public final int UsbBulkWrite(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut) {
        if (!__IsInitialized) {
            if (!__IsInitializationErrorLogged) {
                AtolaLogger.WriteCritical("Unable to do GPIO writing. GPIO is not initialized");
                __IsInitializationErrorLogged = true;
            }

            //Possibly, GPIO device is reconnected.
            Initialize();
            // No write is attempted. Initialize is retried so a reconnected device can be picked
            // up on a later call.
            return -1;
        }

        int result;
        synchronized (__OperationLock) {
            result = Native.BulkWrite(gpioProductId, endPoint, bytes, size, timeOut);
        }

        if (result < 0) {
            __ConsecutiveErrors++;
            // The counter is never reset by a successful write. The third counted failure
            // reinitializes the device and starts the count again.
            if (__ConsecutiveErrors > MAX_CONSECUTIVE_ERROR_COUNT) {
                AtolaLogger.WriteWarning("Reloading GPIO...");
                Initialize();
                __ConsecutiveErrors = 0;
            }
        }

        // Runs whatever the write result, so the power map and events follow the requested state,
        // not a confirmed one.
        AfterUsbBulkWrite(bytes);

        return result;
    }

    /**
     * Reads bytes from the endpoint
     *
     * @param gpioProductId GPIO device product ID
     * @param endPoint      endpoint of GPIO device
     * @param bytes         buffer for read data
     * @param size          size of the buffer
     * @param timeOut       is maximate time of waiting reading
     * @return number of read bytes
     */
    public final int UsbBulkRead(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut) {
        if (!__IsInitialized)
            throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");

        byte[] jniResult;
        synchronized (__OperationLock) {
            jniResult = Native.BulkRead(gpioProductId, endPoint, bytes, size, timeOut);
        }

        // Read the command type before GetResults, because the reply overwrites this same buffer,
        // including byte 4.
        byte commandType = bytes[4];
        int result = GetResults(jniResult, bytes);
        AfterUsbBulkRead(bytes, commandType);
        return result;
    }

    private void AfterUsbBulkWrite(byte[] bytes) {
        if (IsPowerCommand(bytes)) {
            boolean isOn = bytes[7] == 1;
            int channelIndex = bytes[6];
            if (__EventHandler != null) {
                // Events fire only on a change of state. Every channel starts false, so the first
                // power-on command for a channel always raises an event.
                if (isOn && !__ChannelToPowerState.get(channelIndex)) {
                    __EventHandler.OnPowerChange(channelIndex, true);
                } else if (!isOn && __ChannelToPowerState.get(channelIndex)) {
                    __EventHandler.OnPowerChange(channelIndex, false);
                }
            }
            __ChannelToPowerState.put(channelIndex, isOn);
        }
    }

    public void SetUnitReady(boolean isReady) {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 0x01;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = UNIT_READY_FEATURE;
        command[6] = (byte) (isReady ? 0x01 : 0x00);

        // Sent once, without the retry used for power and LED commands.
        RunServerCommand(command);
    }

    /**
     * Gets a value indicating whether GPIO operation is performed by client
     */
    public final boolean IsClientOperationPerforming() {
        return __IsClientOperationPerforming;
    }

    /**
     * Sets a value indicating whether GPIO operation is performed by client
     *
     * @param value value to set
     */
    public final void SetClientOperationPerforming(boolean value) {
        __IsClientOperationPerforming = value;
    }

    /**
     * Gets a value indicating whether GPIO operation is performed by server
     */
    public final boolean IsServerOperationPerforming() {
        return __IsServerOperationPerforming;
    }

    /**
     * Sets a value indicating whether GPIO operation is performed by server
     *
     * @param value value to set
     */
    public final void SetServerOperationPerforming(boolean value) {
        __IsServerOperationPerforming = value;
    }

    /**
     * Stops GPIO.
     */
    public void Stop() {
        Native.Close(DISKSENSE_GPIO_PRODUCT_ID);
    }

    public boolean IsInitialized() {
        return __IsInitialized;
    }

    /**
     * Gets object for syncronization client-server operations
     */
    public final Object ServerClientOperationLock() {
        return __ServerClientOperationLock;
    }

    /**
     * Checks state of block write feature at unit.
     *
     * @return Block write state
     */
    public final boolean IsWriteProtectedSource() {
        return __IsWriteProtectedSource;
    }

    /**
     * Allows to continue further GPIO operations after critical failed operation (reboot or etc.).
     */
    public void ResetOperations() {
        SetClientOperationPerforming(false);
        SetServerOperationPerforming(false);
    }

    /**
     * Returns a value indicating whether the hard reset button was pressed
     */
    public boolean HardResetButtonPressed() {
        byte[] cmd = CreateFeatureCommand(SERVICE_BUTTON_FEATURE);
        RunServerCommand(cmd);
        // The device answers in byte 6 of the reply; 1 means pressed.
        byte result = GetCommandResult(cmd);
        return result == 1;
    }

    public boolean SourceDevicePower() {
        // Channel 0 is the source device.
        return IsPowerOn(0);
    }

    public boolean DevicePower(int channelIndex) {
        return IsPowerOn(channelIndex);
    }

    /**
     * Sets state of power of the source device.
     */
    public void SetSourceDevicePower(boolean value){
        SetPower(0,value);
    }

    public void SetPower(int channelIndex, boolean value) {
        if (channelIndex < 0 || channelIndex > 3)
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");

        byte[] cmd = SetFeatureCommand(CHANGE_POWER_FEATURE, true);
        cmd[6] = (byte) channelIndex;
        cmd[7] = (byte) (value ? 0x01 : 0x00);
        RunWithRetry(cmd);
        __ByteArrayPool.Free(cmd);
    }

    public Future SetOperationLedAsync(final boolean enable, final byte channelIndex, final Future previousTask) {
        return __ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (previousTask != null) {
                    // Polls until the previous task finishes; a cancelled task also counts as
                    // done.
                    while (!previousTask.isDone()) {
                        Helper.ThreadSleep(0, 10);
                    }
                }
                SetOperationLed(channelIndex, enable);
            }
        });
    }

    /**
     * Attaches implementation of GPIOEventHander interface to process GPIO events
     */
    public void AttachEventHander(GPIOEventHandler handler) {
        __EventHandler = handler;
    }

    public byte GetCheckCircuit() {
        byte[] res =GetUnitState();
        // Raw byte 9 of the unit-state reply, returned without interpretation.
        return res[9];
    }

    private void AfterUsbBulkRead(byte[] bytes, byte commandType) {
        if (commandType == UNIT_STATE_COMMAND) {
            // Write protection is bit 0 of reply byte 6. It is refreshed only as a side effect of
            // a unit-state read, such as IsPowerOn or GetCheckCircuit.
            __IsWriteProtectedSource = (bytes[6] & 1) == 1;
        }
    }
}
