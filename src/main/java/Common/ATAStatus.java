package Common;

/**
 * ATA status register bits with the error register: bit 7 BSY, 6 DRDY, 4 DSC, 3 DRQ, 0 ERR.
 */
public class ATAStatus {

    public boolean Busy;
    public boolean Ready;
    public boolean Drsc;
    public boolean Drq;
    public boolean Error;
    private byte __Status;
    private final byte __Error;

    public ATAStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
        Decode();
    }

    public static ATAStatus Create(byte status, byte error) {
        return new ATAStatus(status, error);
    }

    private void Decode() {
        Busy = (__Status & 0x80) != 0;
        Ready = (__Status & 0x40) != 0;
        Drsc = (__Status & 0x10) != 0;
        Drq = (__Status & 0x08) != 0;
        Error = (__Status & 0x01) != 0;
    }

    /**
     * 0x00, 0x7F and 0xFF are what a channel without a device reads; ERR with an empty error
     * register is no real error report either.
     */
    public boolean IsValid() {
        if (__Status == 0 || __Status == 0x7F || __Status == (byte) 0xFF) {
            return false;
        }
        return !Error || __Error != 0;
    }

    public byte StatusByte() {
        return __Status;
    }

    public byte ErrorByte() {
        return __Error;
    }

    public void SetBusy(boolean value) {
        SetBit(0x80, value);
    }

    public void SetError(boolean value) {
        SetBit(0x01, value);
    }

    private void SetBit(int bit, boolean value) {
        __Status = (byte) (value ? (__Status | bit) : (__Status & ~bit));
        Decode();
    }
}
