/*
 * ClientMessageClientCommand is a client message fixed to CLIENT_MESSAGE_TYPE_CLIENT_COMMAND. The
 * building constructors set that type, and the parsing constructor rejects bytes of any other
 * type.
 */
package com.ixtetra.PassThroughClientLibrary;

public class ClientMessageClientCommand extends ClientMessage
{

  public ClientMessageClientCommand()
  {
    super(ClientDefines.CLIENT_MESSAGE_TYPE_CLIENT_COMMAND);
  }

  public ClientMessageClientCommand(final byte[] original) throws ClientMessageException
  {
    super(original);
    validateClientMessageType(ClientDefines.CLIENT_MESSAGE_TYPE_CLIENT_COMMAND);
  }

  public ClientMessageClientCommand(final short command, final byte[] payload)
  {
    this();
    setCommand(command);
    setPayloadDataBytes(payload);
  }

  /**
   * The int is cast to short, keeping its low 16 bits, so int expressions such as 0x0005 can be
   * passed directly.
   */
  public ClientMessageClientCommand(final int command, final byte[] payload)
  {
    this((short) command, payload);
  }

}
