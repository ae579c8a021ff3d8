/*
 * Extracts one notify command byte from a packet, given either as raw bytes or as a delimited hex
 * string, and maps it to a name for printing and logging.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import nl.garlerio.Utils.LogOutput;

public class PacketNotify
{
    byte m_notify_command;

    public PacketNotify( byte[] bytes ) throws IOException
    {
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes ) );
        // Only the first byte is read; an empty array throws EOFException.
        m_notify_command = in.readByte();
    }

    public PacketNotify( String packet )
    {
          // the string is enclosed in one character on each side and has '|' between the elements;
          // the notify command is the byte at index 1 of the first hex element
          int notify_command_index = 1;

          // For example "<0105|x>" loses its outer characters and splits into "0105" and "x", and
          // byte index 1 of "0105" gives command 0x05. A first element shorter than four hex
          // digits yields an empty array, so indexing it throws ArrayIndexOutOfBoundsException.
          packet = packet.substring( 1, packet.length() -1 );
          String elements[] = packet.split( "\\|" );

          byte  notify_command_array[] = fromHexString( elements[0], notify_command_index );
          m_notify_command = notify_command_array[0];
    }

    private static byte[] fromHexString( String hex_string, int start_index )
    {
        // Counts whole hex pairs and skips the first start_index of them; an odd trailing digit is
        // ignored.
        int num_bytes = ( hex_string.length() / 2 ) - start_index ;

        if ( num_bytes < 0 )
        {
            num_bytes = 0;
        }

        byte hex_bytes[] = new byte[ num_bytes ];
        int data_index = start_index * 2;
        for ( int n = 0; n < hex_bytes.length; ++n )
        {
            // byteValue keeps the low eight bits, so "FF" becomes -1.
            hex_bytes[n] = Integer.decode("0x"+hex_string.charAt( data_index ) + hex_string.charAt( data_index +1 ) ).byteValue();
            data_index+= 2;
        }
        return hex_bytes;
    }

    public int getNotifyCommand()
    {
        return m_notify_command;
    }

    private String getCommandString()
        {
          switch ( m_notify_command )
          {
            case ClientDefines.NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE : return "NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE";
            case ClientDefines.NOTIFY_APPLICATION_FIRMWARE_COMPLETE : return "NOTIFY_APPLICATION_FIRMWARE_COMPLETE";
            default: return "Unknown notify commmand: " + m_notify_command ;
          }

        }

    @Override
    public String toString()
    {
        return getCommandString();
    }

    public void toLog()
    {
        String notify_value = "not supported";
        // Unknown commands log as "not supported", while toString names them as unknown together
        // with their value.
        switch ( m_notify_command )
        {
          case ClientDefines.NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE : notify_value = getCommandString(); break;
          case ClientDefines.NOTIFY_APPLICATION_FIRMWARE_COMPLETE : notify_value = getCommandString(); break;
        }
        LogOutput.println( "notify command:\t" + m_notify_command + "\t-> [" + notify_value + "]" );
    }
}
