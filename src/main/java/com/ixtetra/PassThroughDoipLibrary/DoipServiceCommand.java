package com.ixtetra.PassThroughDoipLibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * DoIP service command as carried in a client message's payload. Layout: source and destination
 * entity (one byte each, ClientDefines' ENTITY_* values, 0 meaning not set), then one DoIP message:
 * protocol version, its inverse, payload type (2 bytes) and payload length (4 bytes), big endian,
 * followed by exactly that many payload bytes.
 */
public class DoipServiceCommand
{
    private static final int HEADER_LENGTH = 10;

    private final byte[] m_bytes;

    public DoipServiceCommand(byte[] bytes) throws DoipException {
        if (bytes == null || bytes.length < HEADER_LENGTH) {
            throw new DoipException("DoIP service command needs at least [" + HEADER_LENGTH + "] bytes");
        }
        if ((byte) ~bytes[2] != bytes[3]) {
            throw new DoipException("DoIP protocol version [" + bytes[2] + "] does not match its inverse [" + bytes[3] + "]");
        }
        long payloadLength = ByteBuffer.wrap(bytes, 6, 4).getInt() & 0xFFFFFFFFL;
        if (payloadLength != bytes.length - HEADER_LENGTH) {
            throw new DoipException("DoIP payload length [" + payloadLength + "] does not match the [" + (bytes.length - HEADER_LENGTH) + "] bytes given");
        }
        m_bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(m_bytes, m_bytes.length);
    }

    public byte getSource() {
        return m_bytes[0];
    }

    public byte getDestination() {
        return m_bytes[1];
    }
}
