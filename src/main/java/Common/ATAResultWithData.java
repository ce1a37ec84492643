/*
 * Carries the outcome of one ATA command: the result code, elapsed time, transferred byte count
 * and optional data, all fixed at construction. The shadow registers are filled afterwards through
 * SetShadowRegisters. The shorter constructors pass zero for the byte count or null for the data.
 */
package Common;

import Common.Enums.ATAResult;

/**
 * Time is in nanoseconds. SectorInfo is the transferred byte count. The shadow registers hold
 * what the device reported back (feature, LBA, count, device).
 */
public class ATAResultWithData {

    private final ATAResult __Result;
    private final long __Time;
    private final long __SectorInfo;
    private final byte[] __Data;
    private int __Feature;
    private long __LBA;
    private int __SectorCount;
    private byte __Device;

    public ATAResultWithData(ATAResult result, long time) {
        this(result, time, 0L, null);
    }

    public ATAResultWithData(ATAResult result, long time, byte[] data) {
        this(result, time, 0L, data);
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo) {
        this(result, time, sectorInfo, null);
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo, byte[] data) {
        __Result = result;
        __Time = time;
        __SectorInfo = sectorInfo;
        __Data = data;
    }

    public ATAResult Result() {
        return __Result;
    }

    public boolean IsOK() {
        return __Result == ATAResult.ataOk;
    }

    public boolean IsError() {
        return __Result == ATAResult.ataERR;
    }

    /**
     * Both the RDY and DRQ timeouts count as a timeout; ataUserAborted and ataHangUp are neither
     * OK, error nor timeout.
     */
    public boolean IsTimeout() {
        return __Result == ATAResult.ataRDYTimeout || __Result == ATAResult.ataDRQTimeout;
    }

    public byte[] Data() {
        return __Data;
    }

    public long SectorInfo() {
        return __SectorInfo;
    }

    public long Time() {
        return __Time;
    }

    /**
     * Until this is called, all four shadow register getters return zero; a later call overwrites
     * all four at once.
     */
    public void SetShadowRegisters(int feature, long lba, int sectorCount, byte device) {
        __Feature = feature;
        __LBA = lba;
        __SectorCount = sectorCount;
        __Device = device;
    }

    public int Feature() {
        return __Feature;
    }

    public long LBA() {
        return __LBA;
    }

    public int SectorCount() {
        return __SectorCount;
    }

    public byte Device() {
        return __Device;
    }
}
