package Common;

import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class Helper {

    public static void ThreadSleep(long millis) {
        ThreadSleep(millis, 0);
    }

    /**
     * An interrupt ends the sleep early and stays set on the thread.
     */
    public static void ThreadSleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public static void LoadNativeLibrary(String name) {
        System.loadLibrary(name);
    }

    /**
     * Adds a folder to java.library.path. The JVM reads that path once at start, so only
     * libraries looked up by that property later see the folder.
     */
    public static void AddLibraryDirectory(String directory) throws IOException {
        if (!new File(directory).isDirectory()) {
            throw new IOException("Not a directory: " + directory);
        }
        System.setProperty("java.library.path",
                System.getProperty("java.library.path") + File.pathSeparator + directory);
    }

    /**
     * Copies the bytes from the position to the limit into a new direct buffer of the same order.
     */
    public static ByteBuffer Clone(ByteBuffer buffer) {
        ByteBuffer result = ByteBuffer.allocateDirect(buffer.remaining()).order(buffer.order());
        result.put(buffer.duplicate());
        result.rewind();
        return result;
    }

    /**
     * The first byte is the lowest: {0x10, 0x20} gives 0x2010.
     */
    public static long ConvertByteParamsToLong(byte[] bytes) {
        long result = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            result = (result << 8) | ToUByte(bytes[i]);
        }
        return result;
    }

    public static int ConvertByteParamsToInt(byte[] bytes) {
        return (int) ConvertByteParamsToLong(bytes);
    }

    /**
     * Little-endian, the byte order of ATA identify words.
     */
    public static byte[] ConvertToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * The SCSI outcome becomes the ATA one; the number result (a capacity, say) goes to the LBA
     * shadow register and the bytes to the data.
     */
    public static ATAResultWithData ConvertToATAResultWithData(Result result) {
        ATAResult ataResult = result.OK() ? ATAResult.ataOk
                : result.Timeout() ? ATAResult.ataRDYTimeout
                : result.Aborted() ? ATAResult.ataUserAborted : ATAResult.ataERR;
        ATAResultWithData converted = new ATAResultWithData(ataResult, result.ElapsedTime(TimeUnit.NANOSECONDS),
                result.Bytes().length, result.Bytes());
        converted.SetShadowRegisters(0, result.NumberResult(), 0, (byte) 0);
        return converted;
    }

    public static SCSIResultWithData ConvertToSCSIResultWithData(ATAResultWithData result) {
        SCSIResult scsiResult;
        switch (result.Result()) {
            case ataOk:
                scsiResult = SCSIResult.scsiOk;
                break;
            case ataUserAborted:
                scsiResult = SCSIResult.scsiAborted;
                break;
            case ataRDYTimeout:
            case ataDRQTimeout:
                scsiResult = SCSIResult.scsiTimeout;
                break;
            case ataHangUp:
                scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
                break;
            default:
                scsiResult = SCSIResult.scsiError;
        }
        return new SCSIResultWithData(scsiResult, result.Data(), (int) result.SectorInfo());
    }

    public static Object ConvertToArray(Collection<?> collection, Class<?> elementType) {
        return collection.toArray((Object[]) Array.newInstance(elementType, collection.size()));
    }

    /**
     * The pattern's characters are repeated over sectors * 512 bytes from the buffer's start.
     */
    public static void FillByteDataWithPattern(ByteBuffer buffer, String pattern, int sectors) {
        byte[] data = new byte[sectors * 512];
        FillByteDataWithPattern(data, pattern, sectors);
        ByteBuffer target = buffer.duplicate();
        target.rewind();
        target.put(data);
    }

    public static void FillByteDataWithPattern(byte[] data, String pattern, int sectors) {
        byte[] bytes = pattern.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < sectors * 512; i++) {
            data[i] = bytes[i % bytes.length];
        }
    }

    /**
     * Reads from the buffer's position without moving it.
     */
    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer, int length) {
        return GetBytesFromByteBuffer(buffer, new byte[length]);
    }

    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer, byte[] destination) {
        buffer.duplicate().get(destination);
        return destination;
    }

    /**
     * Names in the folder that contain the pattern, sorted; null when the folder cannot be listed.
     */
    public static String[] GetFiles(File directory, String pattern) {
        String[] names = directory.list((dir, name) -> name.contains(pattern));
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    public static String GetFirstFile(File directory, String pattern) {
        String[] names = GetFiles(directory, pattern);
        return (names == null || names.length == 0) ? null : names[0];
    }

    /**
     * Word 128 of the identify data is the security status; bit 2 means locked.
     */
    public static boolean IsDiskLocked(byte[] identifyData) {
        return identifyData != null && identifyData.length >= 258 && (identifyData[256] & 0x04) != 0;
    }

    public static String ReadTextFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the command through bash and returns what it printed; a failed command gives "".
     */
    public static String RunShellCommand(String command) {
        try {
            Process process = new ProcessBuilder("/bin/bash", "-c", command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? output : "";
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
            return "";
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    public static void SwapWordBytes(byte[] bytes) {
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            byte b = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = b;
        }
    }

    public static int ToUByte(byte value) {
        return value & 0xFF;
    }
}
