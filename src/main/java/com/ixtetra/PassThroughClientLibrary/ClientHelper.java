/*
 * ClientHelper reads and writes single keys in connector.properties, which is resolved against the
 * working directory. Every call opens the file again. getProperty loads the file and returns one
 * value, setProperty loads all keys, changes one and rewrites the whole file, and the list helpers
 * store several values as one comma-joined string.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import nl.garlerio.Utils.LogOutput;

public class ClientHelper
{
  public static void removePropertyFile()
  {
    File f = new File(ClientDefines.CONNECTOR_PROPERTIES);
    try
    {
      Files.deleteIfExists(f.toPath());
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * This returns null both when the file cannot be read and when the key is absent; the
   * IOException is only logged at debug level.
   */
  public static String getProperty(final String key)
  {
    String ret = null;
    try (FileInputStream in = new FileInputStream(ClientDefines.CONNECTOR_PROPERTIES))
    {
      Properties prop = new Properties();
      prop.load(in);
      ret = prop.getProperty(key);
    }
    catch (IOException e)
    {
      LogOutput.debugln("Get property [" + key + "] from file [" + ClientDefines.CONNECTOR_PROPERTIES + "] failed.");
    }

    return ret;
  }
  public static String getProperty(final String key, final String defaultValue) throws IOException
  {
    String ret = getProperty(key);
    return ret != null? ret : defaultValue;
  }

  public static void setProperty(String key, String value) throws IOException{
    Properties props = new Properties();
    File propertiesFile = new File(ClientDefines.CONNECTOR_PROPERTIES);
    // Creating an empty file first lets the load below succeed on the very first write; an
    // existing file is left untouched.
    propertiesFile.createNewFile();
    try (FileInputStream in = new FileInputStream(propertiesFile)) { props.load(in); }
    props.setProperty(key, value);
    // Writing every loaded key back keeps the other entries. Properties.store still writes a date
    // comment line even though the comment argument is null.
    try (FileOutputStream out = new FileOutputStream(ClientDefines.CONNECTOR_PROPERTIES)) { props.store(out, null); }
  }

  public static void setProperty(String key, final Set<String> values) throws IOException
  {
    // Store all values as one comma separated list
    StringBuilder joined = new StringBuilder();
    // The join follows the Set's iteration order, and an empty set stores an empty string.
    Iterator<String> it = values.iterator();
    while (it.hasNext())
    {
      if (joined.length() > 0)
      {
        joined.append(",");
      }
      joined.append(it.next());
    }

    setProperty(key, joined.toString());
  }

  public static void addValueToProperty(String key, final String value) throws IOException{
    String val = getProperty(key);
    // Duplicates are not checked, so adding "b" to "a,b" gives "a,b,b".
    setProperty(key, val == null? value : val + "," + value);
  }
}
