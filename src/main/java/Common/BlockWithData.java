/*
 * Holds an LBA, a sector count and a data array, each set once at construction.
 */
package Common;

public class BlockWithData {

    private final long __LBA;
    private final long __Count;
    private final byte[] __Data;

    public BlockWithData(long lba, long count, byte[] data) {
        __LBA = lba;
        __Count = count;
        __Data = data;
    }

}
