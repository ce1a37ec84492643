/*
 * Decodes a Register Host-to-Device FIS held in a byte array, joining split bytes into feature,
 * LBA and count values.
 */
package DalmeTix.AHCI.FIS;

/**
 * Register Host-to-Device FIS (type 0x27): byte 2 command, 3 feature low, 4-6 LBA 0-23, 8-10 LBA
 * 24-47, 11 feature high, 12-13 count.
 */
public class RegisterHost2DeviceFis
{
    private final byte[] __Array;

    public RegisterHost2DeviceFis(byte[] fis)
    {
        __Array = fis;
    }

    public byte[] Array()
    {
        return __Array;
    }

    public byte Command()
    {
        return __Array[2];
    }

    public int Feature()
    {
        return (__Array[3] & 0xFF) | ((__Array[11] & 0xFF) << 8);
    }

    public long LBA()
    {
        long lba = 0;
        // Bytes are taken from byte 10 (LBA bits 40-47) down to byte 4, shifting 8 each time;
        // bytes 4-6 = 01 02 03 with the rest zero give 0x030201.
        for (int i : new int[]{10, 9, 8, 6, 5, 4})
        {
            lba = (lba << 8) | (__Array[i] & 0xFF);
        }
        return lba;
    }

    public int SectorCount()
    {
        return (__Array[12] & 0xFF) | ((__Array[13] & 0xFF) << 8);
    }
}
