/*
 * Builds and reads the folder tree named by DALMETIX_UNIT: text files, seeded random images of
 * 512-byte sectors, and sysfs-like entries for USB and SAS devices. The tests write a layout with
 * these methods before recognizing drives and read images back with Sectors to compare them. Clear
 * empties the tree between tests but keeps sys, sys/class and sys/bus themselves.
 */
package DalmeTix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/**
 * The unit folder the stand-ins read (DALMETIX_UNIT); tests run under stubs/run.
 */
public final class UnitFolder {

    /**
     * If DALMETIX_UNIT is unset, getenv returns null and new File throws NullPointerException when
     * the class loads.
     */
    public static final File ROOT = new File(System.getenv("DALMETIX_UNIT"));
    /**
     * One SATA controller entry followed by its memory line.
     */
    public static final String AHCI_LSPCI = "00:1f.2 SATA controller: Intel Corporation SATA AHCI Controller\n"
            + "\tMemory at f7d36000 (32-bit, non-prefetchable) [size=2K]\n";

    public static File File(String path) {
        return new File(ROOT, path);
    }

    public static void Write(String path, String text) throws IOException {
        File file = File(path);
        // Parent folders are created first, so any nested path can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    public static String Read(String path) throws IOException {
        return new String(Files.readAllBytes(File(path).toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * An image of random sectors.
     */
    public static void Image(String path, int sectors, long seed) throws IOException {
        // The same seed always yields the same bytes, so an image can be rebuilt or told apart by
        // its seed.
        byte[] data = new byte[sectors * 512];
        new Random(seed).nextBytes(data);
        File file = File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    public static byte[] Sectors(String path, long lba, int count) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(File(path), "r")) {
            // Reads count sectors from byte offset lba * 512; readFully throws if the image ends
            // sooner.
            byte[] data = new byte[count * 512];
            file.seek(lba * 512);
            file.readFully(data);
            return data;
        }
    }

    /**
     * A USB mass-storage device on bus 2 at the port, its sysfs entries and its SCSI disk
     * /dev/sd<letters>: an ATA disk behind a SAT bridge, or a removable flash.
     */
    public static void UsbDevice(int port, int host, String letters, int sectors, String sysfsSerial, boolean ata,
            boolean removable) throws IOException {
        // The device folder is 2-<port>; its interface folder leads through host, target and LUN
        // to the block device's size.
        String device = "sys/bus/usb/devices/2-" + port;
        File("sys/bus/usb/devices/usb2").mkdirs();
        Write(device + "/product", "Mass storage");
        Write(device + "/maxchild", "0");
        if (sysfsSerial != null) {
            // The sysfs serial ends with a newline; the SCSI copy does not.
            Write(device + "/serial", sysfsSerial + "\n");
            Write("scsi/sd" + letters + "/serial", sysfsSerial);
        }
        Write(device + ":1.0/host" + host + "/target" + host + ":0:0/" + host + ":0:0:0/block/sd" + letters + "/size",
                sectors + "\n");
        // The port number seeds the image, so each port's disk holds different bytes.
        Image("scsi/sd" + letters + "/image", sectors, port);
        Write("scsi/sd" + letters + "/ata", ata ? "1" : "0");
        Write("scsi/sd" + letters + "/removable", removable ? "1" : "0");
    }

    /**
     * SAS host 0 with phys 0 and 1.
     */
    public static void SasHost() throws IOException {
        File("sys/class/sas_host/host0").mkdirs();
        Write("sys/class/sas_phy/phy-0:0/sas_address", "0x1\n");
        Write("sys/class/sas_phy/phy-0:1/sas_address", "0x2\n");
    }

    /**
     * A disk on a phy of SAS host 0: end device 0:<phy>, SCSI target 0:0:<phy + 2> and
     * /dev/sd<letters>, a plain SCSI disk or an ATA disk behind SAS.
     */
    public static void SasDisk(int phy, String letters, boolean ata) throws IOException {
        String endDevice = "end_device-0:" + phy;
        // The SCSI target id is phy + 2, for example 0:0:2 for phy 0.
        String target = "0:0:" + (phy + 2);
        File("sys/class/sas_phy/phy-0:" + phy + "/device/port/" + endDevice).mkdirs();
        File("sys/class/sas_port/port-0:" + phy + "/device/" + endDevice + "/target" + target + "/" + target + ":0/block/sd"
                + letters).mkdirs();
        File("sys/class/sas_device/" + endDevice + "/device/target" + target).mkdirs();
        // The vendor is padded to the eight characters of a SCSI vendor field; "ATA" marks an ATA
        // disk behind SAS.
        Write("sys/class/scsi_device/" + target + ":0/device/vendor", ata ? "ATA     \n" : "SEAGATE \n");
        // An empty delete file is created for the device.
        Write("sys/class/scsi_device/" + target + ":0/device/delete", "");
        // Every SAS disk gets the same 2048-sector image with seed 9.
        Image("scsi/sd" + letters + "/image", 2048, 9);
        Write("scsi/sd" + letters + "/ata", ata ? "1" : "0");
        Write("scsi/sd" + letters + "/model", "SAS ATA MODEL");
        Write("scsi/sd" + letters + "/serial", "ATASN");
    }

    /**
     * Removes what earlier tests left, but keeps sys/class and sys/bus: they are mount points.
     */
    public static void Clear() throws IOException {
        // The root itself is kept; only its contents go.
        Delete(ROOT, true);
    }

    private static void Delete(File folder, boolean keep) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                String relative = ROOT.toPath().relativize(child.toPath()).toString();
                // Kept folders are still descended into, so their contents are removed while the
                // folders remain.
                boolean mountPoint = relative.equals("sys/class") || relative.equals("sys/bus") || relative.equals("sys");
                Delete(child, mountPoint);
            }
        }
        // Children are deleted first, so a folder is empty by the time it is deleted.
        if (!keep) {
            folder.delete();
        }
    }
}
