/*
 * Checked exception thrown when no pooled copy buffer can be allocated.
 */
package Common;

public class CopyBufferAllocationException extends Exception {

    public CopyBufferAllocationException(String message) {
        super(message);
    }
}
