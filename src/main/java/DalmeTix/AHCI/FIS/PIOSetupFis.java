package DalmeTix.AHCI.FIS;

/**
 * PIO Setup FIS (type 0x5F): laid out as the Register Device-to-Host FIS, with the final status
 * in byte 15.
 */
public class PIOSetupFis extends RegisterDevice2HostFis
{
    public PIOSetupFis(byte[] area, int offset)
    {
        super(area, offset);
    }

    public byte EndStatus()
    {
        return At(15);
    }
}
