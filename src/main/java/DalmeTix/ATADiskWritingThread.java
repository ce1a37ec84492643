package DalmeTix;

import DalmeTix.Commands.WriteSectorsCommand;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import Hashing.HashType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Runs the write command queued by the disk, reports its result to the disk, and feeds the
 * written data to the checksum and the signature finder. The copy buffer of a queued write is
 * freed for this disk once the write has run.
 *
 * The signature finder takes its signatures as one array of entries, each a 4-byte
 * little-endian id, a 1-byte length and that many signature bytes. A signature is found when a
 * written sector starts with it.
 */
public class ATADiskWritingThread extends Thread {

    private final ATADisk __Disk;
    private final Object __WritingMonitor;
    private volatile boolean __Stopped;
    private volatile boolean __IsWritingNow;
    private volatile WriteSectorsCommand __Command;
    private volatile HashType __HashType;
    private long __Checksum;
    private final ArrayList<Integer> __SignatureIds = new ArrayList<>();
    private final ArrayList<byte[]> __Signatures = new ArrayList<>();
    private final HashMap<BlockOfSectors, Integer> __FoundSignatures = new HashMap<>();

    public ATADiskWritingThread(ATADisk disk, Object writingMonitor) {
        super("Writing - " + disk.GetInformationId());
        __Disk = disk;
        __WritingMonitor = writingMonitor;
        setDaemon(true);
    }

    public void Stop() {
        __Stopped = true;
    }

    public synchronized void Clear() {
        __FoundSignatures.clear();
    }

    public boolean IsWritingNow() {
        return __IsWritingNow;
    }

    public void SetCommand(WriteSectorsCommand command) {
        __Command = command;
    }

    public void SetWritingNow() {
        __IsWritingNow = true;
    }

    @Override
    public void run() {
        while (!__Stopped) {
            try {
                synchronized (__WritingMonitor) {
                    while (!__IsWritingNow && !__Stopped) {
                        __WritingMonitor.wait(1000);
                    }
                }
            } catch (InterruptedException ex) {
                return;
            }
            if (__Stopped) {
                break;
            }
            WriteSectorsCommand command = __Command;
            try {
                command.run();
                SCSIResultWithData result = (SCSIResultWithData) command.Result();
                __Disk.AddWrittenSectorToCache(result, command.LBA());
                if (result.SCSIResult() == SCSIResult.scsiOk) {
                    UpdateHashCalculation(command);
                }
            } catch (RuntimeException ex) {
                AtolaLogger.WriteError(ex);
            } finally {
                if (command.CopyBuffer() != null) {
                    CopyBufferManager.Instance().Free(command.CopyBuffer());
                }
                __IsWritingNow = false;
            }
        }
    }

    public synchronized void CreateCalculator(HashType hashType) {
        __HashType = hashType;
        __Checksum = hashType.Initial();
    }

    /**
     * Continues a calculation from a checksum taken by GetChecksum.
     */
    public synchronized void UpdateChecksumCalculationState(byte[] checksumState) {
        __Checksum = ByteBuffer.wrap(checksumState).getInt() & 0xFFFFFFFFL;
    }

    /**
     * The checksum of all data written so far, big-endian.
     */
    public synchronized byte[] GetChecksum() {
        return ByteBuffer.allocate(4).putInt((int) __Checksum).array();
    }

    public synchronized void StopChecksumCalculator() {
        __HashType = null;
    }

    public boolean IsChecksumBeingCalculated() {
        return __HashType != null;
    }

    /**
     * Adds the command's data to the checksum and looks for signatures in it.
     */
    public synchronized void UpdateHashCalculation(WriteSectorsCommand command) {
        if (__HashType == null && __Signatures.isEmpty()) {
            return;
        }
        byte[] data = command.Data();
        if (__HashType != null) {
            __Checksum = __HashType.Update(__Checksum, data, 0, data.length);
        }
        for (int sector = 0; sector < command.LBCount(); sector++) {
            for (int i = 0; i < __Signatures.size(); i++) {
                byte[] signature = __Signatures.get(i);
                if (Arrays.equals(data, sector * ATAConstants.STANDARD_SECTOR_SIZE, sector * ATAConstants.STANDARD_SECTOR_SIZE + signature.length, signature, 0, signature.length)) {
                    __FoundSignatures.putIfAbsent(new BlockOfSectors(command.LBA(), command.LBCount()), __SignatureIds.get(i));
                }
            }
        }
    }

    /**
     * Returns the blocks with a signature found since the last call, with its id.
     */
    public synchronized HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults() {
        HashMap<BlockOfSectors, Integer> result = new HashMap<>(__FoundSignatures);
        __FoundSignatures.clear();
        return result;
    }

    public synchronized void EnableSignatureFinder(byte[] signatureTree) {
        ByteBuffer entries = ByteBuffer.wrap(signatureTree).order(ByteOrder.LITTLE_ENDIAN);
        while (entries.remaining() > 5) {
            __SignatureIds.add(entries.getInt());
            byte[] signature = new byte[entries.get() & 0xFF];
            entries.get(signature);
            __Signatures.add(signature);
        }
    }

    public synchronized void DisableSignatureFinder() {
        __SignatureIds.clear();
        __Signatures.clear();
    }
}
