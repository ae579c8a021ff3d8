/*
 * Converts between bytes, integers, hex text, decimal text and Base64, and slices, joins, compares
 * and byte-swaps arrays and values. Every method is static, and the only shared state is the hex
 * digit table and the Base64 coder instances. Multi-byte integer conversions are big-endian unless
 * a method swaps the order explicitly.
 */
package nl.garlerio.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

/**
 * What: General Hex String Tools
 */

public class HexTools
{
    /**
     * Indexed by a 4-bit value from 0 to 15 to give its uppercase hex digit.
     */
    static final public char hexArray[] = "0123456789ABCDEF".toCharArray();

    private static final Base64.Decoder m_decoder = Base64.getDecoder();
    private static final Base64.Encoder m_encoder = Base64.getEncoder();

    static public byte[] getBytes ( String string )
    {
        // Characters outside US-ASCII are encoded as '?'.
        return string.getBytes( Charset.forName ( "US-ASCII" ) );
    }

    static public byte[] getBytes ( StringBuilder string )
    {
        return getBytes( string.toString() );
    }

    static public byte[] getBytes ( int input )
    {
        byte [] bytes = new  byte[4];
        bytes[0] = (byte) (input >>> 24);
        bytes[1] = (byte) (input >>> 16);
        bytes[2] = (byte) (input >>> 8);
        bytes[3] = (byte) input;

        return bytes;
    }

    static public String toString ( byte[] input )
    {
        return new String ( input );
    }

    static public String toString ( int input )
    {
        return Integer.toString ( input );
    }

    static public String toString ( char input )
    {
        return Character.toString ( input );
    }

    static public String toString ( byte input )
    {
        byte [] byte_array = new byte[1];
        byte_array [0] = input;
        return toString ( byte_array );
    }

    static public String toHexString ( long x )
    {
        // Negative values print as their two's complement, so -1L gives sixteen F digits.
        return String.format("%016X", x);
    }

    static public String toHexString ( int x )
    {
        return String.format("%08X", x);
    }

    static public String toHexStringNoPadding ( int x )
    {
        return String.format("%X", x);
    }

    static public String toHexString ( int x, int length )
    {
        String lResult = toHexString ( x );
        // Keeps the last length digits of the 8-digit form: 0x1234 with length 2 gives "34". A
        // length above 8 or below 0 throws StringIndexOutOfBoundsException.
        return lResult.substring ( 8 - length );
    }

    static public String toHexString ( short x )
    {
        return String.format("%04X", x);
    }

    static public String toHexString ( byte x )
    {
        // Negative bytes print unsigned, so (byte) -1 gives "FF".
        return String.format("%02X", x);
    }

    static public String toCompactHexString ( int x )
    {
        // Picks the shortest of 2, 4 or 8 digits that holds the value read as unsigned. For
        // example, 0x7F gives "7F" and 0x1FF gives "01FF". Any negative int is above 0xFFFF when
        // read unsigned, so it gives all 8 digits.
        if ( Integer.toUnsignedLong ( x ) > 0x0FFFFL )
            return toHexString ( x );
        if ( x > 0x00FF )
            return toHexString ( ( short ) x );
        else
            return toHexString ( ( byte ) x );
    }

    static public String toCompactHexString ( long x )
    {
        BigInteger bigInteger = BigInteger.valueOf( x );
        // Adding 2^64 turns a negative long into its unsigned value, so -1L compares as 2^64 - 1
        // and is printed with 16 digits.
        if (bigInteger.compareTo(BigInteger.ZERO) < 0) {
            bigInteger = bigInteger.add(BigInteger.ONE.shiftLeft(64));
        }

        // Values up to 0xFFFFFFFF fall through to the int version, so 0x100L gives "0100".
        if ( bigInteger.compareTo( BigInteger.valueOf ( Integer.toUnsignedLong(0xFFFFFFFF) ) ) > 0 )
            return toHexString ( x );
        else
            return toCompactHexString ( ( int ) x );
    }

    static public String toHexString ( byte[] bytes )
    {
        // Null yields an empty string instead of throwing.
        if ( bytes == null )
            return new String();

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            // Masking makes the byte unsigned before it is split into high and low nibbles, so
            // 0xAF gives 'A' then 'F'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String ( hexChars );
    }

    static public int toInt ( byte input )
    {
        return input & 0x000000FF;
    }

    static public int toInt ( String input )
    {
        return Integer.parseInt ( input );
    }

