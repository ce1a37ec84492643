package DalmeTix;

import Common.SCSIResultWithData;

/**
 * The write results gathered since the last flush, and whether a write was still running.
 */
public class SCSIWritingResultSet {

    private final SCSIResultWithData[] __Results;
    private final boolean __IsWritingNow;

    public SCSIWritingResultSet(SCSIResultWithData[] results, boolean isWritingNow) {
        __Results = results;
        __IsWritingNow = isWritingNow;
    }

    public SCSIResultWithData[] Results() {
        return __Results;
    }

    public boolean IsWritingNow() {
        return __IsWritingNow;
    }
}
