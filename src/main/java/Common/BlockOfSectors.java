package Common;

/**
 * A run of sectors, equal to any other with the same LBA and count.
 */
public class BlockOfSectors {

    private final long __LBA;
    private final int __Count;

    public BlockOfSectors(long lba, int count) {
        __LBA = lba;
        __Count = count;
    }

    /**
     * The third value is not part of the block's identity.
     */
    public BlockOfSectors(long lba, int count, long unused) {
        this(lba, count);
    }

    public long LBA() {
        return __LBA;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BlockOfSectors)) {
            return false;
        }
        BlockOfSectors other = (BlockOfSectors) obj;
        return other.__LBA == __LBA && other.__Count == __Count;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(__LBA) * 31 + __Count;
    }

    @Override
    public String toString() {
        return "Block LBA " + __LBA + ", count " + __Count;
    }
}
