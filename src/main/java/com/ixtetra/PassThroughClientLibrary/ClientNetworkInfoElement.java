/*
 * A record of one network interface, its name with IPv4 and IPv6 address text, with XML element
 * names for binding and a key-value toString.
 */
package com.ixtetra.PassThroughClientLibrary;

import javax.xml.bind.annotation.XmlElement;

import nl.garlerio.Utils.KeyValueString;

public class ClientNetworkInfoElement
{
	@XmlElement(name = "name")
	public String network_interface_name;
	@XmlElement(name = "ipv4")
	public String network_interface_ipv4;
	@XmlElement(name = "ipv6")
	public String network_interface_ipv6;

	public ClientNetworkInfoElement(String name, String ipv4, String ipv6) {
		network_interface_name = name;
		network_interface_ipv4 = ipv4;
		network_interface_ipv6 = ipv6;
	}
	/**
	 * Starts all three fields as empty strings rather than null, so callers can trim or measure
	 * them without null checks.
	 */
	public ClientNetworkInfoElement()
	{
		this(new String(), new String(), new String());
	}

	public String toString() {
		KeyValueString kv = new KeyValueString();
		kv.append("name", network_interface_name);
		kv.append("ipv4", network_interface_ipv4);
		kv.append("ipv6", network_interface_ipv6);

		return kv.toStringFilterZeroValues();
	}
}
