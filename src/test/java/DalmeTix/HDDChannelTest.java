/*
 * Checks HDDChannel's static packing of LBAs into and out of task-file registers. It also checks
 * which commands write protection blocks, the data direction of DOWNLOAD_MICROCODE, and that the
 * channel timer runs on a daemon thread.
 */
package DalmeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HDDChannelTest {

    @Test
    public void LBA28IsPackedIntoRegistersAndBack() {
        ATARegisters registers = new ATARegisters();
        // 0x0ABCDEF1 splits into F1, DE and BC in ir3 to ir5, and bits 24 to 27 (A) land in the
        // low nibble of ir6, which reads 0xFA for the slave.
        HDDChannel.PutLBA28ToRegisters(registers, 0x0ABCDEF1L, ATADeviceLocation.dlSlave);
        assertEquals((byte) 0xF1, registers.Get(IDERegister.ir3));
        assertEquals((byte) 0xDE, registers.Get(IDERegister.ir4));
        assertEquals((byte) 0xBC, registers.Get(IDERegister.ir5));
        assertEquals((byte) 0xFA, registers.Get(IDERegister.ir6));
        assertEquals(0x0ABCDEF1L, HDDChannel.GetLBA28FromRegisters(registers));
    }

    @Test
    public void LBA48TakesBitsAbove24FromTheHighRegisters() {
        ATARegisters low = new ATARegisters();
        ATARegisters high = new ATARegisters();
        // Each register set holds 24 bits. The high set's three bytes become bits 24 to 47, so
        // 0xD4E5F6 and 0xA1B2C3 join into 0xD4E5F6A1B2C3.
        HDDChannel.PutLBA28ToRegisters(low, 0x00A1B2C3L, ATADeviceLocation.dlMaster);
        HDDChannel.PutLBA28ToRegisters(high, 0x00D4E5F6L, ATADeviceLocation.dlMaster);
        assertEquals(0xD4E5F6A1B2C3L, HDDChannel.GetLBA48FromRegisters(low, high));
    }

    @Test
    public void WriteProtectionBlocksOnlyCommandsThatWrite() {
        HDDChannel channel = new HDDChannel(new HDDController(0, "", "", true), PortCommutation.SATA, (byte) 0);
        // Blocking follows the command and not only the direction. Reads and a SMART read stay
        // allowed, a write DMA stays blocked whatever its feature value, and
        // SET_NATIVE_MAX_ADDRESS_EXT is blocked even though it moves no data.
        assertFalse(channel.IsWriteProtectionBlock(ATACommands.READ_DMA_EXT, 0, DataDirection.ddIn, 0, 8));
        assertFalse(channel.IsWriteProtectionBlock(ATACommands.SMART_COMMAND, 0xD0, DataDirection.ddIn, 0, 1));
        assertTrue(channel.IsWriteProtectionBlock(ATACommands.WRITE_DMA_EXT, 0, DataDirection.ddOut, 0, 8));
        assertTrue(channel.IsWriteProtectionBlock(ATACommands.WRITE_DMA_EXT, ATACommands.FEATURE_SET_MAX_TRANSFER_MODE, DataDirection.ddOut, 0, 8));
        assertTrue(channel.IsWriteProtectionBlock(ATACommands.SET_NATIVE_MAX_ADDRESS_EXT, 0, DataDirection.ddNone, 100, 1));
    }

    @Test
    public void DownloadMicrocodeSendsDataToTheDevice() {
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection(ATACommands.DOWNLOAD_MICROCODE, 0));
    }

    @Test
    public void ChannelTimerLetsTheProcessExit() throws Exception {
        HDDChannel channel = new HDDChannel(new HDDController(0, "", "", true), PortCommutation.SATA, (byte) 0);
        // The task reports whether the timer thread is a daemon, since a daemon thread doesn't
        // keep the JVM alive. The 5-second get keeps a task that never runs from hanging the test.
        FutureTask<Boolean> daemon = new FutureTask<>(() -> Thread.currentThread().isDaemon());
        channel.__Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                daemon.run();
            }
        }, 0);
        assertTrue(daemon.get(5, TimeUnit.SECONDS));
    }
}
