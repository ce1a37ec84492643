/*
 * Checks how ATADevice reads capacity and feature support from a 512-byte identify block. The
 * block is built here word by word, with no disk involved.
 */
package DalmeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import org.junit.Test;

public class ATADeviceTest {

    /**
     * Takes pairs of word index and value and stores each value little-endian at byte index × 2.
     * For example, (100, 0x5678) puts 0x78 at byte 200 and 0x56 at byte 201.
     */
    private static ATADevice DeviceWithWords(int... wordsAndValues) {
        byte[] identify = new byte[512];
        for (int i = 0; i < wordsAndValues.length; i += 2) {
            identify[wordsAndValues[i] * 2] = (byte) wordsAndValues[i + 1];
            identify[wordsAndValues[i] * 2 + 1] = (byte) (wordsAndValues[i + 1] >> 8);
        }
        HDDChannel channel = new HDDChannel(new HDDController(0, "", "", true), PortCommutation.SATA, (byte) 0);
        ATADevice device = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
        device.__IdentifyData = identify;
        return device;
    }

    @Test
    public void LBA48DiskCountsSectorsFromWords100To103() {
        // Word 83 = 0x4400 has bit 10 set, unlike 0x4000 in the next test, and that is the only
        // word-83 difference between the LBA48 and LBA28 cases. Words 100 to 102 join low word
        // first into 0x0002_1234_5678, and words 60/61 play no part. Word 206 = 1 gives SCT.
        ATADevice device = DeviceWithWords(83, 0x4400, 206, 0x0001, 60, 0xFFFF, 61, 0x0FFF, 100, 0x5678, 101, 0x1234, 102, 0x0002);
        assertTrue(device.LBA48Supported());
        assertTrue(device.SCTSupported());
        assertEquals(0x0002_1234_5678L, device.SectorCount());
    }

    @Test
    public void LBA28DiskCountsSectorsFromWords60And61() {
        // Without LBA48, words 60 and 61 give 0x0001 << 16 | 0x4000 = 0x14000, and word 100 is
        // ignored.
        ATADevice device = DeviceWithWords(83, 0x4000, 60, 0x4000, 61, 0x0001, 100, 0x9999);
        assertFalse(device.LBA48Supported());
        assertFalse(device.SCTSupported());
        assertEquals(0x14000L, device.SectorCount());
    }

    @Test
    public void MissingIdentifyDataSupportsNothing() {
        HDDChannel channel = new HDDChannel(new HDDController(0, "", "", true), PortCommutation.SATA, (byte) 0);
        ATADevice device = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
        assertFalse(device.LBA48Supported());
        assertEquals(0, device.SectorCount());
    }
}
