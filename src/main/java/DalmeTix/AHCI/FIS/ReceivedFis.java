package DalmeTix.AHCI.FIS;

/**
 * The 256-byte received-FIS area of a port: the PIO Setup FIS at 0x20 and the Register
 * Device-to-Host FIS at 0x40.
 */
public class ReceivedFis
{
    private final PIOSetupFis __PioSetupFis;
    private final RegisterDevice2HostFis __RegisterFis;

    public ReceivedFis(byte[] area)
    {
        __PioSetupFis = new PIOSetupFis(area, 0x20);
        __RegisterFis = new RegisterDevice2HostFis(area, 0x40);
    }

    public PIOSetupFis PioSetupFis()
    {
        return __PioSetupFis;
    }

    public RegisterDevice2HostFis RegisterFis()
    {
        return __RegisterFis;
    }
}
