/*
 * Checks imaging from the AHCI source disk onto two target disks, and also disk-to-host reading,
 * CRC32 hashing, signature finding and abort. SetUp writes random images and device files into the
 * unit folder and recognizes the controllers. It then takes the source disk, builds the master
 * disk on AHCI channel 1 and waits for the USB disk, and only after that resolves the targets from
 * the mask and powers them. Each test calls Initialize, then Copy to read source blocks and have
 * every target write them. It then calls Written to collect the targets' results before comparing
 * target images with the source image.
 */
package DalmeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.System.DQ77KBRecognizer;
import DalmeTix.USB.USBController;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import Hashing.HashType;

import dalmetix.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;

/**
 * The source on AHCI port 0; targets on SATA channel 1 (mask bit 0) and USB channel 1 (bit 3).
 */
public class ImagingTest {

    /**
     * A block is 64 sectors, so consecutive block LBAs step by 64; at 512 bytes a sector, one
     * block is 32768 bytes.
     */
    private static final int BLOCK = 64;
    /**
     * Binary 1001 sets bits 0 and 3, so GetTargetDisks returns two disks; the tests index both
     * __Targets[0] and __Targets[1].
     */
    private static final byte TARGET_MASK = 0b1001;
    private ATADisk __Source;
    private ATADisk[] __Targets;

