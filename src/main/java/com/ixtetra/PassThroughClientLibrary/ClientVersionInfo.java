/*
 * Holds a client's type, OTA update status, release numbers, firmware version and feature bit
 * mask, and converts them to and from a binary record. The stream constructor and getBytes handle
 * the fields in the same order. Each multi-byte value passes through Conversion.toggleEndian in
 * both directions, so a record written by getBytes reads back into equal fields. Release and
 * firmware versions are packed into one decimal int that the string getters split apart again. The
 * feature mask is tested and changed through bitwise helpers, and main exercises setting and
 * clearing each flag.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.ErrorCodeException;
import nl.garlerio.Utils.HexTools;
import nl.garlerio.Utils.KeyValueString;
import nl.garlerio.Utils.LogOutput;

public class ClientVersionInfo implements Serializable
{
    /**
     * Java serialization compares this value when reading an instance back, so changing it makes
     * earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = 3929343541836866396L;

    @XmlElement(name = "client_type")
    public byte    m_client_type;

    @XmlElement(name = "ota_availability_status")
    public int     m_ota_availability_status;

    @XmlElement(name = "ota_current_version")
    public int     m_ota_current_version;

    @XmlElement(name = "ota_state")
    public int     m_ota_state;

    @XmlElement(name = "ota_target_version")
    public int     m_ota_target_version;

    @XmlElement(name = "ota_steps")
    public int     m_ota_steps;

    @XmlElement(name = "release_major")
    public int     m_release_major;

    @XmlElement(name = "release_minor")
    public int     m_release_minor;

    @XmlElement(name = "release_patch")
    public int     m_release_patch;

    @XmlElement(name = "release_timestamp")
    public long    m_release_timestamp;

    /**
     * Bit mask of client features, tested by isClientFeatureEnabled and changed by
     * setClientFeatureFlag and clearClientFeatureFlag.
     */
    @XmlElement(name = "client_feature_flags")
    public long    m_client_feature_flags;

    /**
     * Decimal-packed version as built by the four-argument constructor, so 2.78.456 is stored as
     * 20780456; it is 0 when a read record did not include it.
     */
    @XmlElement(name = "client_firmware_version")
    public int     m_client_firmware_version;

    /**
     * Returns true only when every bit of the given mask is set, so testing mask 0x3 with only 0x1
     * set gives false, while a zero mask always gives true.
     */
    private boolean isClientFeatureEnabled( long feature )
    {
        return ( m_client_feature_flags & feature ) == feature;
    }

    /**
     * Needs at least 41 bytes: one type byte, eight ints and one long; the trailing firmware int
     * and feature long are optional. Running out of bytes in the required part throws EOFException
     * from DataInputStream.
     */
    public ClientVersionInfo( DataInputStream in ) throws IOException {
        super();
        m_client_type = in.readByte();
        // DataInputStream reads big-endian, and each value is then passed through
        // Conversion.toggleEndian; getBytes applies the same call before writing, so reading and
        // writing mirror each other.
        m_ota_availability_status = Conversion.toggleEndian( in.readInt() );
        m_ota_current_version = Conversion.toggleEndian( in.readInt() );
        m_ota_state = Conversion.toggleEndian( in.readInt() );
        m_ota_target_version = Conversion.toggleEndian( in.readInt() );
        m_ota_steps = Conversion.toggleEndian( in.readInt() );
        m_release_major = Conversion.toggleEndian( in.readInt() );
        m_release_minor = Conversion.toggleEndian( in.readInt() );
        m_release_patch = Conversion.toggleEndian( in.readInt() );
        m_release_timestamp = Conversion.toggleEndian( in.readLong() );
        // The firmware version is read only when at least four bytes remain; with the byte-array
        // constructor, available() equals the bytes left, so a 41-byte record leaves it at 0 and a
        // 45-byte record fills it.
        if (in.available() >= 4) {
            m_client_firmware_version = Conversion.toggleEndian( in.readInt() );
        }
        else
            m_client_firmware_version = 0;

        // Checked after the firmware field, so a 49-byte record gets a firmware version but flags
        // of 0, and only a 53-byte record fills both.
        if (in.available() >= 8) 
            m_client_feature_flags = Conversion.toggleEndian( in.readLong() );
        else
            m_client_feature_flags = 0;
    }

    /**
     * Wraps a whole byte array; any bytes after the 53rd are never read.
     */
    public ClientVersionInfo( byte[] input ) throws IOException
    {
        this( new DataInputStream( new ByteArrayInputStream( input ) ) );
    }

    /**
     * Gives an all-zero instance; m_client_firmware_version is not assigned here and keeps Java's
     * field default of 0.
     */
    public ClientVersionInfo()
    {
        super();
        m_client_type               = 0;
        m_ota_availability_status   = 0;
        m_ota_current_version       = 0;
        m_ota_state                 = 0;
        m_ota_target_version        = 0;
        m_ota_steps                 = 0;
        m_release_major             = 0;
        m_release_minor             = 0;
        m_release_patch             = 0;
        m_release_timestamp         = 0;
        m_client_feature_flags      = 0;
    }

    // major 0-999, minor 0-999, patch 0-9999
    public ClientVersionInfo ( byte client_type, int major, int minor, int patch ) throws ErrorCodeException
    {
      // Starts from the all-zero state, so the OTA fields, timestamp and feature flags are 0 for a
      // version built from numbers.
      this();
      if ( major > 999 )
      {
        throw new ErrorCodeException( "major version [" + major + "] should be less than 1000", ClientException.CMEX_ERROR_CODE_VERSION_INFO_EXCEPTION );
      }

      if ( minor > 999 )
      {
        throw new ErrorCodeException( "minor version [" + minor + "] should be less than 1000", ClientException.CMEX_ERROR_CODE_VERSION_INFO_EXCEPTION );
      }

      if ( patch > 9999 )
      {
        throw new ErrorCodeException( "patch version [" + patch + "] should be less than 10000", ClientException.CMEX_ERROR_CODE_VERSION_INFO_EXCEPTION );
      }

      m_client_type = client_type;
      m_release_major = major;
      m_release_minor = minor;
      m_release_patch = patch;
      // Packs the three numbers as zero-padded decimal digits, three, three and four wide: major
      // 2, minor 78, patch 456 give "0020780456", which parses to 20780456. A packed value above
      // Integer.MAX_VALUE, such as one with major 215, makes parseInt throw NumberFormatException.
      m_client_firmware_version = Integer.parseInt(String.format("%03d", major) +
                                                   String.format("%03d", minor) +
                                                   String.format("%04d", patch) );
    }

    /**
     * Always writes all fields, 53 bytes, including the two that the stream constructor treats as
     * optional. If writing throws, the error is logged and the bytes written so far are returned
     * instead of an exception.
     */
    public byte[] getBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            DataOutputStream oos = new DataOutputStream( baos );
            oos.writeByte( m_client_type );
            oos.writeInt( Conversion.toggleEndian( m_ota_availability_status  ));
            oos.writeInt( Conversion.toggleEndian( m_ota_current_version      ));
            oos.writeInt( Conversion.toggleEndian( m_ota_state                ));
            oos.writeInt( Conversion.toggleEndian( m_ota_target_version       ));
            oos.writeInt( Conversion.toggleEndian( m_ota_steps                ));
            oos.writeInt( Conversion.toggleEndian( m_release_major            ));
            oos.writeInt( Conversion.toggleEndian( m_release_minor            ));
            oos.writeInt( Conversion.toggleEndian( m_release_patch            ));
            oos.writeLong( Conversion.toggleEndian( m_release_timestamp       ));
            // The firmware version comes before the feature flags here, matching the read order
            // rather than the order the fields are declared in.
            oos.writeInt( Conversion.toggleEndian( m_client_firmware_version       ));
            oos.writeLong(Conversion.toggleEndian( m_client_feature_flags     ));
        }
        catch ( Exception e )
        {
            LogOutput.errorln("Could not convert " + getClass().getName() + " to byte array", e);
        }

        return baos.toByteArray();
    }

    public byte getClientType()
    {
      return m_client_type;
    }

    public int getOtaAvailabilityStatus()
    {
      return m_ota_availability_status;
    }

    public int getOtaState()
    {
      return m_ota_state;
    }

    public int getOtaCurrentVersion()
    {
      return m_ota_current_version;
    }

    public String getOtaVersionString()
    {
      // Decodes the packing built by the four-argument constructor: 20780456 / 10000000 % 1000 =
      // 2, 20780456 / 10000 % 1000 = 78 and 20780456 % 10000 = 456, giving "2.78.456". The OTA
      // version is read as if it used the same packing.
      return ( ( m_ota_current_version / 10000000 ) % 1000 )       ///< major
              + "." + ( ( m_ota_current_version / 10000 ) % 1000 ) ///< minor
              + "." + ( m_ota_current_version % 10000 );           ///< patch

    }

    public String getClientFirmwareString()
    {
      // Same decoding applied to the firmware version, so an unset value of 0 yields "0.0.0".
      return ( ( m_client_firmware_version / 10000000 ) % 1000 )       ///< major
              + "." + ( ( m_client_firmware_version / 10000 ) % 1000 ) ///< minor
              + "." + ( m_client_firmware_version % 10000 );           ///< patch

    }

    public String getClientVersionString()
    {
      // Switching on a byte needs the ClientDefines type values to be constants in byte range. The
      // Android, module and native types append the feature mask, and only the module type adds
      // the OTA version as well, giving for example "module|fw=2.78.456|ota=…|cff=…".
      switch ( m_client_type )
      {
        case ClientDefines.CLIENT_TYPE_ANDROID : return "android|v=" + getClientFirmwareString()
                                               + "|cff=" + HexTools.toCompactHexString( m_client_feature_flags );
        case ClientDefines.CLIENT_TYPE_UNDEFINED : return "undefined";
        case ClientDefines.CLIENT_TYPE_WIFI_MODULE : return "module|fw=" + getClientFirmwareString()
                                               + "|ota=" + getOtaVersionString()
                                               + "|cff=" + HexTools.toCompactHexString( m_client_feature_flags );
        case ClientDefines.CLIENT_TYPE_WINDOWS : return "windows";
        case ClientDefines.CLIENT_TYPE_VIRTUAL_JAVA : return "virtual-java";
        case ClientDefines.CLIENT_TYPE_NATIVE_JLCLIENT : return "native-jlclient|v=<unknown>|cff=" + HexTools.toCompactHexString( m_client_feature_flags );
        case ClientDefines.CLIENT_TYPE_JAVA : return "client-java";
        // An unlisted type code is reported together with its numeric value rather than rejected.
        default                           : return "unknown|type=" + Conversion.toInt( m_client_type );
      }

    }

    public void setClientFeatureFlag( long feature_flag )
    {
      // Sets every bit of the given mask; setting bits that are already set leaves the mask
      // unchanged.
      m_client_feature_flags|= feature_flag;
    }

    public void clearClientFeatureFlag( long feature_flag )
    {
      // Clears every bit of the given mask and leaves all other bits as they are.
      m_client_feature_flags&= ~feature_flag ;
    }

    public boolean supportsClientCrypto()
    {
        return isClientFeatureEnabled( ClientDefines.CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_CRYPTO );
    }

    public boolean supportsPtScaling()
    {
      return isClientFeatureEnabled( ClientDefines.CLIENT_FEATURE_FLAG_SUPPORTS_PT_SCALING );
    }

    public boolean isPtScalingUnreachable()
    {
      return isClientFeatureEnabled( ClientDefines.CLIENT_FEATURE_FLAG_PT_SCALING_UNREACHABLE );
    }

    public boolean isPtPort80Only()
    {
      return isClientFeatureEnabled( ClientDefines.CLIENT_FEATURE_FLAG_PT_PORT_80_ONLY );
    }

    @Override
    public String toString()
    {
        KeyValueString kvs = new KeyValueString();
        kvs.append( "client_type", m_client_type );
        kvs.append( "ota_availability_status", m_ota_availability_status );
        kvs.append( "ota_current_version", m_ota_current_version );
        kvs.append( "ota_state", m_ota_state );
        kvs.append( "ota_target_version", m_ota_target_version );
        kvs.append( "ota_steps", m_ota_steps );
        kvs.append( "release_major", m_release_major );
        kvs.append( "release_minor", m_release_minor );
        kvs.append( "release_patch", m_release_patch );
        kvs.append( "release_timestamp", m_release_timestamp );
        kvs.append( "client_firmware_version", m_client_firmware_version );
        // The mask is passed as a hex string while the other fields are passed as numbers, before
        // toStringFilterZeroValues builds the result.
        kvs.append( "client_feature_flags",  HexTools.toCompactHexString( m_client_feature_flags ) );

        return kvs.toStringFilterZeroValues();
    }

    public void toLog()
    {
        LogOutput.println( "client version info: [" + toString() + "]" );
    }

    /**
     * Excluded from XML binding. Lists each enabled feature by name, for example "[client_crypto,
     * pt_port_80_only]", or "[]" when none of the four bits is set.
     */
    @XmlTransient
    public String getClientFeatureSupportDescription()
    {
        ArrayList<String> supports = new ArrayList<String>();
        if(isClientFeatureEnabled( ClientDefines.CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_CRYPTO ))    supports.add("client_crypto");
        if(isClientFeatureEnabled( ClientDefines.CLIENT_FEATURE_FLAG_SUPPORTS_PT_SCALING ))       supports.add("supports_pt_scaling");
        if(isClientFeatureEnabled( ClientDefines.CLIENT_FEATURE_FLAG_PT_SCALING_UNREACHABLE ))    supports.add("pt_scaling_unreachable");
        if(isClientFeatureEnabled( ClientDefines.CLIENT_FEATURE_FLAG_PT_PORT_80_ONLY ))           supports.add("pt_port_80_only");
        return Arrays.toString( supports.toArray() );
    }

    /**
     * Builds an instance from four arguments (type, major, minor, patch), then sets the four
     * feature flags one at a time and clears them again, printing the fields and all four checks
     * after each step. Only ErrorCodeException is caught, so a non-numeric version argument ends
     * main with NumberFormatException.
     */
    public static void main( String[] args )
    {
        try
        {
            // Too few arguments are reported through the same catch block as a version range
            // error.
            if ( args.length < 4 )
            {
                throw new ErrorCodeException( "Not enough arguments.\n Example: ClienVersionInfo 2 78 456 123", ClientException.CMEX_ERROR_CODE_VERSION_INFO_EXCEPTION );
            }
            ClientVersionInfo cvi = new ClientVersionInfo( Conversion.toByte( args[0] ), Integer.parseInt( args[1] ), Integer.parseInt( args[2] ), Integer.parseInt( args[3] ) );

            LogOutput.println( "set CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_REDIRECT" );
            cvi.setClientFeatureFlag(ClientDefines.CLIENT_FEATURE_FLAG_SUPPORTS_PT_SCALING);
            LogOutput.println( "version:                 [" + cvi + "]" );
            LogOutput.println( "client_crypto            [" + cvi.supportsClientCrypto() + "]" );
            LogOutput.println( "supports_pt_scaling      [" + cvi.supportsPtScaling() + "]");
            LogOutput.println( "pt_scaling_unreachable   [" + cvi.isPtScalingUnreachable() + "]");
            LogOutput.println( "pt_port_80_only          [" + cvi.isPtPort80Only() + "]");
            LogOutput.println( "=================================================" );
            LogOutput.println( "set CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_CRYPTO" );
            cvi.setClientFeatureFlag(ClientDefines.CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_CRYPTO);
            LogOutput.println( "version:                 [" + cvi + "]" );
            LogOutput.println( "client_crypto            [" + cvi.supportsClientCrypto() + "]" );
            LogOutput.println( "supports_pt_scaling      [" + cvi.supportsPtScaling() + "]");
            LogOutput.println( "pt_scaling_unreachable   [" + cvi.isPtScalingUnreachable() + "]");
            LogOutput.println( "pt_port_80_only          [" + cvi.isPtPort80Only() + "]");
            LogOutput.println( "=================================================" );
            LogOutput.println( "set CLIENT_FEATURE_FLAG_PT_SCALING_UNREACHABLE" );
            cvi.setClientFeatureFlag(ClientDefines.CLIENT_FEATURE_FLAG_PT_SCALING_UNREACHABLE);
            LogOutput.println( "version:                 [" + cvi + "]" );
            LogOutput.println( "client_crypto            [" + cvi.supportsClientCrypto() + "]" );
            LogOutput.println( "supports_pt_scaling      [" + cvi.supportsPtScaling() + "]");
            LogOutput.println( "pt_scaling_unreachable   [" + cvi.isPtScalingUnreachable() + "]");
            LogOutput.println( "pt_port_80_only          [" + cvi.isPtPort80Only() + "]");
            LogOutput.println( "=================================================" );
            LogOutput.println( "set CLIENT_FEATURE_FLAG_PT_PORT_80_ONLY" );
            cvi.setClientFeatureFlag(ClientDefines.CLIENT_FEATURE_FLAG_PT_PORT_80_ONLY);
            LogOutput.println( "version:                 [" + cvi + "]" );
            LogOutput.println( "client_crypto            [" + cvi.supportsClientCrypto() + "]" );
            LogOutput.println( "supports_pt_scaling      [" + cvi.supportsPtScaling() + "]");
            LogOutput.println( "pt_scaling_unreachable   [" + cvi.isPtScalingUnreachable() + "]");
            LogOutput.println( "pt_port_80_only          [" + cvi.isPtPort80Only() + "]");
            LogOutput.println( "=================================================" );
            LogOutput.println( "clear CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_REDIRECT" );
            cvi.clearClientFeatureFlag(ClientDefines.CLIENT_FEATURE_FLAG_SUPPORTS_PT_SCALING);
            LogOutput.println( "version:                 [" + cvi + "]" );
            LogOutput.println( "client_crypto            [" + cvi.supportsClientCrypto() + "]" );
            LogOutput.println( "supports_pt_scaling      [" + cvi.supportsPtScaling() + "]");
            LogOutput.println( "pt_scaling_unreachable   [" + cvi.isPtScalingUnreachable() + "]");
            LogOutput.println( "pt_port_80_only          [" + cvi.isPtPort80Only() + "]");
            LogOutput.println( "=================================================" );
            LogOutput.println( "clear CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_CRYPTO" );
            cvi.clearClientFeatureFlag(ClientDefines.CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_CRYPTO);
            LogOutput.println( "version:                 [" + cvi + "]" );
            LogOutput.println( "client_crypto            [" + cvi.supportsClientCrypto() + "]" );
            LogOutput.println( "supports_pt_scaling      [" + cvi.supportsPtScaling() + "]");
            LogOutput.println( "pt_scaling_unreachable   [" + cvi.isPtScalingUnreachable() + "]");
            LogOutput.println( "pt_port_80_only          [" + cvi.isPtPort80Only() + "]");
            LogOutput.println( "=================================================" );
            LogOutput.println( "clear CLIENT_FEATURE_FLAG_PT_SCALING_UNREACHABLE" );
            cvi.clearClientFeatureFlag(ClientDefines.CLIENT_FEATURE_FLAG_PT_SCALING_UNREACHABLE);
            LogOutput.println( "version:                 [" + cvi + "]" );
            LogOutput.println( "client_crypto            [" + cvi.supportsClientCrypto() + "]" );
            LogOutput.println( "supports_pt_scaling      [" + cvi.supportsPtScaling() + "]");
            LogOutput.println( "pt_scaling_unreachable   [" + cvi.isPtScalingUnreachable() + "]");
            LogOutput.println( "pt_port_80_only          [" + cvi.isPtPort80Only() + "]");
            LogOutput.println( "=================================================" );
            LogOutput.println( "clear CLIENT_FEATURE_FLAG_PT_PORT_80_ONLY" );
            cvi.clearClientFeatureFlag(ClientDefines.CLIENT_FEATURE_FLAG_PT_PORT_80_ONLY);
            LogOutput.println( "version:                 [" + cvi + "]" );
            LogOutput.println( "client_crypto            [" + cvi.supportsClientCrypto() + "]" );
            LogOutput.println( "supports_pt_scaling      [" + cvi.supportsPtScaling() + "]");
            LogOutput.println( "pt_scaling_unreachable   [" + cvi.isPtScalingUnreachable() + "]");
            LogOutput.println( "pt_port_80_only          [" + cvi.isPtPort80Only() + "]");
            LogOutput.println( "=================================================" );
        }
        catch ( ErrorCodeException e )
        {
            LogOutput.errorln( e.getMessage() );

        }
    }
}
