/*
 * Holds a list of network interfaces, each a name with IPv4 and IPv6 text, built from the
 * machine's interfaces, from a binary stream, or empty for XML binding. getBytes writes each entry
 * as name, IPv4 and IPv6 fields aligned with Conversion.alignLeft to the same widths the stream
 * constructor reads. The other methods render the list or test it for availability and a wireless
 * interface.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.KeyValueString;
import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeList;

public class ClientNetworkInfo implements Serializable
{
	private static final long serialVersionUID = 8132236894860224472L;

	/**
	 * Public so XML binding can fill it; the no-argument constructor starts it as a
	 * ThreadSafeList, and every other constructor runs that one first.
	 */
	@XmlElement(name = "network_interface")
	public List<ClientNetworkInfoElement> m_network_interfaces;

	// Constructors
	public ClientNetworkInfo() {
		m_network_interfaces = new ThreadSafeList<ClientNetworkInfoElement>();
	}
	/**
	 * Reads up to eight records of 78 bytes, stopping where the data ends. The buffers are reused
	 * for every record.
	 */
	public ClientNetworkInfo(DataInputStream dis) throws IOException {
		this();

		byte[] network_interface_name_array = new byte[ClientDefines.INTERFACE_NAME_LENGTH];
		byte[] network_interface_ipv4_array = new byte[ClientDefines.IPV4_LENGTH];
		byte[] network_interface_ipv6_array = new byte[ClientDefines.IPV6_LENGTH];

		// Only a name read returning -1 ends the loop early; the byte counts of the two address
		// reads are not checked.
		for (int i = 0; i < 8; i++) {
			// Get data
			if (dis.read(network_interface_name_array) < 0) break;
			dis.read(network_interface_ipv4_array);
			dis.read(network_interface_ipv6_array);

			// Skip if nothing is specified
			String network_interface_name = Conversion.toString(network_interface_name_array).trim();
			String network_interface_ipv4 = Conversion.toString(network_interface_ipv4_array).trim();
			String network_interface_ipv6 = Conversion.toString(network_interface_ipv6_array).trim();
			// A record is kept only with a nonblank name and at least one nonblank address, so
			// all-space padding records trim to empty and are dropped.
			if (( !network_interface_name.isEmpty() ) && (!network_interface_ipv4.isEmpty() || !network_interface_ipv6.isEmpty())) {
				m_network_interfaces.add(new ClientNetworkInfoElement(
											   network_interface_name
											 , network_interface_ipv4
											 , network_interface_ipv6 ));
			}
		}
	}
	public ClientNetworkInfo(byte[] ba) throws IOException {
		this(new DataInputStream(new ByteArrayInputStream(ba)));
	}
	/**
	 * For each interface the last IPv4 and the last IPv6 address enumerated win; interfaces
	 * without any IPv4 address are left out, while v6 may stay empty.
	 */
	public ClientNetworkInfo(Enumeration<NetworkInterface> ienum) {
		this();

		String v4 = "";
		String v6 = "";

	    for (NetworkInterface ni : Collections.list(ienum)) {
	      String networkInterfaceName = ni.getName();
		  v4 = "";
		  v6 = "";
	      for (InetAddress address : Collections.list(ni.getInetAddresses())) {
	        if (address instanceof Inet4Address) {
	          v4 = address.getHostAddress();
	        }
	        if (address instanceof Inet6Address) {
	          v6 = address.getHostAddress();
	        }
	      }
	      if (!v4.isEmpty()) {
	        m_network_interfaces.add(new ClientNetworkInfoElement(networkInterfaceName, v4, v6));
	      }
	    }
	}

	/**
	 * DataOutputStream writes straight into out, so when an exception is logged the bytes written
	 * so far are still returned, giving a shorter array instead of an exception.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream dos = new DataOutputStream(out);
			// Fill data for each network interface
			for (ClientNetworkInfoElement network_interface : m_network_interfaces) {
				String network_interface_name = Conversion.alignLeft(
						network_interface.network_interface_name, ClientDefines.INTERFACE_NAME_LENGTH);
				String network_interface_ipv4 = Conversion.alignLeft(
						network_interface.network_interface_ipv4, ClientDefines.IPV4_LENGTH);
				String network_interface_ipv6 = Conversion.alignLeft(
						network_interface.network_interface_ipv6, ClientDefines.IPV6_LENGTH);
				dos.write(Conversion.getBytes(network_interface_name));
				dos.write(Conversion.getBytes(network_interface_ipv4));
				dos.write(Conversion.getBytes(network_interface_ipv6));
			}
		} catch (Exception e) {
			LogOutput.errorln("Could not convert " + this.getClass().getName() + " to byte array", e);
		}
		return out.toByteArray();
	}

	/**
	 * Entries are numbered by list position, and blank-named entries are skipped but still
	 * counted, so the numbers can have gaps.
	 */
	public String toHumanReadableString() {
		StringBuilder result = new StringBuilder();
		int i = 0;
		result.append("\n");
		for (ClientNetworkInfoElement network_interface : m_network_interfaces) {
			String network_interface_name = Conversion.alignLeft(network_interface.network_interface_name, ClientDefines.INTERFACE_NAME_LENGTH);
			String network_interface_ipv4 = Conversion.alignLeft(network_interface.network_interface_ipv4, ClientDefines.IPV4_LENGTH);
			String network_interface_ipv6 = Conversion.alignLeft(network_interface.network_interface_ipv6, ClientDefines.IPV6_LENGTH);
			if (network_interface.network_interface_name.trim().length() > 0) {
				result.append(i).append(": ").append(network_interface_name).append(" => [ ");
				if (network_interface.network_interface_ipv4.length() > 0) {
					result.append("IPv4: ").append(network_interface_ipv4).append(" ");
				}
				if (network_interface.network_interface_ipv6.length() > 0) {
					result.append("IPv6: ").append(network_interface_ipv6).append(" ");
				}
				result.append("]\n");
			}
			i++;
		}
		return result.toString();
	}

	public boolean isAvailable() {
		if (!m_network_interfaces.isEmpty()) {
			return true;
		}

		return false;
	}
	/**
	 * Scans in list order: reaching wlan0 first returns true, while reaching eth1 first stops the
	 * scan and returns false; an empty list counts as wireless.
	 */
	public boolean isWireless() {
		if (isAvailable()) {
			for (ClientNetworkInfoElement network_interface : m_network_interfaces) {
				String name = network_interface.network_interface_name.trim();
				if (Objects.equals(name, "wlan0")) {
					return true;
				}
				if (Objects.equals(name, "eth1")) {
					break;
				}
			}
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Pairs each interface name with its trimmed IPv4 text, skipping the loopback "lo", and
	 * formats them through toStringFilterZeroValues.
	 */
	public String getCompactString() {
		KeyValueString ret = new KeyValueString();

		if (isAvailable()) {
			for (ClientNetworkInfoElement network_interface : m_network_interfaces) {
				String name = network_interface.network_interface_name.trim();
				String ip = network_interface.network_interface_ipv4.trim();

				if (Objects.equals(name, "lo")) {
					continue;
				}
				ret.append(name, ip);
			}
		}

		return ret.toStringFilterZeroValues();
	}

	@Override
	public String toString() {
		KeyValueString kv = new KeyValueString();
		// Keys are the list index followed by ": ", so the first entry is keyed "0: ".
		for (int i = 0; i < m_network_interfaces.size(); i++) {
			kv.append(i + ": ", m_network_interfaces.get(i).toString());
		}
		return kv.toStringFilterZeroValues();
	}

	public void toLog() {
		LogOutput.println("client network info: [" + this.toString() + "]");
	}
}
