package nl.garlerio.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Ordered key->value list rendered as "k=v,k=v". Keys and values are trimmed and non-empty, and
 * each key is stored once.
 */
public class KeyValueString {
    // The map containing various keys that have some kind of value attached
    private LinkedHashMap<String, String> m_map;

    private synchronized String toString(boolean bFilterZeroValues) {
        StringBuilder buf = new StringBuilder();

        for(Map.Entry<String, String> entry : m_map.entrySet()) {
            if(bFilterZeroValues) {
                try {
                    // Only values that parse as an int count, so "00" is skipped while "[0]" or
                    // "0.0" are kept.
                    if (Integer.valueOf(entry.getValue()) == 0) {
                        // Skip as zero value has been requested and the value is zero
                        continue;
                    }
                    // Fall through
                } catch (NumberFormatException nfe) {
                    // This is not a zero-able value, allow it to be added
                }
            }

            buf.append(entry.getKey() + "=" + entry.getValue() + ",");
        }
        // Drops the trailing comma. An empty map gives "".
        if(buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }

        return buf.toString();
    }

    public KeyValueString() {
        m_map = new LinkedHashMap<>();
    }

    // Constructor used for recreation from a KeyValueString in string format
    public KeyValueString(String inString) throws Exception {
        this();
        // Empty input or a part like "a=" fails the length check, because split drops trailing
        // empty strings. Values holding ',' or '=', such as collection output, do not parse back.
        for(String strBlob: inString.split(",")) {
            // The caller must make sure it's strings inside do not contain the separator characters '=' and ','
            String[] strSingle = strBlob.split("=");
            // Each comma separated part must hold exactly one key-value combination
            if(strSingle.length != 2) {
                // We have a wrong number of '=' characters
                throw new Exception("Detected more than one equal (=) character between the comma (,) seperator");
            }

            // Append the string string to our map
            if(!append(strSingle[0], strSingle[1])) {
                // It appears to have failed to append the key->value pair
                throw new Exception("Failed to add [" + strSingle[0] + "] with value [" + strSingle[1] + "], was it maybe empty or already stored?");
            }
        }
    }

    // Constructor used for initiating the KeyValueString with a predefined map
    public KeyValueString(Map<String, String> inMap) {
        this();
        // The result is ignored, so invalid or duplicate entries are dropped silently.
        append(inMap);
    }

    // See Map->containsKey();
    public synchronized boolean containsKey(String key) {
        // Keys are trimmed when stored, so " a" never matches.
        return m_map.containsKey(key);
    }

    // Get a value from the map
    public synchronized String get(String strKey) {
        return m_map.get(strKey);
    }

    // Read only accessor to the value contained inside the key->value combination
    public synchronized String getValue(String strKey) throws NoSuchElementException {
        // see if we can locate the string object
        if (!m_map.containsKey(strKey)) {
            // Tried to access a key-value pair that is unknown to us
            throw new NoSuchElementException("Could not locate a reference to [" + strKey.toString() + "]");
        }

        // Unlike get, a missing key throws instead of returning null.
        return m_map.get(strKey);
    }

    // Append a new key->value combination with optional bracket toggle
    public synchronized boolean append(String strKey, String strValue, boolean bEnclosedWithBrackets) {
        if(strKey == null || strValue == null) {
            return false;
        }
        // Trimming comes before the checks, so whitespace-only input is rejected and brackets wrap
        // the trimmed value, e.g. " x " gives "[x]".
        strKey = strKey.trim();
        strValue = strValue.trim();
        if(strKey.isEmpty() || strValue.isEmpty()) {
            // Can't use empty keys or values
            return false;
        }
        if(m_map.containsKey(strKey)) {
            // Tried to overwrite existing key->value in our map
            return false;
        }

        // Add our key value pair to the map
        m_map.put(strKey, bEnclosedWithBrackets ? "[" + strValue + "]" : strValue);
        return true;
    }

    // Append a new key->value combination without surrounding brackets
    public synchronized boolean append(String strKey, String strValue) {
        return append(strKey, strValue, false);
    }

    // Overloaded function. Transferring as string
    public boolean append(String strKey, int Value) {
        return append(strKey, Integer.toString(Value));
    }

    // Overloaded function. Transferring as string
    public boolean append(String strKey, long Value) {
        return append(strKey, Long.toString(Value));
    }

    // Overloaded function. Transferring as string
    public boolean append(String strKey, boolean Value) {
        return append(strKey, Boolean.toString(Value));
    }

    // Overloaded function. Transferring as string with bracket toggle based on method that is called
    public boolean append(String strKey, Object Value, boolean bEnclosedWithBrackets) {
        if (Value == null) {
            // Cannot store nullptrs
            return false;
        }

        // TODO: do something more sensible to discover recursion and avoid stackoverflow
        StackTraceElement[] arr = new Throwable().getStackTrace();
        // arr[0] is this method and arr[1] its caller. The same frame appearing deeper means the
        // caller is re-entering itself. Only re-entry from ErrorCode methods other than toString
        // is refused.
        if(arr.length > 2) {
            // Check if we are referencing another class to a particular class
            for(int i=2;i<arr.length;i++) {
                if(arr[i].equals(arr[1])) {
                    String strClassNameCallWas = arr[1].getClassName();
                    String strFunNameCallWas=   arr[1].getMethodName();
                    if(strClassNameCallWas.equals("nl.garlerio.Utils.ErrorCode") && !strFunNameCallWas.equals("toString")) {
                        // Rouge recursion detected, we don't know what to call
                        LogOutput.warningln("Recursion detected when [" + strClassNameCallWas + "->" + strFunNameCallWas + "()] referenced to object [" + Value.getClass().getName() + "]");
                        return false;
                    }
                }
            }
        }

        // Collections are always bracketed and empty ones refused. Arrays.toString already adds
        // brackets, so a list of 1 and 2 is stored as "[[1, 2]]".
        if (Value instanceof Collection) {
            Collection valColl = (Collection)Value;
            // Check for empty
            if(valColl.size() == 0) {
                // Don't add blank values for the Collection
                return false;
            }
            // Enforce brackets if any elements are added
            return append(strKey, Arrays.toString(valColl.toArray()), true);
        }

        // toString a non-recursive instruction
        return append(strKey, Value.toString(), bEnclosedWithBrackets);
    }

    // Overloaded function. Transferring as string
    public boolean append(String key, Object Value) {
        return append(key, Value, false);
    }

    // Overloaded function. Transferring the collection as string
    public boolean append(String key, Collection<Object> inColl) {
        // Only a static type of Collection<Object> picks this overload. Here an empty collection
        // is stored as "[[]]" rather than refused.
        if(inColl == null) {
            return false;
        }
        return append(key, Arrays.toString(inColl.toArray()), true);
    }

    // Overloaded function. Append all entries of a map to this one
    public boolean append(Map<String, String> inMap) {
        // Keeps going after a failed entry. Entries already accepted stay even when false is
        // returned.
        boolean mapValue = true;

        for ( Map.Entry<String, String> entry : inMap.entrySet() ) {
            if(!append(entry.getKey(), entry.getValue())) {
                mapValue = false;
            }
        }

        return mapValue;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toStringFilterZeroValues() {
        return toString(true);
    }
}
