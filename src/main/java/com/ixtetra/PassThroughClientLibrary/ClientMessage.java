/*
 * ClientMessage is a binary client message with a fixed 19-byte header followed by up to 1024
 * payload bytes. The header holds the type, source and destination, a 16-bit command, six 16-bit
 * arguments and a 16-bit payload length. Parsing and getBytes walk the fields in the same order
 * and pass every 16-bit value through Conversion.toggleEndian, so a message read from bytes and
 * written back keeps its layout. fromBytes picks a subclass from the first byte. The annotated
 * getters expose the fields to JAXB, with the payload shown as a hex string.
 */
package com.ixtetra.PassThroughClientLibrary;

import com.ixtetra.PassThroughDoipLibrary.DoipException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.LogOutput;

public class ClientMessage implements Serializable
{
  private static final long serialVersionUID = -4204447764758410894L;

  /**
   * Subclasses call this after the parsing constructor, so a byte array whose first byte names
   * another type is rejected even though it parsed.
   */
  protected void validateClientMessageType(final byte type) throws ClientMessageException
  {
    if (m_type != type)
    {
      throw new ClientMessageException("Expected client message of type [" + type + "] but detected the type [" + m_type + "]");
    }
  }

  public ClientMessage(DataInputStream dis) throws ClientMessageException
  {
    try
    {
      m_type 				= dis.readByte();
      m_source 			= dis.readByte();
      m_destination = dis.readByte();
      m_command 		= Conversion.toggleEndian(dis.readShort());

      m_arg1 				= Conversion.toggleEndian(dis.readShort());
      m_arg2 				= Conversion.toggleEndian(dis.readShort());
      m_arg3 				= Conversion.toggleEndian(dis.readShort());
      m_arg4 				= Conversion.toggleEndian(dis.readShort());
      m_arg5 				= Conversion.toggleEndian(dis.readShort());
      m_arg6 				= Conversion.toggleEndian(dis.readShort());

    // payloadLength is a signed short, so a length field of 0x8000 or more reads as negative. The
    // check below rejects such a value instead of allocating for it.
    short payloadLength = Conversion.toggleEndian(dis.readShort());

    // A mismatch with the remaining byte count only logs a warning; the message is still built.
    if (payloadLength != dis.available())
    {
      LogOutput.warningln("Invalid client message payload data length, the available bytes are [" + dis.available() +"], but payload size specifies [" + payloadLength + "]");
    }

    if (payloadLength < 0)
    {
      LogOutput.warningln("Invalid client message payload data length [" + payloadLength + "]");
      throw new ClientMessageException("Invalid client message payload data length [" + payloadLength + "]");
    }

    if (payloadLength > ClientDefines.MAX_CLIENT_MESSAGE_PAYLOAD_LENGTH)
    {
      LogOutput.warningln("Invalid client message payload data length, maximum of ["+ ClientDefines.MAX_CLIENT_MESSAGE_PAYLOAD_LENGTH +"] exceeded");
      throw new ClientMessageException("Invalid client message payload data length [" + payloadLength + "], maximum of ["+ ClientDefines.MAX_CLIENT_MESSAGE_PAYLOAD_LENGTH +"] exceeded");
    }

    m_payload_data = new byte[payloadLength];
    dis.read(m_payload_data);

    }
    catch (IOException ioex)
    {
      // Any read failure, such as input shorter than the 19-byte header, surfaces as a
      // ClientMessageException that wraps the IOException.
      throw new ClientMessageException(ioex);
    }
  }

  public ClientMessage(final byte[] original) throws ClientMessageException
  {
    this(new DataInputStream(new ByteArrayInputStream(original)));
  }

  /**
   * This builds a message with a zeroed command and arguments and an empty payload, sent from
   * ENTITY_SERVER to ENTITY_CLIENT; getBytes on it yields 19 bytes with a length of 0.
   */
  public ClientMessage(final byte type)
  {
    m_type = type;
    m_source = ClientDefines.ENTITY_SERVER;
    m_destination = ClientDefines.ENTITY_CLIENT;
    m_command = 0;
    m_arg1 = 0;
    m_arg2 = 0;
    m_arg3 = 0;
    m_arg4 = 0;
    m_arg5 = 0;
    m_arg6 = 0;
    m_payload_data = new byte[0];

  }

  public ClientMessage()
  {
    this(ClientDefines.CLIENT_MESSAGE_TYPE_UNDEFINED);
  }

  @XmlElement(name = "type")
  public byte getType()
  {
    return m_type;
  }
  public void setType(byte type)
  {
    m_type = type;
  }

  @XmlElement(name = "source")
  public byte getSource()
  {
    return m_source;
  }
  public void setSource(byte source)
  {
    m_source = source;
  }

  @XmlElement(name = "destination")
  public byte getDestination()
  {
    return m_destination;
  }
  public void setDestination(byte destination)
  {
    m_destination = destination;
  }


  @XmlElement(name = "command")
  public short getCommand()
  {
    return m_command;
  }
  public void setCommand(short command)
  {
    m_command = command;
  }

  @XmlElement(name = "arg1")
  public short getArg1()
  {
    return m_arg1;
  }
  public void setArg1(short arg1)
  {
    m_arg1 = arg1;
  }
  /**
   * Only the low 16 bits are kept, so setArg1(65535) stores -1 and setArg1(65536) stores 0; the
   * other int setters behave the same way.
   */
  public void setArg1(int arg1)
  {
    setArg1((short)arg1);
  }

