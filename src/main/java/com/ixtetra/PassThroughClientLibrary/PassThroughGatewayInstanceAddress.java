package com.ixtetra.PassThroughClientLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.ErrorCodeException;
import nl.garlerio.Utils.KeyValueString;
import nl.garlerio.Utils.LogOutput;

/**
 * Class that provides a passthrough gateway instance address.
 */
public class PassThroughGatewayInstanceAddress
{
    /**
     * hostname
     */
    @XmlElement(name="hostname")
    private String m_hostname;

    /**
     * port number
     */
    @XmlElement(name="port")
    private short m_port;

    /**
     * Constructor. Used by XML
     */
    public PassThroughGatewayInstanceAddress()
    {
        // Empty hostname and port 0 make isKnown() false until real values are set.
        m_hostname = new String();
        m_port = 0;
    }

    /**
     * Constructor.
     * @param hostname the hostname
     * @param port the port number
     */
    public PassThroughGatewayInstanceAddress( String hostname, short port )
    {
        this();
        m_hostname = hostname;
        m_port = port;
    }

    /**
     * Constructor.
     * @param input byte array containing the serialized PassThroughGatewayInstanceAddress data.
     * @throws IOException rethrown if there are issues reading from the stream
     */
    public PassThroughGatewayInstanceAddress( byte[] input ) throws IOException
    {
        this( new DataInputStream( new ByteArrayInputStream( input ) ) );
    }

    /**
     * Constructor.
     * @param in stream containing the serialized PassThroughGatewayInstanceAddress data.
     * @throws IOException rethrown if there are issues reading from the stream
     */
    public PassThroughGatewayInstanceAddress( DataInputStream in ) throws IOException
    {
        this();
        // The wire form is a fixed 255-byte hostname field followed by a 2-byte port, 257 bytes in
        // total.
        byte[] byte_hostname = new byte[ClientDefines.MAX_HOSTNAME_LENGTH];
        // A shorter input leaves the tail of the buffer at 0. readShort then throws EOFException
        // if the port bytes are missing.
        in.read( byte_hostname );
        m_hostname = Conversion.toString( byte_hostname );
        m_port = Conversion.toggleEndian( in.readShort() );
    }

    /**
     * Getter for the hostname field.
     * @return the hostname field
     */
    public String getHostname()
    {
        return m_hostname;
    }

    public byte[] getHostnameBytes()
    {
        return Conversion.getBytes( m_hostname );
    }

    /**
     * Getter for the port field.
     * @return the port field
     */
    public short getPort()
    {
        return m_port;
    }

    /**
     * Retrieve a byte array containing a serialized the PassThroughGatewayInstanceAddress object.
     * @return byte array
     */
    public byte[] getBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            DataOutputStream oos = new DataOutputStream( baos );
            byte[] hostnameBytes = new byte[ClientDefines.MAX_HOSTNAME_LENGTH];
            Arrays.fill(hostnameBytes, (byte)0);
            byte[] ptgiaHostnameBytes = getHostnameBytes();

            // At most 254 bytes are copied, so the last of the 255 bytes always stays 0. Longer
            // hostnames are cut.
            System.arraycopy(ptgiaHostnameBytes, 0, hostnameBytes, 0, Math.min(m_hostname.length(), 254));
            oos.write( hostnameBytes );

            // The port is a signed short, so port numbers above 32767 are stored as negative
            // values.
            oos.writeShort( Conversion.toggleEndian( m_port ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            LogOutput.errorln( "Could not convert " + getClass().getName() + " to byte array", e );
        }

        return baos.toByteArray();
    }

    /**
     * Getter for the port field as a string.
     * @return the port number field
     */

    public String getPortAsString()
    {
        return Conversion.toString( Conversion.toInt( getPort() ) );
    }

    /**
     * Tells if a passthrough gateway instance is known
     * @return whether the ptgia is known
     */
    public boolean isKnown() 
    {
        // Known only with a non-empty hostname and a non-zero port.
        return (m_hostname != null) && (!m_hostname.isEmpty()) && (m_port != 0);
    }

    /**
     * Override Object.toString() method, Gives a string representation.
     */
    @Override
    public String toString()
    {
        KeyValueString kvs = new KeyValueString();
        // The brackets are placed inside the key and value so the whole output reads as one
        // bracketed group.
        kvs.append( "[hostname", getHostname() );
        kvs.append( "port", getPortAsString() + "]" );
        return kvs.toStringFilterZeroValues();
    }

    /**
     * Demo: args are hostname and port. It prints the instance, its serialized length (257) and
     * its bytes in hex.
     */
    public static void main( String[] args )
    {
        try
        {
            if ( args.length < 2 )
            {
                throw new ErrorCodeException( "Not enough arguments.\n Example: PassThroughGatewayInstanceAddress ptg.acc.example 46329", ClientException.CEX_ERROR_CODE_CLIENT_LIBRARY_FAILED );
            }

            // get instance
            PassThroughGatewayInstanceAddress ptgia = new PassThroughGatewayInstanceAddress( args[0], Conversion.toShort( args[1] ) );

            LogOutput.println( "ptgia: "                 + ptgia);
            // write instance to bytes and write to log
            LogOutput.println( "ptgia length  ["         + ptgia.getBytes().length + "]" );
            LogOutput.println( "ptgia as bytes: ["        + Conversion.toHexString( ptgia.getBytes() ) + "]");

            LogOutput.println( "ptgia hostname: ["        + ptgia.getHostname() + "]");
            LogOutput.println( "ptgia ports: ["        + ptgia.getPortAsString() + "]");
        }
        catch ( ErrorCodeException e )
        {
            e.printStackTrace();
            LogOutput.errorln( e.getMessage(), e );
        }
    }
}
