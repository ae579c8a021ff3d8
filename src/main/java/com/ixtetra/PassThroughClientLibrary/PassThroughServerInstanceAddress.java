/*
 * Holds one server endpoint as a raw IPv4 integer and a 16-bit port, and converts it to and from a
 * 6-byte wire form in which both values pass through Conversion.toggleEndian. detectRoundTripTime
 * opens a TCP connection to the endpoint and records how long the connect took, or marks the entry
 * as failed. It sets the finished flag either way, and PassThroughServerInstanceAnalyzerThread and
 * the manager rely on that flag. The JAXB-annotated fields let the same state be marshalled as XML
 * elements.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.ErrorCodeException;
import nl.garlerio.Utils.KeyValueString;
import nl.garlerio.Utils.LogOutput;

public class PassThroughServerInstanceAddress {

	@XmlElement(name="IPv4")
	private int m_ip_address_v4;
	
	@XmlElement(name="port")
	private short m_port;

	/**
	 * Milliseconds the last connect took; it stays -1 until a probe succeeds, and the manager
	 * reads -1 as not measured.
	 */
	@XmlElement(name="round_trip_time")
	private short m_round_trip_time;
	
	@XmlElement(name="failure")
	private boolean m_failure;
	
	@XmlElement(name="finished")
	private boolean m_finished;
	
	public PassThroughServerInstanceAddress(){
		m_ip_address_v4 = 0;
		m_port = 0;
		m_round_trip_time = -1;
		m_failure = false;
		m_finished = false;
	}

	public PassThroughServerInstanceAddress(int ip_address_v4, short port){
		this();
		m_ip_address_v4 = ip_address_v4;
		m_port = port;
	}
	
	public PassThroughServerInstanceAddress(byte[] ptgClientStreamStorageSocketAddressBytes) throws IOException {
		this(new DataInputStream(new ByteArrayInputStream(ptgClientStreamStorageSocketAddressBytes)));		
	}
	
	/**
	 * Reads 4 address bytes and then 2 port bytes, so the stream must hold at least 6 bytes or
	 * readInt/readShort throw EOFException.
	 */
	public PassThroughServerInstanceAddress(DataInputStream data_stream) throws IOException {
		this();
		m_ip_address_v4 = Conversion.toggleEndian(data_stream.readInt());
		m_port = Conversion.toggleEndian(data_stream.readShort());
	}
	
	public int getIpAddressV4(){
		return m_ip_address_v4;
	}
	
	public short getPort(){
		return m_port;
	}
	
	public short getRoundTripTime(){
		return m_round_trip_time;
	}
	
	public boolean getFailure(){
		return m_failure;
	}
	
	public boolean isFinished(){
		return m_finished;
	}
	
	/**
	 * Writes the layout the stream constructor reads, 4 address bytes followed by 2 port bytes.
	 */
	public byte[] getBytes(){
		ByteArrayOutputStream byte_output_stream = new ByteArrayOutputStream();
		
		try{
			DataOutputStream data_stream = new DataOutputStream(byte_output_stream);
			
			data_stream.writeInt(Conversion.toggleEndian(m_ip_address_v4));
			data_stream.writeShort(Conversion.toggleEndian(m_port));
		}catch(Exception ex){
			LogOutput.errorln("Could not convert "+getClass().getName()+" to byte array", ex);
		}
		
		return byte_output_stream.toByteArray();
	}
	
	public void detectRoundTripTime(int timeout){
		InetSocketAddress inet_socket_address = null;
		int port = 0;
		InetAddress address = null;
		try {
			address = Conversion.toInetAddress(m_ip_address_v4);
			// The port is kept as a signed short, so values above 32767 are stored negative; e.g.
			// 46329 is held as -19207 and toUnsignedInt turns it back into 46329.
			port = Short.toUnsignedInt(m_port);
			
			LogOutput.verboseln("Try to detect round trip time for host ["+address.getHostAddress()+":"+port+"]");
		} catch (UnknownHostException e) {
			LogOutput.warningln("Not able to convert integer to a valid IP address ["+m_ip_address_v4+"]", e);
		}
		
		try{
			inet_socket_address = new InetSocketAddress(address, port);
		}catch(IllegalArgumentException iae){
			LogOutput.warningln(iae.getMessage());
		}
		
		try(Socket socket = new Socket();){
			// The result is wall-clock connect time in milliseconds truncated to a short, and
			// try-with-resources closes the socket right after.
			Date start = new Date();
			socket.connect(inet_socket_address, timeout);
			
			m_round_trip_time = (short) (new Date().getTime() - start.getTime());
		}catch (Exception e) {
			try{
				m_failure = true;
				LogOutput.verboseln("Unable to detect round trip time ["+e+"] for ["+Conversion.toInetAddress(m_ip_address_v4).getHostAddress()+":"+Short.toUnsignedInt(m_port)+"]");
			}catch(IOException ioe){
				// IGNORE
			}
		}
		
		LogOutput.verboseln("Round trip time detected ["+(!m_failure)+"] ["+m_round_trip_time+"] for ["+address.getHostAddress()+":"+port+"]");
		// Set last, after the time or the failure has been stored, on success and failure alike.
		m_finished = true;
	}
	
	public String getIpAddressV4AsString(){
		// Returned unchanged when the integer cannot be turned into an address.
		String ipAddressV4AsString = "<invalid>";
		try{ 
			ipAddressV4AsString = Conversion.toInetAddress(m_ip_address_v4).getHostAddress();
		}catch(UnknownHostException uhex){ 
			// IGNORE  
		}
		return ipAddressV4AsString;
	}
	
	public String getPortAsString(){
		return Conversion.toString(Short.toUnsignedInt(m_port));
	}
	
	public String toString(){
		KeyValueString keyValueString = new KeyValueString();
		
		keyValueString.append("[IPv4", getIpAddressV4AsString());
		keyValueString.append("port", getPortAsString()+"]");
		
		return keyValueString.toStringFilterZeroValues();
	}
	
	/**
	 * Command-line check that resolves the host in args[0], builds an address with the port from
	 * args[1], and prints its text form, its byte length of 6 and its hex bytes.
	 */
	public static void main(String args[]){
		
		try{
			if(args.length < 2)
				throw new ErrorCodeException("Not enough arguments.\n Example: PassThroughServerInstanceAddress ptg.acc.example 46329", ClientException.CEX_ERROR_CODE_CLIENT_LIBRARY_FAILED);
			
			
			PassThroughServerInstanceAddress ptsia = new PassThroughServerInstanceAddress(Conversion.toInt(InetAddress.getByName(args[0])), Conversion.toShort(args[1]));

			LogOutput.println("ptsia: ["+ptsia+"]");
			LogOutput.println("ptsia length  ["+ptsia.getBytes().length+"]");
			LogOutput.println("ptsia as bytes: ["+Conversion.toHexString(ptsia.getBytes())+"]");
			
		}catch(Exception ex){
			
			ex.printStackTrace();
			LogOutput.errorln(ex.getMessage(), ex);
		}
	}
}
