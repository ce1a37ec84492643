package Communication;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;

/**
 * Receives each block the source disk reads ahead while it images to the host. The listener
 * frees the buffer when it is done with it.
 */
public interface IBlockReceivedListener {

    void Received(CopyBuffer buffer, BlockOfSectors block);
}
