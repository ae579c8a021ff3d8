/*
 * Static helpers that convert between numbers, byte arrays, hex and decimal strings, Base64 and
 * IPv4 addresses, and that pad, cut and split strings and slice or join arrays. The byte-array
 * readers treat input as big-endian and widen each byte unsigned through toInt(byte), toLong(byte)
 * or toShort(byte) at the bottom of the class, so a byte of 0xFF counts as 255 rather than -1. Hex
 * output is always uppercase. Every method is static. The only shared field is hexArray, so calls
 * need no particular order.
 */
package nl.garlerio.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Conversion
{
	/**
	 * Indexed by a nibble value 0-15 to get its uppercase hex digit; toHexString(byte[]) uses it.
	 */
	final public static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static byte[] getBytes(String p_text)
    {
        // Encodes as UTF-8, the same charset toString(byte[]) and the Base64 string helpers decode
        // with.
        return p_text.getBytes(Charset.forName("UTF-8"));
    }

    public static byte[] getBytes(StringBuilder p_text)
    {
        return getBytes(p_text.toString());
    }

    public static byte[] getBytes(long p_val, int p_num_bytes)
    {
        byte[] return_bytes = new byte[p_num_bytes];
        // Index 0 gets the least significant byte, so the result is little-endian:
        // getBytes(0x0102, 2) gives {0x02, 0x01}. For counts above 8, a long shift uses only the
        // low six bits of its distance, so byte 8 repeats byte 0.
        for (int ctr = return_bytes.length - 1; ctr >= 0; --ctr)
            return_bytes[ctr] = (byte)(p_val >>> (ctr * 8));
        return return_bytes;
    }

    public static byte[] getBytes(long p_val) { return getBytes(p_val, Long.BYTES); }
    /**
     * The int or short is sign-extended to long first, but only its own width of bytes is kept, so
     * (short)-1 gives {0xFF, 0xFF}.
     */
    public static byte[] getBytes(int p_val) { return getBytes(p_val, Integer.BYTES); }
    public static byte[] getBytes(short p_val) { return getBytes(p_val, Short.BYTES); }

    public static String toString(boolean p_bool) { return Boolean.toString(p_bool); }

    public static String toString(byte[] p_bytes)
    {
        // Stops at the first zero byte, as with a C string; with no zero byte the whole array is
        // decoded. For example, {0x41, 0x42, 0x00, 0x43} gives "AB".
        int null_char_index = 0;
        while (null_char_index < p_bytes.length)
        {
            if (p_bytes[null_char_index] != 0x00)
                ++null_char_index;
            else
                break;
        }
        return new String(p_bytes, 0, null_char_index, StandardCharsets.UTF_8);
    }

    public static String toString(int p_int) { return Integer.toString(p_int); }
    public static String toString(char p_char) { return Character.toString(p_char); }
    public static String toString(char[] p_chars) { return String.valueOf(p_chars); }
    /**
     * A zero byte yields the empty string because of the terminator scan above.
     */
    public static String toString(byte p_byte) { byte[] bytes = { p_byte }; return toString(bytes); }

    public static String toHexString(long p_long) { return String.format("%016X", p_long); }
    public static String toHexString(int p_int) { return String.format("%08X", p_int); }
    /**
     * With no width, 255 gives "FF" and 0 gives "0".
     */
    public static String toHexStringNoPadding(int p_int) { return String.format("%X", p_int); }
    public static String toHexString(short p_short) { return String.format("%04X", p_short); }
    /**
     * Formatter prints a negative value as the two's complement of its own width, so (byte)-1
     * gives "FF" and (short)-1 gives "FFFF".
     */
    public static String toHexString(byte p_byte) { return String.format("%02X", p_byte); }

    /**
     * Keeps the last `digits` characters of the 16-digit form, so (0x1234L, 2) gives "34". A
     * digits value above 16 makes the substring start negative and throws
     * StringIndexOutOfBoundsException.
     */
    public static String toHexString(long p_long, int digits) { return toHexString(p_long).substring(toHexString(p_long).length() - digits); }
    /**
     * Same trimming over the 8-digit form: (0xABCD, 2) gives "CD".
     */
    public static String toHexString(int p_int, int digits) { return String.format("%08X", p_int).substring(8 - digits); }
    public static String sanitizeHexString(String hexstring, int bytes) {
        // The parsed value must fit in the given number of bytes; sanitizeHexString("ff", 2) gives
        // "00FF". Eight bytes hold any long.
        if (bytes >= 8 || Long.parseLong(hexstring, 16) < (1L << (bytes * 8)))
            return toHexString(Long.parseLong(hexstring, 16), bytes * 2);
        // Reached when the value needs more than `bytes` bytes. For ("1FF", 1), 511 is not below
        // 256. A leading minus still parses, so ("-1", 1) passes and yields "FF". Digits beyond
        // Long.MAX_VALUE throw NumberFormatException from parseLong instead.
        throw new RuntimeException("Hexstring is to large");
    }

    public static boolean isValidHexString(String hexstring, int bytes)
	{
		// A negative byte count skips the length check, which is how the one-argument overload
		// accepts any length.
		if (bytes >= 0 && (hexstring.length() != bytes * 2))
			return false;
		// The pattern allows an optional leading minus and needs at least one digit, so "" is
		// rejected.
		return hexstring.matches("-?[0-9a-fA-F]+");
	}

	public static boolean isValidHexString(String hexstring)
	{
		return isValidHexString(hexstring, -1);
	}

	public static String toCompactHexString(int p_int)
	{
		// Picks 8, 4 or 2 digits. toUnsignedLong makes any negative int count as above 0xFFFF, so
		// -1 gives "FFFFFFFF", 300 gives "012C" and 255 gives "FF".
		if (Integer.toUnsignedLong(p_int) > 65535L)
			return toHexString(p_int);
		else if (p_int > 255)
			return toHexString((short)p_int);
		else
			return toHexString((byte)p_int);
	}

	public static String toCompactHexString(long p_long)
	{
		BigInteger bigInteger = BigInteger.valueOf(p_long);
		// Adding 2^64 to a negative value gives its unsigned reading, so -1L compares as
		// 0xFFFFFFFFFFFFFFFF.
		bigInteger = bigInteger.compareTo(BigInteger.ZERO) < 0 ? bigInteger.add(BigInteger.ONE.shiftLeft(64)) : bigInteger;
		// Values above 0xFFFFFFFF get 16 digits, such as 0x100000000L giving "0000000100000000".
		// Smaller ones go to the int form, so 0xFFFFFFFFL becomes int -1 and gives "FFFFFFFF".
		if (bigInteger.compareTo(BigInteger.valueOf(Integer.toUnsignedLong(-1))) > 0)
			return toHexString(p_long);
		else
			return toCompactHexString((int)p_long);
	}

    /**
     * Convert an Array of bytes to a Hexstring
     */
    public static String toHexString(byte[] bytes) {
        // null gives an empty string instead of throwing. An empty array also ends up empty.
        if (bytes == null)
            return new String();

        int sizeofbytes = bytes.length;
        char[] hexChars = new char[sizeofbytes * 2];
        for (int j = 0; j < sizeofbytes; j++) {
            // Masking removes sign extension so v is 0-255, and >>> 4 takes the high nibble.
            // (byte)0xA5 writes 'A' and then '5'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte toByte(Short p_short) { return p_short.byteValue(); }
    public static byte toByte(short p_short) { return toByte(Short.valueOf(p_short)); }
    public static byte toByte(Integer p_int) { return p_int.byteValue(); }
    public static byte toByte(int p_int) { return toByte(Integer.valueOf(p_int)); }
    /**
     * Parses decimal and keeps the low 8 bits, so "300" gives 44. Non-numeric text throws
     * NumberFormatException.
     */
    public static byte toByte(String p_string) { return toByte(Integer.valueOf(p_string)); }
    public static byte toByte(Long p_long_int) { return p_long_int.byteValue(); }
    public static byte toByte(long p_long) { return toByte(Long.valueOf(p_long)); }

    /**
     * Any length other than 1 reads only the first two bytes, big-endian: {0x12, 0x34} gives
     * 0x1234 and {0xFF} gives 255. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public static short toShort(byte[] p_bytes) { return p_bytes.length != 1 ? (short) (toShort(p_bytes[0]) << 8 | toShort(p_bytes[1])) : toShort(p_bytes[0]); }
    public static short toShort(Integer p_int) { return p_int.shortValue(); }
    public static short toShort(int p_int) { return toShort(Integer.valueOf(p_int)); }
    /**
     * Narrows to the low 16 bits, so "70000" gives 4464.
     */
    public static short toShort(String p_string) { return toShort(Integer.valueOf(p_string)); }

    public static int toInt(String p_string) { return Integer.parseInt(p_string); }
    public static int toInt(String p_string, int p_base) { return Integer.parseInt(p_string, p_base); }
    /**
     * Unsigned widening keeps a low byte of 0xFF from becoming -1 and flooding the high bits
     * through the OR. (0x12, 0xFF) gives 0x12FF.
     */
    public static int toInt(byte p_msb, byte p_lsb) { return toInt(p_msb) << 8 | toInt(p_lsb); }

	public static int toInt(byte [] b) {
		switch(b.length) {
			case 4:
				// Four bytes with the top bit set give a negative int: {FF, FF, FF, FF} gives -1.
				return toInt(b[0]) << 24 | toInt(b[1]) << 16 | toInt(b[2]) << 8 | toInt(b[3]);
			case 3:
				return toInt(b[0]) << 16 | toInt(b[1]) << 8 | toInt(b[2]);
			case 2:
				return toInt(b[0]) << 8 | toInt(b[1]);
			case 1:
				return toInt(b[0]);
		}
        // Reached for length 0, which throws ArrayIndexOutOfBoundsException, or for more than four
        // bytes, of which only the first four are read.
        return toInt(b[0]) << 24 | toInt(b[1]) << 16 | toInt(b[2]) << 8 | toInt(b[3]);
	}

    // Reads four big-endian bytes from startindex as an int, -1 if fewer than four remain
    public static int toInt(byte [] bytes, int startindex)
    {
        // A real read of FF FF FF FF also returns -1.
        if ((bytes.length - startindex) < 4)
            return -1;
        int value = toInt(bytes[startindex]) << 24;
        value |= toInt(bytes[startindex + 1]) << 16;
        value |= toInt(bytes[startindex + 2]) << 8;
        value |= toInt(bytes[startindex + 3]);
        return value;
    }

    public static int toInt(InetAddress inetaddress)
    {
        return toInt(inetaddress.getAddress());
    }

    public static long toLong(byte[] p_bytes)
    {
        long value = 0;
        for (int idx = 0; idx < p_bytes.length; idx++)
        {
            // Each unsigned byte is shifted into place big-endian, so {0x01, 0x00} gives 256 and
            // an empty array gives 0. Beyond eight bytes, shift distances wrap modulo 64.
            value += toLong(p_bytes[idx]) << (8 * (p_bytes.length - 1 - idx));
        }
        return value;
    }

    public static long toLong(String p_string)
    {
        return Long.parseLong(p_string);
    }

    public static InetAddress toInetAddress(int p_value) throws UnknownHostException
    {
        // putInt writes big-endian, making this the inverse of toInt(InetAddress): 0xC0A80001
        // gives 192.168.0.1. getByAddress with a raw address does no name lookup.
        return InetAddress.getByAddress(ByteBuffer.allocate(Integer.BYTES).putInt(p_value).array());
    }

    public static String toDecimalString(float value, int dec)
    {
        // Any dec other than 0, 1 or 3-6 keeps this two-digit default, so dec 7 formats like dec
        // 2.
        String f = "%.2f";
        switch (dec)
        {
            case 0:
                f = "%.0f";
                break;
            case 1:
                f = "%.1f";
                break;
            case 3:
                f = "%.3f";
                break;
            case 4:
                f = "%.4f";
                break;
            case 5:
                f = "%.5f";
                break;
            case 6:
                f = "%.6f";
                break;
        }
        // Locale.US forces '.' as the decimal separator, whatever the default locale is.
        return String.format(Locale.US, f, value);
    }

    public static String toDecimalString(double value, int dec)
    {
        // Formatted as a double, with the same digit choice as the float form.
        return String.format(Locale.US, "%." + (dec == 0 || dec == 1 || (dec >= 3 && dec <= 6) ? dec : 2) + "f", value);
    }

    /**
     * @param p_value value to be converted to a decimal string
     * @param p_dec number of digits to return after the point
     * @return a string representing the value for the non integer suffix
     */
    public static String toDecimalString(long p_value, int p_dec)
    {
        // For p_dec of 1 or more, the value is divided by 10^p_dec: (12345, 2) gives "123.45".
        // Above 6 digits the double form falls back to 2 digits, so (12345678, 7) gives "1.23".
        // Values above 2^53 can lose low digits in the double.
        return p_dec < 1 ? Long.toString(p_value) : toDecimalString(p_value / Math.pow(10.0, p_dec), p_dec);
    }

	public static byte[] fromHexString(String hexstring, int offset, int len)
	{
		byte [] result = new byte[len];

        // Convert string to hex vals
		for(int i = 0, strpos = offset * 2; i < len; i++, strpos += 2)
		{
			String nibble0 = hexstring.substring(strpos, strpos + 1);
			String nibble1 = hexstring.substring(strpos + 1, strpos + 2);
			// byteValue wraps 0x80-0xFF to negative bytes. Non-hex characters throw
			// NumberFormatException, and a string that is too short throws
			// StringIndexOutOfBoundsException.
			result[i] = Integer.decode("0x" + nibble0 + nibble1).byteValue();
		}
		return result;
	}

	public static byte[] fromHexString(String hexstring, int offset)
	{
        // byte array num is string lenght /2, get size from that and offset with given offset
		int len = Math.max(hexstring.length() / 2 - offset , 0);
		return fromHexString(hexstring, offset, len);
	}

	public static byte[] fromHexString(String hexstring)
	{
		return fromHexString(hexstring, 0);
	}

	public static int[] fromIntString(String p_string, int p_list_elems) {
		// Splits the string into fixed-width decimal fields: ("011223", 2) gives {1, 12, 23}. If
		// the length is not a multiple of the width, the last substring runs past the end and
		// throws. A width of 0 throws ArithmeticException.
		int list_len = p_string.length() / p_list_elems;
		int[] ret_int_list = new int[list_len];
		int lower = 0;
		int upper = p_list_elems;
		while (lower < p_string.length()) {
			ret_int_list[lower/p_list_elems] = Integer.parseInt(p_string.substring(lower, upper));
			lower += p_list_elems;
			upper += p_list_elems;
		}
		return ret_int_list;
	}

	public static String padZerosLeft(String p_string, int p_final_length) {
        StringBuilder stringBuilder = new StringBuilder(p_string);
        int str_len = p_string.length();
	    // Strings already at or past the target length come back unchanged and are never
	    // truncated.
	    while (str_len < p_final_length) {
            stringBuilder.insert(0, '0');
            ++str_len;
        }
	    return stringBuilder.toString();
    }

    public static String padZerosRight(String p_string, int p_final_length) {
        StringBuilder stringBuilder = new StringBuilder(p_string);
        int str_len = p_string.length();
        while (str_len < p_final_length) {
            stringBuilder.append('0');
            ++str_len;
        }
        return stringBuilder.toString();
    }

	public static String repeatChar(char p_char, int p_num_times)
    {
        // A negative count throws NegativeArraySizeException.
        char[] return_chars = new char[p_num_times];
        Arrays.fill(return_chars, p_char);
        return new String(return_chars);
    }

	public static String alignLeft(String p_string, int p_num_chars)
    {
        // Pads with spaces on the right up to the width. A longer string is returned whole.
        return String.format("%1$-" + p_num_chars + "s", p_string);
    }

    public static String alignRight(String p_string, int p_num_chars)
    {
        return String.format("%" + p_num_chars + "s", p_string);
    }

    public static long getLongFromByteArray(byte[] ba)
	{
	    // Any length other than 8 returns 0, the same result as eight zero bytes.
	    if (ba.length != 8)
	        return 0;
		long ret_val = 0;
		for (int idx = 0; idx < ba.length; ++idx) {
            ret_val = (ret_val << 8) + (ba[idx] & 0xff);
        }
		return ret_val;
	}

	public static byte[] toByteArray(long p_long)
	{
		// ByteBuffer defaults to big-endian, the opposite of getBytes(long): toByteArray(1) ends
		// in 0x01, while getBytes(1L) starts with it.
		return ByteBuffer.allocate(Long.BYTES).putLong(p_long).array();
	}

	public static byte[] toByteArray(int p_int)
	{
		return ByteBuffer.allocate(Integer.BYTES).putInt(p_int).array();
	}

	public static byte[] toByteArray(short p_short)
	{
		return ByteBuffer.allocate(Short.BYTES).putShort(p_short).array();
	}

	public static byte[] subByteArray(byte[] p_data, int p_offset, int p_length)
	{
		byte[] ret_data = new byte[p_length];
		// An offset or length outside the array throws IndexOutOfBoundsException, and a negative
		// length throws NegativeArraySizeException.
		System.arraycopy(p_data, p_offset, ret_data, 0, p_length);
		return ret_data;
	}

	public static byte[] subByteArray(byte[] p_data, int p_offset)
	{
		return subByteArray(p_data, p_offset, p_data.length - p_offset);
	}

    public static byte[] appendByteArray(byte[] p_data, byte p_byte)
    {
        // Each call allocates a new array one byte longer and copies the old one into it.
        byte[] ret_data = new byte[p_data.length + 1];
        System.arraycopy(p_data, 0, ret_data, 0, p_data.length);
        ret_data[p_data.length] = p_byte;
        return ret_data;
    }

    public static byte[] concatByteArrays(byte[]... arr)
	{
		// The first pass sizes the result so the second pass can copy each array in order: ({1,
		// 2}, {3}) gives {1, 2, 3}.
		int totallength = 0;
		for (int i = 0; i < arr.length; i++)
			totallength += arr[i].length;

		byte[] retdata = new byte[totallength];
		int index = 0;
		for (int i = 0; i < arr.length; i++)
		{
			System.arraycopy(arr[i], 0, retdata, index, arr[i].length);
			index += arr[i].length;
		}
		return retdata;
	}

    public static int[] concatIntArrays(int[]... arr)
    {
        int totallength = 0;
        for (int i = 0; i < arr.length; i++)
            totallength += arr[i].length;

        int[] retintdata = new int[totallength];
        int index = 0;
        for (int i = 0; i < arr.length; i++)
        {
            System.arraycopy(arr[i], 0, retintdata, index, arr[i].length);
            index += arr[i].length;
        }
        return retintdata;
    }

	public static boolean equals(byte[] p_data1, int p_pos1, int p_len1, byte[] p_data2, int p_pos2, int p_len2)
	{
		try
		{
			byte [] bc1 = subByteArray(p_data1, p_pos1, p_len1);
			byte [] bc2 = subByteArray(p_data2, p_pos2, p_len2);
			// Slices of different lengths are never equal.
			if (Arrays.equals(bc1, bc2))
				return true;
		}
		catch (RuntimeException e)
		{
		}
		return false;
	}

	public static boolean equals(byte[] p_data1, byte[] p_data2, int p_len)
	{
		// Compares the first p_len bytes of both arrays. If either array is shorter than p_len,
		// the result is false.
		return equals(p_data1, 0, p_len, p_data2, 0, p_len);
	}

    public static String filterNonASCII(String p_str, char p_replace)
    {
        // NFD splits an accented letter into its base letter and a combining mark.
        String normalized = Normalizer.normalize(p_str, Normalizer.Form.NFD);
        String pattern = "\\p{ASCII}";
        // The first replace drops every non-ASCII character, including those marks. The second
        // turns control characters and DEL into p_replace. So "é\n" gives "e.", while a symbol
        // with no ASCII base, such as "€", disappears.
        return normalized.replaceAll("[^" + pattern + "]", "").replaceAll("[^\\x20-\\x7E]", String.valueOf(p_replace));
    }

    public static String filterNonASCII(String p_str)
    {
        return filterNonASCII(p_str, '.');
    }

	public static long toggleEndian (long value)
	{
		ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putLong(value);
		// The long is written big-endian and read back little-endian from index 0, which reverses
		// its bytes: 0x0102030405060708 becomes 0x0807060504030201.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getLong(0);
	}

	public static int toggleEndian(int i) {
		long retval = i;
		// The masks pick each byte regardless of sign extension. 0x11223344 gives 0x44332211.
		return (int) ((retval & 0xff000000L) >> 24 | ((retval & 0xffL) << 24 | (retval & 0xff00L) << 8 | (retval & 0xff0000L) >> 8));
	}

	public static short toggleEndian(short i) {
		// 0x1234 gives 0x3412.
		return (short) (((i & 0xFF00) >> 8) | (i & 0xFF) << 8);
	}

	public static String toggleEndian (String hexstring)
	{
		// The lookbehind on \G splits the string into two-character pairs, with a single character
		// last if the length is odd.
		String [] str = hexstring.split("(?<=\\G..)"); // split into groups of two characters
		String retval = "";
		for (String s : str)
			retval += (new StringBuilder(s)).reverse().toString();
		// Reversing each pair and then the whole string reverses the pair order while keeping the
		// digits inside each pair: "A1B2C3" gives "C3B2A1", and "ABC" gives "CAB".
		return (new StringBuilder(retval)).reverse().toString();
	}

	/**
	 * The ellipsis goes after length characters, so a truncated result has length + 3 characters. null
	 * passes through unchanged.
	 */
	public static String truncateString(String s, int length, boolean addEllipsis)
	{
		if (s != null && s.length() > length) {
            s = s.substring(0, length);
            if (addEllipsis) {
                s += "...";
            }
        }
		return s;
	}

    public static String truncateString(String s, int length) {
        return truncateString(s, length, true);
    }

	public static String truncateString(String s)
	{
		return truncateString(s, 50);
	}

	public static String reduceString(String p_data, int p_prefix_suffix_length) {
        // Strings not longer than the kept length come back unchanged.
        if (p_data != null && p_data.length() > p_prefix_suffix_length) {
            String combined_string;
            if (p_prefix_suffix_length > 0)
                combined_string = p_data.substring(0, p_prefix_suffix_length) + "..." + p_data.substring(p_data.length() - p_prefix_suffix_length);
            else
                combined_string = p_data.substring(0, p_prefix_suffix_length);
            return combined_string;
        }
		return p_data;
	}

	public static String reduceString(String p_data)
	{
		return reduceString(p_data, 32);
	}

	public static List<String> splitStringToList(String p_data, int p_len)
	{
    	if (p_data == null)
    		return null;

    	int len = p_data.length();
    	List<String> stringList = new ArrayList<>();

    	// p_len must be positive for i to advance. The last chunk may be shorter: ("abcde", 2)
    	// gives ["ab", "cd", "e"]. An empty string gives an empty list.
    	for(int i=0; i<len; i+=p_len)
        	stringList.add(p_data.substring(i, Math.min(len, i + p_len)));
    	return stringList;
	}

	public static String[] splitString(String p_data, int p_len)
	{
    	List<String> result = splitStringToList(p_data, p_len);
    	if (result == null)
    		return null;
    	return result.toArray(new String[result.size()]);
	}

	public static String getEscapedRegex(String str)
    {
        return Pattern.quote(str);
    }

    public static String getASCII(byte[] p_buffer, String p_charset)
    {
        // Decodes with whatever charset is named. An unknown name throws
        // UnsupportedCharsetException.
        return new String(p_buffer, Charset.forName(p_charset));
    }

    public static int getNumberOfBytesForBitCount(int p_bitcount)
    {
        // Rounds the bit count up to whole bytes: 9 bits give 2, 8 give 1 and 0 give 0.
        return (p_bitcount / 8) + (p_bitcount % 8 > 0 ? 1 : 0);
    }

	public static byte[] base64Decode(byte[] p_src) throws IOException
    {
        // The basic decoder throws IllegalArgumentException on invalid input, including line
        // breaks.
        return Base64.getDecoder().decode(p_src);
    }

    public static byte[] base64Decode(String p_src) throws IOException
    {
        return Base64.getDecoder().decode(p_src);
    }

    public static String base64DecodeBytesToString(byte[] p_src) throws IOException
    {
        // The decoded bytes become UTF-8 text, as the encoders write it. Invalid Base64 throws
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(p_src), StandardCharsets.UTF_8);
    }

    public static String base64DecodeStringToString(String p_src) throws IOException
    {
        return new String(Base64.getDecoder().decode(p_src), StandardCharsets.UTF_8);
    }

    public static byte[] base64Encode(byte[] p_src)
    {
        return Base64.getEncoder().encode(p_src);
    }

    public static String base64EncodeBytesToString(byte[] p_src)
    {
        return Base64.getEncoder().encodeToString(p_src);
    }

    public static String base64EncodeStringToString(String p_src)
    {
        // Encodes the UTF-8 bytes of the string, matching base64DecodeStringToString.
        return Base64.getEncoder().encodeToString(getBytes(p_src));
    }

    /** Keeps only the leftmost (most significant) 0-8 bits of val
     *  So bits = 0 masks with 0x00, bits = 1 with 0x80, bits = 7 with 0xFE, bits = 8 or more with 0xFF
     */
    public static byte maskFromLeft(byte val, int bits)
    {
        switch (bits)
        {
            case 0:
                // Compound &= narrows the int result back to byte without a cast.
                val &= 0x0;
                break;
            case 1:
                val &= 0x80;
                break;
            case 2:
                val &= 0xC0;
                break;
            case 3:
                val &= 0xE0;
                break;
            case 4:
                val &= 0xF0;
                break;
            case 5:
                val &= 0xF8;
                break;
            case 6:
                val &= 0xFC;
                break;
            case 7:
                val &= 0xFE;
                break;
            // Negative counts also land here and leave the byte unchanged.
            default:
                val &= 0xFF;
                break;
        }
        return val;
    }

    /** Keeps only the rightmost (least significant) 0-8 bits of val
     * So bits = 0 masks with 0x00, bits = 1 with 0x01, bits = 7 with 0x7F, bits = 8 or more with 0xFF
     */
    public static byte maskFromRight(byte val, int bits)
    {
        switch (bits)
        {
            case 0:
                val &= 0x0;
                break;
            case 1:
                val &= 0x1;
                break;
            case 2:
                val &= 0x3;
                break;
            case 3:
                val &= 0x7;
                break;
            case 4:
                val &= 0xF;
                break;
            case 5:
                val &= 0x1F;
                break;
            case 6:
                val &= 0x3F;
                break;
            case 7:
                val &= 0x7F;
                break;
            // Negative counts also land here and leave the byte unchanged.
            default:
                val &= 0xFF;
                break;
        }
        return val;
    }

    public static int toInt(byte p_byte)
    {
        // Unsigned widening, so (byte)0xFF gives 255. The multi-byte readers above depend on this.
        return p_byte & 0xff;
    }

    public static int toInt(short p_short)
    {
        // (short)-1 gives 65535.
        return p_short & 0xffff;
    }

    public static long toLong(byte p_byte)
    {
        return p_byte & 0xff;
    }

    public static short toShort(byte p_byte)
    {
        return (short) (p_byte & 0xff);
    }

}
