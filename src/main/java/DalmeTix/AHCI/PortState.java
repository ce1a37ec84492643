/*
 * Keeps a snapshot of one AHCI port's registers in a 128-byte little-endian direct buffer that the
 * native layer fills on Update. Every accessor reads this snapshot, so values stay stale until
 * Update is called again. The 32-bit getters read fixed offsets 0 through 64, and the status and
 * error bytes are the low two bytes of the task file data. Private bit helpers decode the status
 * byte for the ready, valid and error checks, and Clone copies the buffer to freeze a snapshot.
 */
package DalmeTix.AHCI;

import Common.Helper;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PortState
{

    private static final int STATE_SIZE = 128;

    /**
     * These are masks for InterruptStatus bits, tested through CheckInterruptStatus.
     */
    public static final int IS_TASK_FILE_ERROR = 1 << 30;
    public static final int IS_HOST_BUST_FATAL_ERROR = 1 << 29;
    public static final int IS_HOST_BUST_DATA_ERROR = 1 << 28;
    public static final int IS_INTERFACE_FATAL_ERROR = 1 << 27;
    public static final int IS_OVERFLOW_ERROR = 1 << 24;
    public static final int IS_PORT_CONNECT_CHANGE = 1 << 6;
    public static final int IS_DATA_TRANSFERRED = 1 << 5;
    public static final int IS_DMA_SETUP_FIS_RECEIVED = 1 << 2;
    public static final int IS_PIO_SETUP_FIS_RECEIVED = 1 << 1;
    public static final int IS_REGISTER_FIS_RECEIVED = 1;
    private ByteBuffer __Buffer;
    private final AHCIChannel __Channel;

    public PortState(AHCIChannel channel)
    {
        Preconditions.checkNotNull(channel);
        __Channel = channel;
        __Buffer = ByteBuffer.allocateDirect(STATE_SIZE);
        __Buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * this(channel) first allocates a fresh buffer, which is then replaced by a copy of the given
     * one.
     */
    private PortState(AHCIChannel channel, ByteBuffer buffer)
    {
        this(channel);
        __Buffer = Helper.Clone(buffer);
    }

    /**
     * Returns true only when every bit of the mask is set. A byte argument is sign-extended to
     * int, but the masks used here test only its low eight bits, so the result is the same.
     */
    private boolean Bit(int value, int bit)
    {
        return (value & bit) == bit;
    }

    private boolean Error(int value)
    {
        return Bit(value, 1);
    }

    private boolean Index(int value)
    {
        return Bit(value, 1 << 1);
    }

    private boolean Corr(int value)
    {
        return Bit(value, 1 << 2);
    }

    private boolean Dreq(int value)
    {
        return Bit(value, 1 << 3);
    }

    private boolean Drsc(int value)
    {
        return Bit(value, 1 << 4);
    }

    private boolean Wrflt(int value)
    {
        return Bit(value, 1 << 5);
    }

    private boolean Ready(int value)
    {
        return Bit(value, 1 << 6);
    }

    private boolean Busy(int value)
    {
        return Bit(value, 1 << 7);
    }

    /**
     * The getters use absolute offsets, so the rewind does not affect what they read.
     */
    public final void Update()
    {
        __Buffer.rewind();
        Native.UpdatePortState(__Channel.Index(), __Buffer);
    }

    public int CommandListBaseAddress()
    {
        return __Buffer.getInt(0);
    }

    public int CommandListBaseAddressUpper()
    {
        return __Buffer.getInt(4);
    }

    public int FisBaseAddress()
    {
        return __Buffer.getInt(8);
    }

    public int FisBaseAddressUpper()
    {
        return __Buffer.getInt(12);
    }

    public int InterruptStatus()
    {
        return __Buffer.getInt(16);
    }

    public int InterruptEnable()
    {
        return __Buffer.getInt(20);
    }

    public int CommandAndStatus()
    {
        return __Buffer.getInt(24);
    }

    public int Reserved0()
    {
        return __Buffer.getInt(28);
    }

    public int TaskFileData()
    {
        return __Buffer.getInt(32);
    }

    public int Signature()
    {
        return __Buffer.getInt(36);
    }

    public int SataStatus()
    {
        return __Buffer.getInt(40);
    }

    public int SataControl()
    {
        return __Buffer.getInt(44);
    }

    public int SataError()
    {
        return __Buffer.getInt(48);
    }

    public int SataActive()
    {
        return __Buffer.getInt(52);
    }

    public int CommandIssue()
    {
        return __Buffer.getInt(56);
    }

    public int SataNotification()
    {
        return __Buffer.getInt(60);
    }

    public int FisBasedSwitchControl()
    {
        return __Buffer.getInt(64);
    }

    /**
     * Offset 32 is the low byte of TaskFileData in little-endian order, and offset 33 is the next
     * byte. For TaskFileData 0x0451, StatusByte is 0x51 and ErrorByte is 0x04.
     */
    public byte StatusByte()
    {
        return __Buffer.get(32);
    }

    public byte ErrorByte()
    {
        return __Buffer.get(33);
    }

    public boolean CheckInterruptStatus(int bit)
    {
        return Bit(InterruptStatus(), bit);
    }

    /**
     * Only bit 0 of CommandIssue, command slot 0, is checked.
     */
    public boolean IsCommandCompleted()
    {
        return (CommandIssue() & 1) == 0;
    }

    /**
     * True if any one of the DMA setup, PIO setup or register FIS bits is set.
     */
    boolean HasReceivedFis()
    {
        return
                Bit(InterruptStatus(), IS_DMA_SETUP_FIS_RECEIVED) ||
                Bit(InterruptStatus(), IS_PIO_SETUP_FIS_RECEIVED) ||
                Bit(InterruptStatus(), IS_REGISTER_FIS_RECEIVED);

    }

    /**
     * The rewind leaves the source buffer at position 0 when it is copied.
     */
    PortState Clone()
    {
        __Buffer.rewind();
        return new PortState(__Channel, __Buffer);
    }

    /**
     * Values print as signed decimals, so a status byte of 0xD0 appears as -48.
     */
    @Override
    public String toString()
    {
        return String.format(
            "Status: %d, Error: %d, CI: %d, CMD: %d, IS: %d, SErr: %d, SSts: %d, SAct: %d, SCtl: %d",
            StatusByte(),
            ErrorByte(),
            CommandIssue(),
            CommandAndStatus(),
            InterruptStatus(),
            SataError(),
            SataStatus(),
            SataActive(),
            SataControl());
    }

    boolean CommandEngineStarted()
    {
        return (CommandAndStatus() & 1) == 1;
    }

    /**
     * Requires bits 6 and 4 set, bits 7 and 3 clear, and a pattern that IsValidStatus accepts. For
     * example, 0x50 passes, while 0x58 fails because bit 3 is set.
     */
    boolean IsReadyStatus()
    {
        byte s = StatusByte();
        return !Dreq(s) && !Busy(s) && Ready(s) && Drsc(s) && IsValidStatus();
    }

    /**
     * Skips the bit 3 check and the validity check, so 0x58 counts as ready here.
     */
    boolean IsSimpleReadyStatus()
    {
        byte s = StatusByte();
        return !Busy(s) && Ready(s) && Drsc(s);
    }

    /**
     * Returns false if the status byte matches any listed pattern and true otherwise. For example,
     * 0x00 hits the all-clear clause and is invalid, while 0x50 matches no clause and is valid.
     */
    boolean IsValidStatus()
    {
        byte s = StatusByte();
        if (
            Corr(s) && Wrflt(s) && Busy(s) && Ready(s) && Drsc(s) ||
            !Error(s) && !Index(s) && !Corr(s) && !Dreq(s) && !Drsc(s) && !Wrflt(s) && !Ready(s) && !Busy(s) ||
            !Corr(s) && !Busy(s) && !Ready(s) && !Drsc(s) ||
            Ready(s) && Wrflt(s) && Drsc(s) && Dreq(s) && Corr(s) && Index(s) ||
            Ready(s) && !Drsc(s) && !Busy(s) ||
            !Ready(s) && Drsc(s) && !Busy(s) ||
            Wrflt(s) && Ready(s) && !Busy(s) && !Corr(s) && !Dreq(s) && !Drsc(s) && !Error(s) && !Index(s))
        {
            return false;
        }
        return true;
    }

    boolean IsErrorStatus()
    {
        return (StatusByte() & 1) == 1;
    }

    boolean IsDREQStatus()
    {
        return (StatusByte() & 8) == 8;
    }

    boolean IsBusyStatus()
    {
        return Busy(StatusByte());
    }

    boolean IsDataOverflow()
    {
        return CheckInterruptStatus(IS_OVERFLOW_ERROR);
    }

    /**
     * Requires both bytes of the snapshot to be zero, not just the status byte.
     */
    boolean IsZeroStatus()
    {
        return StatusByte() == 0 && ErrorByte() == 0;
    }
}
