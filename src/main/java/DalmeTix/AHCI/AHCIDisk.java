/*
 * Models an ATA master disk on an AHCI channel. Sector reads and writes are built as AHCI command
 * objects, while native max address and read verify requests go as single FIS commands through the
 * channel's RunFis. The identify data is kept as a 512-byte block and decides IsIdentified. Power
 * checks and switching go through GPIOMediator using the channel's GPIO index, and non-target
 * channels query source power instead. Open and close do nothing here, and the direct
 * DoReadSectors and DoWriteSectors paths throw.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.Commands.AHCIReadSectorsCommand;
import DalmeTix.Commands.AHCIWriteSectorsCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class AHCIDisk extends ATADisk
{
    public static final int PRE_READ_WRITE_TIMEOUT = 5000;
    private final String __DeviceLetters = "";

    /**
     * The location is fixed to master and only the Standard mode is enabled.
     */
    public AHCIDisk(ATAChannel channel, byte[] identifyData)
    {
        super(channel, ATADeviceLocation.dlMaster, -1, identifyData);
        __Modes = EnumSet.of(ATADiskMode.Standard);
    }

    @Override
    protected WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
    {
        return new AHCIWriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
    }

    @Override
    protected WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        return new AHCIWriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
    }

    /**
     * The read command is built with only the disk and then filled in through Set, whereas the
     * write commands take all their arguments in the constructor.
     */
    @Override
    protected ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout,
            boolean useReadlong)
    {
        ReadSectorsCommand command = new AHCIReadSectorsCommand(this);
        command.Set(LBA, LBCount, mode, timeout, useReadlong);
        return command;
    }

    /**
     * Resets this disk's location on the channel, which the constructor fixes at master.
     */
    void Reset()
    {
        __Channel.Reset(__Location);
    }

    public AHCIChannel AHCIChannel()
    {
        return (AHCIChannel) __Channel;
    }

    @Override
    public void Uninstall()
    {
        Stop();
    }

    /**
     * The base stop runs before the caches are cleared, and Uninstall takes this same path.
     */
    @Override
    public void Stop()
    {
        super.Stop();
        ClearCaches();
    }

    /**
     * Only exactly 512 bytes are accepted; null or any other length throws
     * IllegalArgumentException. The array is stored as given, so later changes by the caller show
     * through.
     */
    public void SetDeviceInfo(byte[] identifyData)
    {
        if (identifyData == null)
        {
            throw new IllegalArgumentException("identifyData");
        }
        if (identifyData.length != 512)
        {
            throw new IllegalArgumentException("identifyData.length != 512");
        }
        __IdentifyData = identifyData;
    }

    /**
     * A 512-byte block whose model or serial number is empty still counts as not identified.
     */
    public boolean IsIdentified()
    {
        return __IdentifyData.length == 512 && !Model().isEmpty() && !SerialNumber().isEmpty();
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        // Fixed dummy handle; the disk itself is not opened here.
        return 999;
    }

    /**
     * There is nothing to release, matching the fixed handle returned by OpenDevice.
     */
    @Override
    public void Close(int deviceId)
    {
    }

    /**
     * Every call throws, so sector transfers for this disk must use the command factories above.
     */
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA,
            int LBCount, int timeout)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        throw new UnsupportedOperationException();
    }

    public String DeviceLetters()
    {
        return __DeviceLetters;
    }

    /**
     * Chooses from four opcodes: the flag selects DMA or PIO, and LBA48 support selects the EXT
     * form. For example, useDma true with LBA48 gives READ_DMA_EXT, and useDma false without LBA48
     * gives READ_SECTORS.
     */
    public final byte DetermineReadCommand(boolean useDma)
    {
        if (useDma)
        {
            return LBA48Supported() ? ATACommands.READ_DMA_EXT : ATACommands.READ_DMA;
        }
        return LBA48Supported() ? ATACommands.READ_SECTORS_EXT : ATACommands.READ_SECTORS;
    }

    /**
     * Uses the same choice as DetermineReadCommand, but with the write opcodes.
     */
    public final byte DetermineWriteCommand(boolean useDma)
    {
        if (useDma)
        {
            return LBA48Supported() ? ATACommands.WRITE_DMA_EXT : ATACommands.WRITE_DMA;
        }
        return LBA48Supported() ? ATACommands.WRITE_SECTORS_EXT : ATACommands.WRITE_SECTORS;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        return AHCIChannel().RunFis(ATACommands.READ_NATIVE_MAX_ADDRESS_EXT);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        // Only the low nibble of the device register holds LBA bits 24 to 27.
        ATAResultWithData result = AHCIChannel().RunFis(ATACommands.READ_NATIVE_MAX_ADDRESS);
        // ToUByte turns each signed register byte into 0 to 255, so 0xF0 adds as 240, not -16.
        int lba0 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir3));
        int lba1 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir4));
        int lba2 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir5));
        int lba3 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir6));
        // The registers are read after the command runs and replace only the LBA in the result.
        // For example, ir3=0x10, ir4=0x20, ir5=0x30 and ir6=0xE4 give 0x10 + 0x2000 + 0x300000 +
        // 0x4000000 = 0x4302010.
        result.SetShadowRegisters(
            result.Feature(),
            lba0 + ((long) lba1 << 8) + ((long) lba2 << 16) + ((long) (lba3 & 0x0F) << 24),
            result.SectorCount(),
            result.Device());
        return result;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout)
    {
        return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS, LBA, sectorCount, timeout);
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout)
    {
        return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS_EXT, LBA, sectorCount, timeout);
    }

    /**
     * Target channels check the power of their GPIO index, and other channels check source power.
     * Each check is tried a second time before targetPowerOff or sourcePowerOff is returned.
     */
    @Override
    public SCSIResult GetPowerOnChannel()
    {
        boolean boolResult = false;
        if (__Channel.IsTarget())
        {
            boolResult = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
            if (!boolResult)
            {
                boolResult = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
            }
            if (!boolResult)
            {
                return SCSIResult.targetPowerOff;
            }
        }
        else
        {
            boolResult = GPIOMediator.Instance().SourceDevicePower();
            if (!boolResult)
            {
                boolResult = GPIOMediator.Instance().SourceDevicePower();
            }
            if (!boolResult)
            {
                return SCSIResult.sourcePowerOff;
            }
        }
        // While a read or write is in progress, the call pauses through Helper.ThreadSleep(1L)
        // before reporting scsiOk.
        if (IsDiskReading() || IsDiskWriting())
        {
            Helper.ThreadSleep(1L);
        }
        return SCSIResult.scsiOk;
    }

    @Override
    public void SetPower(boolean value)
    {
        GPIOMediator.Instance().SetPower(AHCIChannel().GPIOIndex(), value);
    }

    /**
     * Built from the channel index, for example "AHCI 2" for channel 2.
     */
    @Override
    public String GetInformationId()
    {
        return "AHCI " + Integer.toString(Channel().Index());
    }
}
