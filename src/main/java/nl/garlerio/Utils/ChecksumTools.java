package nl.garlerio.Utils;

import java.util.zip.CRC32;

/**
 * ChecksumTools contains convenience functions for computing checksums of data. See the
 * documentation of the individual function for more details.
 */
public class ChecksumTools {

    /**
     * computeCrc32 computes and returns the CRC-32 checksum of the input.
     *
     * @param input The input value to compute the checksum of.
     * @return A 32-bit checksum (CRC) of the input value.
     */
    static public byte[] computeCrc32(final byte[] input) {
        CRC32 crc32 = new CRC32();
        crc32.update(input);
        // getValue() holds the CRC in the low 32 bits of the long, with the upper 32 bits zero.
        // The last 4 of the 8 bytes are therefore the whole checksum.
        return Conversion.subByteArray(Conversion.toByteArray(crc32.getValue()), 4, 4); // Takes the last 4 bytes of the 64-bit value
    }

    /**
     * computeCrc32Mpeg2 computes and returns the CRC-32/MPEG-2 checksum of the input.
     *
     * @param input The input value to compute the MPEG-2 checksum of.
     * @return A 32-bit checksum (CRC) of the input value.
     */
    static public byte[] computeCrc32Mpeg2(final byte[] input) {

        // MPEG-2 CRC32: polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no reflection, no final XOR
        int crc = 0xffffffff;
        // For empty input the loop does nothing and the initial value 0xFFFFFFFF is returned.
        for (final byte b : input) {
            // The byte is sign-extended to int, but the shift by 24 pushes every extension bit
            // out. For example, byte 0x80 becomes 0xFFFFFF80, then 0x80000000.
            crc ^= b << 24;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x80000000) != 0) {
                    crc = (crc << 1) ^ 0x4C11DB7;
                } else {
                    crc <<= 1;
                }
            }
        }
        return Conversion.toByteArray(crc);
    }
}
