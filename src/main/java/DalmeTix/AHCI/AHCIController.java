/*
 * Wraps one memory-mapped AHCI controller: the constructor maps it through the native layer and
 * Close unmaps it, so Close must be the last call on an instance. Channels from the base
 * controller are cast to AHCIChannel, and they can also be found by GPIO index, which routes GPIO
 * power events to the matching channel.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.GPIO.GPIOEventHandler;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import Common.AtolaLogger;

import dalmetix.Enums.ATADeviceLocation;

import com.google.common.base.Preconditions;

public class AHCIController extends HDDController implements GPIOEventHandler
{
    private final long __BaseAddress;

    /**
     * A negative mapping result is logged as critical and thrown as IllegalStateException, so no
     * instance exists for a controller that failed to map.
     */
    public AHCIController(long baseAddress)
    {
        super(0, "SATA AHCI Controller", DeviceRecognizer.AddUnitTypeToName("SATA AHCI Controller"), true);
        __BaseAddress = baseAddress;
        int mapResult = Native.MapController(__BaseAddress);
        if (mapResult < 0)
        {
            String message = "AHCIController mapping failed";
            AtolaLogger.WriteCritical(message);
            throw new IllegalStateException(message);
        }
    }

    long BaseAddress()
    {
        return __BaseAddress;
    }

    public AHCIChannel Channel(int index)
    {
        return (AHCIChannel) Channels().get(index);
    }

    /**
     * Identifies the master on channel 0 with a timeout of 20000. A new AHCIDisk built from the
     * returned identify data is installed even on failure, but it is returned only for
     * idsDiskDetected; otherwise the result is null.
     */
    @Override
    public AHCIDisk FindSourceDisk()
    {
        AHCIChannel channel = Channel(0);
        ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        channel.SetMasterDevice(new AHCIDisk(channel, status.DeviceInfo()));
        return status.Status() == ATAIdentifyStatus.idsDiskDetected ? channel.AHCIDisk() : null;
    }

    @Override
    public void Close()
    {
        Native.UnmapController(__BaseAddress);
    }

    /**
     * Indexes outside 0 to CHANNEL_COUNT-1 throw IllegalArgumentException. The channels are then
     * scanned in order and the first with a matching GPIOIndex is returned, or null if none
     * matches; OnPowerChange drops events on that null.
     */
    public AHCIChannel GetChannelByGPIOIndex(int channelIndex)
    {
        Preconditions.checkArgument(channelIndex >= 0 && channelIndex < GPIOMediator.CHANNEL_COUNT);
        for (ATAChannel ch: Channels())
        {
            AHCIChannel channel = (AHCIChannel) ch;
            if (channel.GPIOIndex() == channelIndex)
            {
                return channel;
            }
        }
        return null;
    }

    /**
     * A power change on a GPIO channel goes to the AHCI channel wired to it.
     */
    @Override
    public void OnPowerChange(int channelNumber, boolean isPowerOn)
    {
        AHCIChannel channel = GetChannelByGPIOIndex(channelNumber);
        if (channel != null)
        {
            channel.OnPowerChange(isPowerOn);
        }
    }
}
