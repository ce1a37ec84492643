/*
 * A view over a shared received-FIS byte array. Each getter reads one byte at a fixed index past
 * the FIS offset straight from that array, so the values follow whatever the array holds at the
 * time of the call.
 */
package DalmeTix.AHCI.FIS;

/**
 * Register Device-to-Host FIS (type 0x34) at its offset in the received-FIS area: byte 2
 * status, 3 error, 4-6 LBA 0-23, 7 device, 8-10 LBA 24-47, 12-13 count.
 */
public class RegisterDevice2HostFis
{
    protected final byte[] __Area;
    protected final int __Offset;

    public RegisterDevice2HostFis(byte[] area, int offset)
    {
        __Area = area;
        __Offset = offset;
    }

    protected byte At(int index)
    {
        return __Area[__Offset + index];
    }

    public int FisType()
    {
        // Masked to 0-255 so the type compares as an unsigned value, e.g. 0x34 rather than a
        // signed byte.
        return At(0) & 0xFF;
    }

    public byte Lba0()
    {
        return At(4);
    }

    public byte Lba1()
    {
        return At(5);
    }

    public byte Lba2()
    {
        return At(6);
    }

    public byte Device()
    {
        return At(7);
    }

    public byte Lba3()
    {
        return At(8);
    }

    public byte Lba4()
    {
        return At(9);
    }

    public byte Lba5()
    {
        return At(10);
    }

    public byte CountLow()
    {
        return At(12);
    }

    public byte CountHigh()
    {
        return At(13);
    }
}