    static public int toInt ( byte[] input )
    {
        // Lengths 1 to 3 pack big-endian, so {0x01, 0x02} gives 258. Lengths of 4 or more use only
        // the first four bytes, and an empty array reaches the default branch and throws
        // ArrayIndexOutOfBoundsException.
        switch ( input.length )
        {
            default:
                return
                    ( toInt ( input [ 0 ] ) << 24 ) |
                    ( toInt ( input [ 1 ] ) << 16 ) |
                    ( toInt ( input [ 2 ] ) << 8 )  |
                    ( toInt ( input [ 3 ] ) );

            case 1:
                return
                    ( toInt ( input [ 0 ] ) );

            case 2:
                return
                    ( toInt ( input [ 0 ] ) << 8 ) |
                    ( toInt ( input [ 1 ] ) );

            case 3:
                return
                    ( toInt ( input [ 0 ] ) << 16 ) |
                    ( toInt ( input [ 1 ] ) << 8 ) |
                    ( toInt ( input [ 2 ] ) );
        }
    }

    static public int toInt ( byte[] input, int offset )
    {
        // Returns -1 when fewer than four bytes follow offset.
        if ( input.length - offset < 4 )
            return -1;

        return
            ( toInt ( input [ offset ] ) << 24 ) |
            ( toInt ( input [ 1 + offset ] ) << 16 ) |
            ( toInt ( input [ 2 + offset ] ) << 8 ) |
            ( toInt ( input [ 3 + offset ] ) );
    }

    static public byte [] fromHexString ( String hex_string, int start_chars, int length )
    {
        byte [] retval = new byte[ length ];

        // start_chars counts bytes, that is pairs of hex digits, so 1 skips the first two
        // characters.
        int index = start_chars * 2;

        for ( int i = 0; i < retval.length; ++ i, index+=2 )
            retval [i] = Integer.decode( "0x" + hex_string.charAt ( index ) + hex_string.charAt ( index + 1 ) ).byteValue();

        return retval;
    }


    static public byte [] fromHexString ( String hex_string, int start_chars )
    {
        // Integer division drops a trailing odd digit, so "ABCDE" gives AB and CD. The max keeps
        // the length at 0 when start_chars is past the end.
        int length = Math.max ( hex_string.length()/2 - start_chars, 0 );

        return fromHexString ( hex_string, start_chars, length );
    }

    static public byte [] fromHexString ( String hex_string )
    {
        return fromHexString ( hex_string, 0 );
    }

    static public int [] fromIntString ( String int_string, int digits_per_element )
    {
        // Splits into fixed-width decimal groups, so "010203" with width 2 gives {1, 2, 3}. A
        // length that is not a multiple of the width makes the final substring throw.
        int [] retval = new int [ int_string.length() / digits_per_element ];

        for ( int i = 0; i < int_string.length(); i += digits_per_element )
            retval [ i / digits_per_element ] = Integer.parseInt ( int_string.substring ( i, i + digits_per_element  ) );

        return retval;
    }

    static public long getLongFromByteArray ( final byte[] byte_array )
    {
        // Only exactly eight bytes are read, big-endian; any other length returns 0.
        if ( byte_array.length != 8 )
            return 0L;

        long value = 0;

        for (int i = 0; i < byte_array.length; i++)
        {
            value = (value << 8) + (byte_array[i] & 0xff);
        }

        return value;
    }

    static public byte[] toByteArray ( long input )
    {
        final int lLongLength = Long.SIZE / 8;
        ByteBuffer buffer = ByteBuffer.allocate ( lLongLength );
        buffer.putLong( input );
        return buffer.array();
    }

    static public byte[] toByteArray ( int input )
    {
        final int lIntLength = Integer.SIZE / 8;
        ByteBuffer buffer = ByteBuffer.allocate ( lIntLength );
        buffer.putInt ( input );
        return buffer.array();
    }

    static public byte [] subByteArray ( byte [] input, int start, int length )
    {
        byte [] out_put_array = new byte[length];
        // An out-of-range start or length throws from arraycopy; otherwise the result is a fresh
        // array.
        System.arraycopy ( input, start, out_put_array, 0, length );

        return out_put_array;
    }

    static public byte [] subByteArray ( byte [] input, int start )
    {
        int lLength = input.length - start;
        return subByteArray ( input, start, lLength );
    }

    static public byte [] concatByteArrays ( byte [] ... arrays )
    {
        int total_length = 0;
        // A null element throws NullPointerException; empty elements add nothing.
        for ( int i = 0; i < arrays.length; ++ i )
            total_length += arrays [ i ].length;

        byte [] retval = new byte [total_length];

        int current_position = 0;
        for ( int i = 0; i < arrays.length; ++ i )
        {
            System.arraycopy ( arrays [ i ], 0, retval, current_position, arrays [ i ].length );
            current_position += arrays [ i ].length;
        }

        return retval;
    }

