/*
 * Exercises the CopyBufferManager singleton, whose pool carries over between tests, so each test
 * frees every buffer it still holds before it ends.
 */
package Common.Buffers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CopyBufferManagerTest {

    @Test
    public void BufferSharedByConsumersIsFreeAfterEachFreedIt() throws Exception {
        // The first argument is how many frees the buffer needs. With 3, buffer.Free and the
        // manager's Free each count once, and only the third free makes the buffer free.
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate(3, this);
        buffer.Free();
        CopyBufferManager.Instance().Free(buffer);
        assertFalse(buffer.IsFree());
        buffer.Free();
        assertTrue(buffer.IsFree());
        assertSame(CopyBufferState.Free, buffer.State());
    }

    @Test
    public void FreeAllReleasesOnlyTheOwnersBuffers() throws Exception {
        Object owner = new Object();
        CopyBuffer owned = CopyBufferManager.Instance().Allocate(2, owner);
        CopyBuffer other = CopyBufferManager.Instance().Allocate(1, this);
        // FreeAll releases the owner's buffer even though it was allocated for two frees, and
        // leaves the buffer held by the other owner untouched.
        CopyBufferManager.Instance().FreeAll(owner);
        assertTrue(owned.IsFree());
        assertFalse(other.IsFree());
        other.Free();
    }

    @Test
    public void FreedBufferIsHandedOutAgain() throws Exception {
        // The freed buffer must come back from the next allocation as the very same object, now
        // held again.
        CopyBuffer first = CopyBufferManager.Instance().Allocate(1, this);
        first.Free();
        CopyBuffer second = CopyBufferManager.Instance().Allocate(1, this);
        assertSame(first, second);
        assertFalse(second.IsFree());
        second.Free();
    }
}
