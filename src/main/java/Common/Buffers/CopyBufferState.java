/*
 * The two states of a pooled copy buffer: available or in use.
 */
package Common.Buffers;

public enum CopyBufferState {
    Free, Used
}
