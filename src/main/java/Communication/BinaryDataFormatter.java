package Communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian binary layout: values follow each other with no gaps. Deserialization reads at
 * a cursor that each Take moves on.
 */
public class BinaryDataFormatter {

    private int __Cursor;

    /**
     * Takes Byte, Short, Integer and Long values.
     */
    public void SerializeToArray(byte[] destination, Object[] values) {
        ByteBuffer buffer = ByteBuffer.wrap(destination).order(ByteOrder.LITTLE_ENDIAN);
        for (Object value : values) {
            if (value instanceof Byte) {
                buffer.put((Byte) value);
            } else if (value instanceof Short) {
                buffer.putShort((Short) value);
            } else if (value instanceof Integer) {
                buffer.putInt((Integer) value);
            } else if (value instanceof Long) {
                buffer.putLong((Long) value);
            } else {
                throw new IllegalArgumentException("Cannot serialize " + value);
            }
        }
    }

    public int TakeIntegerBytes(byte[] source) {
        int result = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN).getInt(__Cursor);
        __Cursor += 4;
        return result;
    }

    public void IncreaseDeserializationCursor(int count) {
        __Cursor += count;
    }

    public void Reinitialize() {
        __Cursor = 0;
    }
}