    @Before
    public void SetUp() throws Exception {
        UnitFolder.Clear();
        UnitFolder.Write("lspci", UnitFolder.AHCI_LSPCI);
        UnitFolder.Write("lsusb", "");
        // Source and target images use different seeds (10 and 11), so a target only matches the
        // source once data has really been copied onto it.
        UnitFolder.Image("ahci/port0/image", 4096, 10);
        UnitFolder.Image("ahci/port1/image", 4096, 11);
        // A non-removable ATA disk on USB port 2, host 6, /dev/sdb, with 4096 sectors.
        UnitFolder.UsbDevice(2, 6, "b", 4096, "TARGETSN", true, false);
        ATAController[] controllers = new DQ77KBRecognizer().FindDrives();
        AHCIController ahci = (AHCIController) controllers[0];
        __Source = ahci.FindSourceDisk();
        __Source.SetControllers(controllers);
        AHCIChannel channel = ahci.Channel(1);
        // Channel 1 gets a master disk built from its identify data, so bit 0 of the mask finds a
        // disk when the targets are resolved.
        channel.SetMasterDevice(new AHCIDisk(channel, channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000).DeviceInfo()));
        ((USBController) controllers[1]).Channel(1).WaitRDY(ATADeviceLocation.dlMaster, 2000);
        // Must follow both the channel 1 setup and the USB wait, or the mask would name channels
        // that have no disk yet.
        __Targets = __Source.GetTargetDisks(TARGET_MASK);
        GPIOMediator.Instance().SetSourceDevicePower(true);
        GPIOMediator.Instance().SetPower(1, true);
    }

    private void Initialize(boolean hash) {
        // Only the targets take the hash flag; every disk gets the same mask and the "BAD!"
        // pattern used for unreadable blocks.
        __Source.InitializeImagingParameters(EnumSet.of(ATADiskMode.ImagingSourceToTarget), TARGET_MASK, "BAD!", false, HashType.CRC32);
        for (ATADisk target : __Targets) {
            target.InitializeImagingParameters(EnumSet.of(ATADiskMode.ImagingSourceToTarget), TARGET_MASK, "BAD!", hash, HashType.CRC32);
        }
    }

    /**
     * Reads each block from the source, plans the next one ahead and has every target write it;
     * returns the source's read results.
     */
    private SCSIResult[] Copy(long first, int blocks) throws Exception {
        SCSIResult[] results = new SCSIResult[blocks];
        for (int i = 0; i < blocks; i++) {
            // For example, first 128 and i 2 give LBA 128 + 2 * 64 = 256.
            long lba = first + (long) i * BLOCK;
            // A read failure is recorded in results rather than thrown, so callers can check which
            // block went bad.
            results[i] = __Source.ReadSectors(lba, BLOCK, IOMode.DMA, 20000).Result().SCSIResult();
            // The next block is planned into the source's cache while the targets write this one;
            // after the last block nothing more is planned.
            if (i + 1 < blocks) {
                __Source.PlanReadingInCache(true, ATADeviceLocation.dlMaster, lba + BLOCK, BLOCK, IOMode.DMA, 20000, false);
            }
            for (ATADisk target : __Targets) {
                // The data array is empty, yet the tests find the source's bytes on the targets,
                // so a target takes each block from the source's read rather than from this
                // argument.
                assertEquals(SCSIResult.scsiOk, target.WriteSectors(new byte[0], lba, BLOCK).SCSIResult());
            }
        }
        return results;
    }

    private static ArrayList<SCSIResultWithData> Written(ATADisk target, int blocks) {
        ArrayList<SCSIResultWithData> results = new ArrayList<>();
        // Polls up to 500 times with 10 ms sleeps, about five seconds, and stops once at least
        // blocks results are in; it can return fewer, which is why callers check the size.
        for (int wait = 0; wait < 500 && results.size() < blocks; wait++) {
            // Each flush adds the results gathered since the previous flush.
            results.addAll(Arrays.asList(target.FlushDiskToDiskCopyModeState().Results()));
            Helper.ThreadSleep(10);
        }
        return results;
    }

    private static byte[] TargetSectors(ATADisk target, long lba, int count) throws Exception {
        // The AHCI target writes to port 1's image; the other target is the USB disk sdb.
        return UnitFolder.Sectors(target instanceof AHCIDisk ? "ahci/port1/image" : "scsi/sdb/image", lba, count);
    }

    @Test
    public void DiskToDisksCopiesTheSourceToEveryTarget() throws Exception {
        Initialize(false);
        Copy(128, 8);
        for (ATADisk target : __Targets) {
            ArrayList<SCSIResultWithData> written = Written(target, 8);
            assertEquals(8, written.size());
            for (int i = 0; i < 8; i++) {
                assertEquals(SCSIResult.scsiOk, written.get(i).SCSIResult());
                // Each result carries the LBA of its block: 128, 192, 256 and so on up to 128 + 7
                // * 64 = 576.
                assertEquals(128 + i * BLOCK, written.get(i).LongResult());
            }
            // Eight blocks of 64 sectors from LBA 128 make 512 sectors, which must equal the
            // source's.
            assertArrayEquals(UnitFolder.Sectors("ahci/port0/image", 128, 8 * BLOCK), TargetSectors(target, 128, 8 * BLOCK));
        }
    }

    @Test
    public void UnreadableBlocksAreWrittenWithThePattern() throws Exception {
        // Bad sector 200 lies in the block 192..255, the second block (i = 1) of the copy starting
        // at 128.
        UnitFolder.Write("ahci/port0/bad", "200\n");
        Initialize(false);
        SCSIResult[] results = Copy(128, 3);
        assertEquals(SCSIResult.scsiError, results[1]);
        byte[] pattern = new byte[BLOCK * 512];
        // Builds the block a target should hold in place of the unreadable one.
        Helper.FillByteDataWithPattern(pattern, "BAD!", BLOCK);
        for (ATADisk target : __Targets) {
            Written(target, 3);
            assertArrayEquals(pattern, TargetSectors(target, 192, BLOCK));
            // The block after the bad one is still copied normally.
            assertArrayEquals(UnitFolder.Sectors("ahci/port0/image", 256, BLOCK), TargetSectors(target, 256, BLOCK));
        }
    }

    @Test
    public void ABlockThatNeverArrivesIsNotTakenFromAnotherLBA() throws Exception {
        // Port 1's image is rewritten with only 2048 sectors.
        UnitFolder.Image("ahci/port1/image", 2048, 11);
        Initialize(false);
        Copy(2048, 1);
        // Picks the AHCI target, whichever position it holds in the array.
        ATADisk target = __Targets[0] instanceof AHCIDisk ? __Targets[0] : __Targets[1];
        // The block at 2112 was never read, so its write times out instead of taking the data read
        // for LBA 2048.
        assertEquals(SCSIResult.scsiTimeout, target.WriteSectors(new byte[0], 2048 + BLOCK, BLOCK).SCSIResult());
        assertEquals(SCSIResult.scsiOk, target.WriteSectors(new byte[0], 2048, BLOCK).SCSIResult());
    }

    @Test
    public void HashIsTheChecksumOfTheCopyAndCarriesOverAStop() throws Exception {
        CRC32 expected = new CRC32();
        // The expected CRC32 covers the first eight blocks, sectors 0..511, which the two halves
        // below copy together.
        expected.update(UnitFolder.Sectors("ahci/port0/image", 0, 8 * BLOCK));
        Initialize(true);
        Copy(0, 4);
        Written(__Targets[0], 4);
        // The running checksum state is saved after the first four blocks.
        byte[] state = __Targets[0].GetChecksumCalculationState();
        // Initializing again starts a new run; restoring the saved state lets the CRC continue
        // over blocks 256..511 as if there had been no stop.
        Initialize(true);
        __Targets[0].UpdateChecksumCalculationState(state);
        Copy(4 * BLOCK, 4);
        Written(__Targets[0], 4);
        byte[] hash = __Targets[0].GetHashSetStandardMode();
        // ByteBuffer reads big-endian, so the first four hash bytes give the CRC; masking makes it
        // unsigned to match CRC32.getValue().
        assertEquals(expected.getValue(), ByteBuffer.wrap(hash).getInt() & 0xFFFFFFFFL);
        // The test expects the target to have left imaging mode once its hash is taken.
        assertTrue(__Targets[0].IsInAnyImagingMode() == false);
    }

    @Test
    public void DiskToHostHandsEveryBlockToTheListener() throws Exception {
        HashMap<Long, CopyBuffer> received = new HashMap<>();
        // Disk-to-host mode uses no target mask, no pattern and no hash.
        __Source.InitializeImagingParameters(EnumSet.of(ATADiskMode.ImagingSourceToHost), (byte) 0, "", false, HashType.CRC32);
        // The listener keeps each delivered buffer under its block's LBA; the buffers are freed at
        // the end.
        __Source.SetBlockReadInCacheListener((buffer, block) -> received.put(block.LBA(), buffer));
        // Sector 200 lies in the block at 192 = 3 * 64, which the listener then reports as an
        // error.
        UnitFolder.Write("ahci/port0/bad", "200\n");
        __Source.ReadSectors(0, BLOCK, IOMode.DMA, 20000).Free();
        // Plans the blocks at 64, 128, 192 and 256 one at a time, each waited for before the next.
        for (long lba = BLOCK; lba <= 4 * BLOCK; lba += BLOCK) {
            __Source.PlanReadingInCache(true, ATADeviceLocation.dlMaster, lba, BLOCK, IOMode.DMA, 20000, false);
            __Source.WaitReadingWithRarePowerChecks();
        }
        assertEquals(SCSIResult.scsiOk, received.get((long) BLOCK).Result().SCSIResult());
        byte[] data = new byte[BLOCK * 512];
        // duplicate() keeps the buffer's own position unchanged while the bytes are copied out.
        received.get((long) BLOCK).ByteBuffer().duplicate().get(data);
        assertArrayEquals(UnitFolder.Sectors("ahci/port0/image", BLOCK, BLOCK), data);
        assertEquals(SCSIResult.scsiError, received.get(3L * BLOCK).Result().SCSIResult());
        // The last planned block, at 256, is reported as Postponed rather than read.
        assertEquals(SCSIResult.Postponed, received.get(4L * BLOCK).Result().SCSIResult());
        for (CopyBuffer buffer : received.values()) {
            buffer.Free();
        }
    }

    @Test
    public void SignatureFinderReportsTheBlocksWithTheirIds() throws Exception {
        // The image is replaced by 4096 zero sectors carrying two signatures: "MZ" at sector 70,
        // inside the block at 64, and "%PDF" at sector 130, inside the block at 128.
        UnitFolder.File("ahci/port0/image").delete();
        byte[] image = new byte[4096 * 512];
        System.arraycopy("MZ".getBytes(), 0, image, 70 * 512, 2);
        System.arraycopy("%PDF".getBytes(), 0, image, 130 * 512, 4);
        java.nio.file.Files.write(UnitFolder.File("ahci/port0/image").toPath(), image);
        ByteBuffer tree = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // Each entry is a little-endian int id, a one-byte length and the signature bytes: 4 + 1 +
        // 2 plus 4 + 1 + 4 makes 16 bytes.
        tree.putInt(7).put((byte) 2).put("MZ".getBytes()).putInt(9).put((byte) 4).put("%PDF".getBytes());
        Initialize(false);
        // Only the 16 written bytes are passed, not the 64-byte buffer.
        __Targets[0].EnableSignatureFinder(Arrays.copyOf(tree.array(), tree.position()));
        Copy(0, 4);
        Written(__Targets[0], 4);
        HashMap<BlockOfSectors, Integer> found = __Targets[0].FlushSignatureFinderResults();
        assertEquals(2, found.size());
        // Each hit is keyed by the block that contains it, with the id of the matching signature.
        assertEquals(Integer.valueOf(7), found.get(new BlockOfSectors(64, BLOCK)));
        assertEquals(Integer.valueOf(9), found.get(new BlockOfSectors(128, BLOCK)));
        // A flush empties the results, so a second flush returns nothing.
        assertTrue(__Targets[0].FlushSignatureFinderResults().isEmpty());
    }

    @Test
    public void AbortEndsTheCopyAndTheNextCopyRuns() throws Exception {
        Initialize(false);
        Copy(0, 2);
        // After the abort, the next source read reports scsiAborted instead of reading.
        __Source.AbortCurrentOperation();
        assertEquals(SCSIResult.scsiAborted, __Source.ReadSectors(2 * BLOCK, BLOCK, IOMode.DMA, 20000).Result().SCSIResult());
        for (ATADisk target : __Targets) {
            // Drains the targets' pending results before the new run.
            Written(target, 2);
        }
        // Initializing again after the abort is enough for the next copy, from LBA 512, to run to
        // completion.
        Initialize(false);
        Copy(512, 4);
        for (ATADisk target : __Targets) {
            assertEquals(4, Written(target, 4).size());
            assertArrayEquals(UnitFolder.Sectors("ahci/port0/image", 512, 4 * BLOCK), TargetSectors(target, 512, 4 * BLOCK));
        }
    }
}
