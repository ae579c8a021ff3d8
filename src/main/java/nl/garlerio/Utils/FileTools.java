/*
 * Reads and writes whole files by name: raw bytes, UTF-8 text, a hex dump of a binary file, and
 * java.util.Properties configuration files. Each call opens, does its work and closes on its own,
 * and nothing is shared between calls.
 */
package nl.garlerio.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * What: Filesystem tools
 */
public class FileTools
{
    public static byte [] loadFromFile ( String file_name ) throws IOException
    {
        File file = new File ( file_name );
        return Files.readAllBytes ( file.toPath() );
    }

    public static String loadFromTextFile ( String file_name ) throws IOException
    {
        // Decodes as UTF-8 whatever the platform, while saveToTextFile writes with the
        // PrintStream's default charset.
        return new String ( loadFromFile ( file_name ), "UTF-8" );
    }

    public static String loadHexStringFromBinaryFile (  String file_name ) throws IOException
    {
        File file = new File ( file_name );
        byte [] data = Files.readAllBytes ( file.toPath() );

        return Conversion.toHexString ( data );
    }

    public static void saveToTextFile ( String file_name, String data ) throws IOException
    {
        // Creates the file or truncates an existing one.
        FileOutputStream out = new FileOutputStream ( file_name );
        PrintStream ps = new PrintStream ( out );
        ps.print ( data );
        out.close();
        // PrintStream keeps write errors to itself until asked.
        if ( ps.checkError() )
            throw new IOException ( "Writing [" + file_name + "] failed" );
    }

    public static Properties loadConfiguration ( String file_name ) throws IOException
    {
        LogOutput.debugln ( "[Config] Loading configuration: " + file_name );

        Properties properties = new Properties();

        try ( FileInputStream in = new FileInputStream ( file_name ) )
        {
            // Properties.load from a byte stream reads ISO 8859-1 with backslash-u escapes, and a
            // missing file throws FileNotFoundException.
            properties.load ( in );
        }

        return properties;
    }

    public static void storeConfiguration ( String file_name, Properties properties ) throws IOException
    {
        LogOutput.debugln ( "[Config] Storing configuration: " + file_name );
        try ( FileOutputStream out = new FileOutputStream ( file_name ) )
        {
            // store also writes this comment line and a timestamp line ahead of the entries.
            properties.store( out, "Parsed properties" );
        }
    }

    public static String writeBinaryFile ( String file_name, byte [] data ) throws IOException
    {
        // An empty first element means file_name is used as given, with relative names resolving
        // against the working directory; the returned string is that path.
        Path path = FileSystems.getDefault().getPath ( "", file_name );
        Files.write ( path, data );

        return path.toString();
    }

    public static void deleteFile ( String file_name ) throws IOException
    {
        Path in = FileSystems.getDefault().getPath ( "", file_name );

        // A missing file is not an error, but a non-empty directory still throws.
        Files.deleteIfExists ( in );
    }
}
