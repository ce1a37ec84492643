/*
 * Handles USB flash drives with 10-byte READ (0x28) and WRITE (0x2A) commands, and builds their
 * identity from INQUIRY data and Linux sysfs files rather than ATA IDENTIFY. Identify or
 * CreateIdSector must succeed before the serial, model, firmware or sector-count getters are used,
 * because those read a USBFlashInfo that stays null until then. SectorCount feeds the base class's
 * ReadNativeMaxAddress, which then skips the capacity command.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.System.DQ77KBRecognizer;

import Common.AtolaLogger;
import Common.Helper;
import Common.Result;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class USBFlash extends USBDevice {
    /**
     * Set only by a successful Identify, or by CreateIdSector once its size and serial reads
     * succeed.
     */
    private USBFlashInfo __DeviceInformation = null;

    public USBFlash(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, deviceLetters, linuxDeviceId);
    }

    /**
     * Создает командный блок для чтения
     */
    @Override
    protected byte[] CreateCommandBlockForReading(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
        // The LBA must fit in 32 bits and the count in 16 bits, since the 10-byte builder keeps
        // only those bits.
        return CreateScsi10CommandBlock((byte) 0x28, LBA, sectorsCount);
    }

    /**
     * Создает командный блок для записи
     */
    @Override
    protected byte[] CreateCommandBlockForWriting(long LBA, int sectorsCount, boolean LBA48Supported, boolean useDMA) {
        return CreateScsi10CommandBlock((byte) 0x2a, LBA, sectorsCount);
    }

    /**
     * Серийный номер
     */
    @Override
    public String SerialNumber() {
        return __DeviceInformation.Serial();
    }

    /**
     * Модель
     */
    @Override
    public String Model() {
        return __DeviceInformation.Model();
    }

    /**
     * Прошивка
     */
    @Override
    public String FirmwareRevision() {
        return __DeviceInformation.FirmwareRevision();
    }

    /**
     * Количество секторов
     */
    @Override
    public long SectorCount() {
        return __DeviceInformation.SectorsCount();
    }

    public USBFlashInfo DeviceInformation() {
        return __DeviceInformation;
    }

    @Override
    public Result Identify() {
        // Needs the standard 36-byte INQUIRY layout: vendor in bytes 8–15, product in 16–31 and
        // revision in 32–35.
        if (__InquiryData == null || __InquiryData.length < 36)
            return Result.Error;
        // Identify leaves an empty identify sector; the identity lives only in the USBFlashInfo.
        __IdentifyData = new byte[0];
        byte[] vendor = Arrays.copyOfRange(__InquiryData, 8, 16);
        byte[] product = Arrays.copyOfRange(__InquiryData, 16, 32);
        String model = new String(vendor).trim() + " " + new String(product).trim();
        byte[] revBytes = Arrays.copyOfRange(__InquiryData, 32, 36);
        String revision = new String(revBytes).trim();
        String serial = null;
        // The serial file under the USB device's sysfs path is preferred; a read error is logged
        // and the serial falls back to the drive's serial-number data.
        File fileWithSerial = new File(DQ77KBRecognizer.USBDevicePath(Channel()) + "/serial");
        if (fileWithSerial.exists()) {
            try {
                serial = Helper.ReadTextFile(fileWithSerial).trim();
            } catch (IOException e) {
                AtolaLogger.WriteError(e);
            }
        }
        String sectorsCountAsString = "";
        try {
            // The block size file is required. For device letters "b" the path ends in
            // "/block/sdb/size".
            File fileWithSize = new File(DQ77KBRecognizer.ScsiUSBDevicePath(Channel()) + "/block/sd" + __DeviceLetters + "/size");
            if (!fileWithSize.exists())
                return Result.Error;
            sectorsCountAsString = Helper.ReadTextFile(fileWithSize).trim();
            if (serial == null || serial.isEmpty())
            {
                serial = (__SerialNumberData != null && __SerialNumberData.length != 0) ? new String(__SerialNumberData).trim() : "";
                if (serial.isEmpty())
                    return Result.Error;
            }
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
            return Result.Error;
        }
        // Long.parseLong throws NumberFormatException if the size file holds anything but a
        // decimal integer.
        __DeviceInformation = new USBFlashInfo(model, serial, revision, Long.parseLong(sectorsCountAsString));
        return Result.OK;
    }

    /**
     * Builds a 512-byte ATA-style identify sector from INQUIRY and sysfs data. Unlike Identify, it
     * prefers the serial-number data and uses the sysfs serial file only as a fallback. Strings
     * are space-padded and byte-swapped per 16-bit word before being placed: serial at byte 20,
     * revision at 46, model at 54.
     */
    private Result CreateIdSector() {
        if (__InquiryData == null || __InquiryData.length < 36)
            return Result.Error;
        __IdentifyData = new byte[512];
        byte[] model = new byte[40];
        Arrays.fill(model, (byte) 0x20);
        byte[] vendor = Arrays.copyOfRange(__InquiryData, 8, 16);
        byte[] product = Arrays.copyOfRange(__InquiryData, 16, 32);
        String modelStr = new String(vendor).trim() + " " + new String(product);
        // The model is at most 8 trimmed vendor bytes, a space and 16 product bytes, that is 25
        // characters, so it fits in 40.
        System.arraycopy(modelStr.getBytes(), 0, model, 0, modelStr.length());
        byte[] revision = new byte[8];
        Arrays.fill(revision, (byte) 0x20);
        byte[] revBytes = Arrays.copyOfRange(__InquiryData, 32, 36);
        String revStr = new String(revBytes).trim();
        System.arraycopy(revStr.getBytes(), 0, revision, 0, revStr.length());
        String serial = (__SerialNumberData != null && __SerialNumberData.length != 0) ? new String(__SerialNumberData).trim() : "";
        String sectorsCountAsString = "";
        try {
            File fileWithSize = new File(DQ77KBRecognizer.ScsiUSBDevicePath(Channel()) + "/block/sd" + __DeviceLetters + "/size");
            if (!fileWithSize.exists())
                return Result.Error;
            sectorsCountAsString = Helper.ReadTextFile(fileWithSize).trim();
            if (serial == null || serial.equals("")) {
                File fileWithSerial = new File(DQ77KBRecognizer.USBDevicePath(Channel()) + "/serial");
                if (!fileWithSerial.exists())
                    return Result.Error;
                serial = Helper.ReadTextFile(fileWithSerial).trim();
            }
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
            return Result.Error;
        }
        // Device information is stored before the identify sector is complete, so it stays set
        // even when the later serial-length check fails.
        __DeviceInformation = new USBFlashInfo(modelStr, serial, revStr, Long.parseLong(sectorsCountAsString));
        Helper.SwapWordBytes(model);

        System.arraycopy(model, 0, __IdentifyData, 54, model.length);
        Helper.SwapWordBytes(revision);
        System.arraycopy(revision, 0, __IdentifyData, 46, revision.length);

        // признак LBA48 и LBA 28
        __IdentifyData[99] = 0x2f;

        // Integer.valueOf throws NumberFormatException for sizes beyond the int range, although
        // the same text was parsed as a long above.
        byte[] sectorsCount = Helper.ConvertToBytes(Integer.valueOf(sectorsCountAsString));
        System.arraycopy(sectorsCount, 0, __IdentifyData, 120, sectorsCount.length);
        byte[] serialNum = new byte[20];
        Arrays.fill(serialNum, (byte) 0x20);
        byte[] serialBytes = serial.getBytes();
        // A serial longer than 20 bytes leaves a partly filled identify sector and returns an
        // error.
        if (serialBytes.length > serialNum.length)
            return Result.Error;
        System.arraycopy(serialBytes, 0, serialNum, 0, serialBytes.length);
        Helper.SwapWordBytes(serialNum);
        System.arraycopy(serialNum, 0, __IdentifyData, 20, serialNum.length);
        __IdentifyData[213] = (byte) (1 << 6);
        return Result.OK;


    }

    @Override
    public String GetInformationId() {
        return "USB Flash " + Integer.toString(__OSDeviceId);
    }
}
