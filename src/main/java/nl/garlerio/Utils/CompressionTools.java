package nl.garlerio.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * CompressionTools provides convenience functions for compressing and decompressing data.
 *      See the documentation of the individual function for more details.
 */
public class CompressionTools {
    /**
     * getCompressedBytes compresses all data in the given input byte-array.
     *      Note that this function compresses the data using the GZIP compression algorithm.
     *
     * @param input The data to be compressed.
     * @return The given input, compressed in the form of a byte-array.
     * @throws IOException Thrown if the input was invalid or if the input could not be compressed.
     */
    static public byte[] getCompressedBytes(final byte[] input) throws IOException {
        // Empty input is rejected, so an empty array cannot round-trip through these functions.
        if((input == null) || (input.length == 0)) {
            throw new IOException("Could not compress an empty or null byte array");
        }

        // Compress the message
        ByteArrayOutputStream rawOS = new ByteArrayOutputStream();
        GZIPOutputStream compressOS = new GZIPOutputStream(rawOS);
        compressOS.write(input);
        compressOS.flush();
        // close() finishes the deflater and writes the GZIP trailer. Reading rawOS before close()
        // would give data that GZIPInputStream cannot fully read.
        compressOS.close();

        return rawOS.toByteArray();
    }

    /**
     * getCompressedBase64String compresses all data in the given input byte-array.
     *      Note that this function compresses the data using the GZIP compression algorithm.
     *
     * @param input The data to be compressed.
     * @return The given input, compressed in the form of a Base64-encoded String.
     * @throws IOException Thrown if the input was invalid or if the input could not be compressed.
     */
    static public String getCompressedBase64String(final byte[] input) throws IOException {
        // Compress the input data
        return Conversion.base64EncodeBytesToString(getCompressedBytes(input));
    }

    /**
     * getCompressedBytes compresses all data in the given input String.
     *      Note that this function compresses the data using the GZIP compression algorithm.
     *
     * @param input The data to be compressed.
     * @return The given input, compressed in the form of a byte-array.
     * @throws IOException Thrown if the input was invalid or if the input could not be compressed.
     */
    static public byte[] getCompressedBytes(final String input) throws IOException {
        if((input == null) || (input.length() == 0)) {
            throw new IOException("Could not compress an empty or null string");
        }

        // Text is turned into bytes through Conversion.getBytes. getDecompressedString uses
        // Conversion.toString on the way back, and the two must stay paired for text to
        // round-trip.
        return getCompressedBytes(Conversion.getBytes(input));
    }

    /**
     * getCompressedBase64String compresses all data in the given input String.
     *      Note that this function compresses the data using the GZIP compression algorithm.
     *
     * @param input The data to be compressed.
     * @return The given input, compressed in the form of a Base64-encoded String.
     * @throws IOException Thrown if the input was invalid or if the input could not be compressed.
     */
    static public String getCompressedBase64String(final String input) throws IOException {
        // Compress the input data
        return Conversion.base64EncodeBytesToString(getCompressedBytes(input));
    }

    /**
     * isCompressed determines whether the given input is compressed or not.
     *
     * @param input The input data to be checked.
     * @return Returns <code>true</code> if the input starts with the GZIP magic header.
     */
    static public boolean isCompressed(final byte[] input) {
        // Note that currently we are checking for GZIP.
        return (input != null) && (input.length >= 2) && (input[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (input[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

    /**
     * getDecompressedBytes decompresses all data that is part of the given input.
     *		The input is expected to be GZIP-compressed.
     *
     * @param input The bytes of data to be decompressed.
     * @return The given input, decompressed to its original form.
     * @throws IOException Thrown if the input was invalid or if the input could not be decompressed.
     */
    static public byte[] getDecompressedBytes(final byte[] input) throws IOException {
        if(input == null || input.length == 0) {
            throw new IOException("Could not decompress an empty or null byte array");
        }

        // This is checked first so non-GZIP input gets this message. Otherwise the GZIPInputStream
        // constructor, which reads the header at once, would throw a ZipException.
        if(!isCompressed(input)) {
            throw new IOException("Supplied data is not compressed");
        }

        // Decompress the message
        ByteArrayInputStream rawIS = new ByteArrayInputStream(input);
        GZIPInputStream decompressIS = new GZIPInputStream(rawIS);
        ByteArrayOutputStream decompressOS = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        // InflaterInputStream.available() returns 1 until the end of the compressed data is
        // reached and 0 afterwards. A read that returns -1 writes nothing.
        while(decompressIS.available() > 0) {
            int bytesRead;
            if((bytesRead = decompressIS.read(buffer)) != -1) {
                decompressOS.write(buffer, 0, bytesRead);
            }
        }
        decompressIS.close();

        return decompressOS.toByteArray();
    }

    /**
     * getDecompressedBytes decompresses all data that is part of the given input.
     *		The input is expected to be GZIP-compressed and encoded in a Base64 String. The
     *		output will be the decompressed data in byte-array form.
     *
     * @param input The Base64String of data to be decompressed.
     * @return The given input, decompressed to its original form in byte-array form.
     * @throws IOException Thrown if the input was invalid or if the input could not be decompressed.
     */
    static public byte[] getDecompressedBytes(final String input) throws IOException {
        // The string must be the Base64 text produced by getCompressedBase64String. Decoded
        // content without the GZIP magic bytes fails the header check.
        return getDecompressedBytes(Conversion.base64Decode(input));
    }

    /**
     * getDecompressedString decompresses all data that is part of the given input.
     *		The input is expected to be GZIP-compressed.
     *
     * @param input The bytes of data to be decompressed.
     * @return The given input, decompressed to its original form.
     * @throws IOException Thrown if the input was invalid or if the input could not be decompressed.
     */
    static public String getDecompressedString(final byte[] input) throws IOException {
        // Conversion.toString must match the Conversion.getBytes used when compressing text.
        return Conversion.toString(getDecompressedBytes(input));
    }

    /**
     * getDecompressedString decompresses all data that is part of the given input.
     *		The input is expected to be GZIP-compressed and encoded in a Base64 String. The
     *		output will be the decompressed data in String form.
     *
     * @param input The Base64String of data to be decompressed.
     * @return The given input, decompressed to its original form in String form.
     * @throws IOException Thrown if the input was invalid or if the input could not be decompressed.
     */
    public static String getDecompressedString(String input) throws IOException {
        return Conversion.toString(getDecompressedBytes(input));
    }
}
