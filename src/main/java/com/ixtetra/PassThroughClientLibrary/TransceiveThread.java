/*
 * Relays packets from the input side of an InputOutputStream to its output side. run pulls each
 * packet string from a FastPacketStreamScanner, copies selected packet types into an optional
 * client message queue, and writes every packet back out through transmit. Other threads can
 * inject their own client messages with transmitClientMessage, which frames and checksums the
 * payload; transmit is synchronized so these writes and the relayed ones do not interleave. The
 * loop ends on interrupt or on the first IOException, which is kept for getIOException, and the
 * streams are then closed.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.garlerio.Communication.FastPacketStreamScanner;
import nl.garlerio.Communication.InputOutputStream;
import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeQueue;

public class TransceiveThread extends Thread {

	private final InputOutputStream m_iostream;
	private final FastPacketStreamScanner m_scanner;
    /**
     * Null until setClientMessageQueue is called; while it is null, no packets are queued.
     */
    private ThreadSafeQueue<String> m_client_message_queue;
    private int m_packet_count;
    private String m_description;
    private byte m_client_type;
    private boolean m_debug;    
    
    /** The packet string currently being processed. */
    private String m_packet_string;
    /**
     * The first I/O failure seen by run, or null.
     */
    private IOException m_exception;
    
    public TransceiveThread(InputOutputStream iostream)
    		throws IOException 
    {    	
    	this.m_iostream = iostream;
    	this.m_scanner = new FastPacketStreamScanner(iostream.getInputStream());
    	this.m_client_message_queue = null;
    	this.m_packet_count = 0;
    	this.m_description = "";
    	this.m_client_type = 0;
    	this.m_debug = false;
    	this.m_packet_string = null;
    	this.m_exception = null;
    	
    }
    
    public TransceiveThread(InputStream in, OutputStream out)
    		throws IOException
    {
    	this(new InputOutputStream(in, out));
    }
    
	public IOException getIOException() {
		return m_exception;
	}

	private void setIOException(IOException exception) {
		// Only the first exception is kept, and later ones are discarded.
		if (m_exception == null)
			m_exception = exception;
	}
    
	public void setDescription(String description) {
		m_description = description;
	}

	public String toString() {
		return m_description;
	}
	
	public boolean isClosed() {
		return m_iostream.isClosed();
	}
    
	/** Closes the associated streams. */
	public void close() {
		LogOutput.debugln("["+m_description+"] Disconnecting client transceivethread");
		
		try {
			m_iostream.close();
			
			// Clearing drops any queued messages that nobody has consumed yet.
			if (m_client_message_queue != null)
				m_client_message_queue.clear();
		}
		catch(IOException ioe )
    	{
    		LogOutput.errorln("["+m_description+"] Closing connection ["+ m_description +"] failed", ioe);
    	}
    }
	
	public void setDebug(boolean debug) {
		m_debug = debug;
	}
	
	public void setClientType(byte client_type)
	{
		this.m_client_type = client_type;
	}

    public void run()
    {
    	LogOutput.debugln("["+m_description+"] Starting to forward packets...");

    	try { 

    		while ( ! Thread.currentThread().isInterrupted() ) {
    			
    			m_packet_string = m_scanner.next();
    			if (m_packet_string != null) {
    				// substring drops the first and last character, which in frames built by
    				// transmitClientMessage are '<' and '>'; the first decoded byte of the
    				// remaining hex is taken as the packet type.
    				byte packet_type = Conversion.fromHexString(m_packet_string.substring(1, m_packet_string.length() - 1), 0, 1)[0];
    				// packet types 7 and 10 are also queued as client messages
    				if(packet_type == ClientDefines.STREAM_CLIENT_NOTIFY_PLAINTEXT || packet_type == ClientDefines.STREAM_CLIENT_MESSAGE_PLAINTEXT) {
    					try {
							if(m_client_message_queue != null) m_client_message_queue.put(m_packet_string);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// Restored, so the loop ends as the interrupt asks.
							Thread.currentThread().interrupt();
						}
    				}
    			}
    			
    			transmit(m_packet_string);
    			
    			// Counts each pass of the loop that reached transmit without throwing.
    			m_packet_count++;
    		}	
    	}
    	catch(IOException ioe) {
    		setIOException(ioe);
    		
    		if (m_debug) {
	    		LogOutput.errorln("["+m_description+"] Transceiving from in/out streams failed", ioe);
				ioe.printStackTrace();
    		}
    	}
    	
		// Reached after an interrupt or an IOException, so the streams are closed on both exits.
		close();
    }
    
    public String getPacketString() { return m_packet_string; }
    public int getPacketCount() { return m_packet_count; }
    
	/**
	 * Validates the given PTG client data packet
	 * @param message the packet to validate.
	 * @throws IOException if the packet does not validate.
	 */
    public void validate(String message)
    	throws IOException
    {
    	// Only the length is checked; an oversized packet raises IOException, which also stops
    	// run's loop when it comes from a relayed packet.
    	if (message.length() > ClientDefines.STREAM_MAX_ASCII_LENGTH)
    		throw new IOException("Incoming message size [" + message.length() + "] exceeds the maximum allowed packet stream size [" + ClientDefines.STREAM_MAX_ASCII_LENGTH + "]");
    }
    
	/**
	 * Send al raw packet string.
	 * @param packet_string the packet to send.
	 * @throws IOException if an I/O error occurs.
	 */
    public synchronized void transmit(String packet_string)
        	throws IOException
    {
    	LogOutput.debugln("["+this.m_description+"] "+packet_string);

    	// check if the message string is okay for data transmit
    	validate(packet_string);

    	m_iostream.write(packet_string.getBytes());
    }
    
    public synchronized void transmitClientMessage(ClientMessage client_message)
    	throws IOException
    {
    	String rawMessage = Conversion.toHexString(ClientDefines.STREAM_CLIENT_MESSAGE_PLAINTEXT);
    	rawMessage += Conversion.toHexString(client_message.getBytes());
    	// The checksum covers whatever Conversion.getBytes returns for the hex text rawMessage.
    	byte bytes[] = Conversion.getBytes(rawMessage);
    	// The resulting frame is '<', the hex type and payload, '|', the hex checksum, then '>'.
    	StringBuilder packet = new StringBuilder(4096).append('<').append(rawMessage).append('|').append(Conversion.toHexString(computeCrcString(bytes))).append('>');
    	transmit(packet.toString());
    }

    private byte computeCrcString(byte message[])
	{
		int crc_value = 0;
		byte value = 0;
		
		// Sums the bytes as signed values and keeps only the low 8 bits, which match the low 8
		// bits of the unsigned sum. E.g. bytes 0x30 and 0x41 sum to 0x71, and 0xFF minus 0x71
		// gives 0x8E, the bitwise complement of the low byte.
		for (byte data : message) crc_value += data;
		value = (byte) crc_value;
			
		return (byte) (0xFF - (value & 0xFF));
	}

	public void setClientMessageQueue(ThreadSafeQueue<String> queue)
	{
		m_client_message_queue = queue;
	}
	
	public ThreadSafeQueue<String> getStreamClientPlaintextQueue() { return m_client_message_queue; }
}