  @XmlElement(name = "arg2")
  public short getArg2()
  {
    return m_arg2;
  }
  public void setArg2(short arg2)
  {
    m_arg2 = arg2;
  }
  public void setArg2(int arg2)
  {
    setArg2((short)arg2);
  }

  @XmlElement(name = "arg3")
  public short getArg3()
  {
    return m_arg3;
  }
  public void setArg3(short arg3)
  {
    m_arg3 = arg3;
  }
  public void setArg3(int arg3)
  {
    setArg3((short)arg3);
  }

  @XmlElement(name = "arg4")
  public short getArg4()
  {
    return m_arg4;
  }
  public void setArg4(short arg4)
  {
    m_arg4 = arg4;
  }
  public void setArg4(int arg4)
  {
    setArg4((short)arg4);
  }

  @XmlElement(name = "arg5")
  public short getArg5()
  {
    return m_arg5;
  }
  public void setArg5(short arg5)
  {
    m_arg5 = arg5;
  }
  public void setArg5(int arg5)
  {
    setArg5((short)arg5);
  }

  @XmlElement(name = "arg6")
  public short getArg6()
  {
    return m_arg6;
  }
  public void setArg6(short arg6)
  {
    m_arg6 = arg6;
  }
  public void setArg6(int arg6)
  {
    setArg6((short)arg6);
  }

  @XmlElement(name = "payload_data")
  public String getPayloadData()
  {
    return Conversion.toHexString(m_payload_data);
  }
  public void setPayloadData(String pd)
  {
    m_payload_data = Conversion.fromHexString(pd);
  }

  @XmlTransient
  public byte[] getPayloadDataBytes()
  {
    return m_payload_data;
  }
  /**
   * The array is stored without copying, so later changes the caller makes to it show up in this
   * message.
   */
  public void setPayloadDataBytes(byte[] pd)
  {
    m_payload_data = pd;
  }

  /**
   * The output mirrors the parsing constructor field by field. The 1024-byte payload limit is
   * checked only when parsing, not here.
   */
  public byte[] getBytes()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dio;
    try
    {
      dio = new DataOutputStream(baos);

      dio.writeByte(m_type);
      dio.writeByte(m_source);
      dio.writeByte(m_destination);

      dio.writeShort(Conversion.toggleEndian(m_command));

      dio.writeShort(Conversion.toggleEndian(m_arg1));
      dio.writeShort(Conversion.toggleEndian(m_arg2));
      dio.writeShort(Conversion.toggleEndian(m_arg3));
      dio.writeShort(Conversion.toggleEndian(m_arg4));
      dio.writeShort(Conversion.toggleEndian(m_arg5));
      dio.writeShort(Conversion.toggleEndian(m_arg6));

      dio.writeShort(Conversion.toggleEndian((short) m_payload_data.length));
      dio.write(m_payload_data);

    }
    catch (Exception ex)
    {
      // If a write fails, the error is logged and the bytes written so far are returned.
      LogOutput.errorln("Could not convert " + this.getClass().getName() + " to byte array", ex);
    }
    return baos.toByteArray();
  }

  /**
   * An empty array throws. Otherwise the first byte, the type field, selects the class; for
   * example {0x01, ...} becomes a ClientMessageClientCommand, whose constructor then checks the
   * type again.
   */
  public static ClientMessage fromBytes(final byte[] bytes) throws ClientMessageException, DoipException
  {
    if (bytes.length < 1)
    {
      throw new ClientMessageException("Incorrect length, could not parse input bytes as client message");
    }

    switch (bytes[0])
    {
    case ClientDefines.CLIENT_MESSAGE_TYPE_CLIENT_COMMAND:
      return new ClientMessageClientCommand(bytes);
    case ClientDefines.CLIENT_MESSAGE_TYPE_DOIP_COMMAND:
      return new ClientMessageDoipCommand(bytes);
    default:
      return new ClientMessage(bytes);
    }

  }

  public static ClientMessage fromHexString(final String hexString) throws ClientMessageException, DoipException
  {
    return ClientMessage.fromBytes(Conversion.fromHexString(hexString));
  }


  @Override
  public String toString()
  {
    return "ClientMessage => type[" + Conversion.toCompactHexString(m_type) + "] source[" + Conversion.toHexString(m_source) + "] destination[" + Conversion.toHexString(m_destination) + "] cmd[" + Conversion.toCompactHexString(m_command) + "] args[" + Conversion.toCompactHexString(m_arg1) + "," + Conversion.toCompactHexString(m_arg2) + "," + Conversion.toCompactHexString(m_arg3) + "," + Conversion.toCompactHexString(m_arg4) + "," + Conversion.toCompactHexString(m_arg5) + "," + Conversion.toCompactHexString(m_arg6) + "] payload[" + Conversion.toHexString(m_payload_data) + "]";
  }

  public void toLog()
  {
    LogOutput.println(this.toString());
  }

  private byte m_type;
  private byte m_source;
  private byte m_destination;

  private short m_command;
  private short m_arg1;
  private short m_arg2;
  private short m_arg3;
  private short m_arg4;
  private short m_arg5;
  private short m_arg6;

  private byte[] m_payload_data;
}
