/*
 * Checks how ATAStatus turns a status byte and an error byte into flags and a validity verdict,
 * and how setting flags rewrites the status byte.
 */
package Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ATAStatusTest {

    @Test
    public void DecodesStatusBits() {
        ATAStatus ready = ATAStatus.Create((byte) 0x50, (byte) 0);
        assertTrue(ready.Ready && ready.Drsc && !ready.Busy && !ready.Error && ready.IsValid());
        ATAStatus busy = ATAStatus.Create((byte) 0xD0, (byte) 0);
        assertTrue(busy.Busy && busy.Ready);
        ATAStatus error = ATAStatus.Create((byte) 0x51, (byte) 0x40);
        assertTrue(error.Error && error.IsValid());
        assertEquals((byte) 0x40, error.ErrorByte());
    }

    @Test
    public void ChannelsWithoutDeviceAndEmptyErrorsAreInvalid() {
        // Expected invalid: an all-zero status, 0x7F or 0xFF with error byte 0xFF, and an error
        // status 0x51 whose error byte is zero.
        assertFalse(ATAStatus.Create((byte) 0x00, (byte) 0).IsValid());
        assertFalse(ATAStatus.Create((byte) 0x7F, (byte) 0xFF).IsValid());
        assertFalse(ATAStatus.Create((byte) 0xFF, (byte) 0xFF).IsValid());
        assertFalse(ATAStatus.Create((byte) 0x51, (byte) 0).IsValid());
    }

    @Test
    public void SettingBusyAndErrorChangesTheStatusByte() {
        // Busy adds 0x80 and error adds 0x01, so 0x50 becomes 0xD1; clearing busy then leaves
        // 0x51.
        ATAStatus status = new ATAStatus((byte) 0x50, (byte) 0);
        status.SetBusy(true);
        status.SetError(true);
        assertEquals((byte) 0xD1, status.StatusByte());
        assertTrue(status.Busy && status.Error);
        status.SetBusy(false);
        assertEquals((byte) 0x51, status.StatusByte());
        assertFalse(status.Busy);
    }
}
