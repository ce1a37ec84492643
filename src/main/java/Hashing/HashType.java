package Hashing;

/**
 * Checksums whose value is also their running state: a value taken after some data, given back
 * as the start value, carries the calculation on over more data.
 */
public enum HashType {

    CRC32 {
        @Override
        public long Initial() {
            return 0;
        }

        @Override
        public long Update(long value, byte[] data, int offset, int length) {
            int crc = ~(int) value;
            for (int i = offset; i < offset + length; i++) {
                crc ^= data[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
                }
            }
            return ~crc & 0xFFFFFFFFL;
        }
    },

    Adler32 {
        @Override
        public long Initial() {
            return 1;
        }

        @Override
        public long Update(long value, byte[] data, int offset, int length) {
            long a = value & 0xFFFF;
            long b = (value >>> 16) & 0xFFFF;
            for (int i = offset; i < offset + length; i++) {
                a = (a + (data[i] & 0xFF)) % 65521;
                b = (b + a) % 65521;
            }
            return (b << 16) | a;
        }
    };

    public abstract long Initial();

    public abstract long Update(long value, byte[] data, int offset, int length);
}