    static public int [] concatIntArrays ( int [] ... arrays )
    {
        int total_length = 0;
        for ( int i = 0; i < arrays.length; ++ i )
            total_length += arrays [ i ].length;

        int [] retval = new int [total_length];

        int current_position = 0;
        for ( int i = 0; i < arrays.length; ++ i )
        {
            System.arraycopy ( arrays [ i ], 0, retval, current_position, arrays [ i ].length );
            current_position += arrays [ i ].length;
        }

        return retval;
    }

    static public boolean equals ( byte [] array1, int start1, int length1, byte [] array2, int start2, int length2 )
    {
        // Both ranges are copied before comparing, so ranges of different lengths compare false.
        if ( Arrays.equals ( subByteArray ( array1, start1, length1 ), subByteArray ( array2, start2, length2 ) ) )
            return true;

        return false;
    }

    static public boolean equals ( byte [] array1, byte [] array2, int length )
    {
        if ( equals ( array1, 0, length, array2, 0, length ) )
            return true;

        return false;
    }

    static public String filterNonASCII ( String string, char substitute )
    {
        // Replaces each character outside printable ASCII 0x20 to 0x7E, including tab and newline.
        return string.replaceAll( "[^\\x20-\\x7E]", String.valueOf ( substitute ) );

    }

    static public String filterNonASCII ( String string )
    {
        return filterNonASCII ( string, '.' );
    }

    static public long toggleEndian ( long input )
    {
        // This method must be called with endianness: big endian -> little endian and/or little endian -> big endian
        ByteBuffer bb = ByteBuffer.allocate(8);
        // Writing big-endian and reading back little-endian reverses the eight bytes, so
        // 0x0102030405060708 becomes 0x0807060504030201.
        bb.order(ByteOrder.BIG_ENDIAN);

        bb.putLong(input);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong(0);
    }

    static public String toggleEndian ( String input )
    {
        // The \G lookbehind splits the input into two-character groups. Reversing each group and
        // then the whole string reverses only the group order, so "A1B2C3" becomes "C3B2A1". A
        // trailing odd character moves to the front, so "ABC" gives "CAB".
        String [] astr = input.split("(?<=\\G..)");
        String lTempString = "";

        for ( String pair : astr )
        {
            lTempString += new StringBuilder ( pair ).reverse().toString();
        }

        return new StringBuilder ( lTempString ).reverse().toString();
    }

    static public short toggleEndian ( short in )
    {
        // Swaps the two bytes, so 0x1234 becomes 0x3412.
        return ( short ) ((in & 0xFF00) >> 8 | (in & 0xFF) << 8);
    }

    static public int toggleEndian ( int input )
    {
        // This method must be called with endianness: big endian -> little endian and/or little endian -> big endian
        long value = input;

        // Widening to long lets the top byte be masked with 0xFF000000L and shifted down without
        // sign extension, so 0x12345678 becomes 0x78563412.
        return ( int ) ( ((value & 0x000000FF) << 24) | ((value & 0x0000FF00) << 8) | ((value & 0x00FF0000) >> 8) | ((value & 0xFF000000L) >> 24) );
    }

    static public String truncateString ( String input, int length )
    {
        // The appended "..." makes a truncated result three characters longer than length.
        if ( input.length() > length )
            return input.substring ( 0, length ) + "...";
        else
            return input;
    }

    static public String truncateString ( String input )
    {
        return truncateString ( input, 50 );
    }

    static public String getASCII ( byte [] input, String encoding )
    {
        // An unknown charset name throws an unchecked exception from Charset.forName.
        return new String ( input, Charset.forName ( encoding ) );
    }

    static public byte[] base64Decode ( byte[] input ) throws IOException
    {
        // Malformed Base64 throws IllegalArgumentException rather than the declared IOException.
        return m_decoder.decode( input );
    }

    static public String base64DecodeBytesToString ( byte[] input ) throws IOException
    {
        // The decoded bytes are turned into text with the platform default charset.
        return new String ( m_decoder.decode( input  ) );
    }

    static public byte[] base64Encode ( byte[] input )
    {
        return m_encoder.encode( input);
    }

    static public String base64EncodeBytesToString ( byte[] input )
    {
        return m_encoder.encodeToString( input);
    }
    static public String base64EncodeStringToString ( String input )
    {
        // The input is encoded to bytes with the platform default charset before Base64 encoding.
        return m_encoder.encodeToString( input.getBytes()  );
    }
}
