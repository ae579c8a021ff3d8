/*
 * Carries a redirect state code, one server instance address and a list of addresses whose
 * redirect failed, and converts them to and from bytes. getBytes writes a four-byte state, the
 * address as a four-byte IPv4 value and a two-byte port, then one such pair per failure, each
 * number byte-swapped by Conversion.toggleEndian. The stream constructor reads the state, then
 * reads address records through PassThroughServerInstanceAddress until no bytes remain. Every
 * constructor starts from the no-argument defaults and then overrides the fields given.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.KeyValueString;
import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeList;

public class ClientRedirectDataTransferObject
{
	// Members
	private ThreadSafeList<PassThroughServerInstanceAddress> m_redirect_failures;
	private PassThroughServerInstanceAddress m_ptsia;
	private int m_state;

	public int getState() { return m_state; }
	/**
	 * Maps each known state constant to its name; any other value throws a RuntimeException, which
	 * toString also passes on.
	 */
	public String getStateAsString() {
		String out;
		switch (m_state) {
			case ClientDefines.CLIENT_REDIRECT_STATE_UNDEFINED:
				out = "CLIENT_REDIRECT_STATE_UNDEFINED";
				break;
			case ClientDefines.CLIENT_REDIRECT_STATE_POWERED_UP:
				out = "CLIENT_REDIRECT_STATE_POWERED_UP";
				break;
			case ClientDefines.CLIENT_REDIRECT_STATE_READY_TO_GO:
				out = "CLIENT_REDIRECT_STATE_READY_TO_GO";
				break;
			case ClientDefines.CLIENT_REDIRECT_STATE_NO_AVAILABLE_SERVERS:
				out = "CLIENT_REDIRECT_STATE_NO_AVAILABLE_SERVERS";
				break;
			case ClientDefines.CLIENT_REDIRECT_STATE_FATAL:
				out = "CLIENT_REDIRECT_STATE_FATAL";
				break;
			default:
				throw new RuntimeException("Unknown state, please add this state [" + m_state + "] to getStateAsString()");
		}
		return out;
	}
	public PassThroughServerInstanceAddress getPassThroughServerInstanceAddress() { return m_ptsia; }
	/**
	 * The list itself is returned and setRedirectFailures stores the caller's list, so both sides
	 * share one list.
	 */
	public ThreadSafeList<PassThroughServerInstanceAddress>	getRedirectFailures()	{ return m_redirect_failures; }

	public void setState(int state) {
		m_state = state;
	}
	public void setRedirectFailures(ThreadSafeList<PassThroughServerInstanceAddress> redirect_failures) {
		m_redirect_failures = redirect_failures;
	}
	/**
	 * Clears the shared list in place, which every holder of the same list sees.
	 */
	public void clearRedirectFailures() {
		m_redirect_failures.clear();
	}

	// Constructors
	public ClientRedirectDataTransferObject() {
		m_state = ClientDefines.CLIENT_REDIRECT_STATE_UNDEFINED;
		m_ptsia = new PassThroughServerInstanceAddress();
		m_redirect_failures = new ThreadSafeList<PassThroughServerInstanceAddress>();
	}

	public ClientRedirectDataTransferObject(int state) {
		this();
		m_state = state;
	}

	public ClientRedirectDataTransferObject(int state, PassThroughServerInstanceAddress ptsia) {
		this();
		m_state = state;
		m_ptsia = ptsia;
	}

	public ClientRedirectDataTransferObject(int state, ThreadSafeList<PassThroughServerInstanceAddress> redirect_failures) {
		this();
		m_state = state;
		m_redirect_failures = redirect_failures;
	}

	public ClientRedirectDataTransferObject(int state, PassThroughServerInstanceAddress ptsia, ThreadSafeList<PassThroughServerInstanceAddress> redirect_failures) {
		this();
		m_state = state;
		m_ptsia = ptsia;
		m_redirect_failures = redirect_failures;
	}

	public ClientRedirectDataTransferObject(DataInputStream dis) throws IOException {
		this();

		// Read the state.
		m_state = Conversion.toggleEndian(dis.readInt());

		// Read the ptsia that is related to this state.
		m_ptsia = new PassThroughServerInstanceAddress(dis);

		// If there is data in the stream, try to build failed routes based on the remaining data in the stream.
		while (dis.available() > 0) {
			// For the byte-array constructor, available() counts the unread bytes, so this loop
			// runs until the array is used up.
			PassThroughServerInstanceAddress redirect_failure = new PassThroughServerInstanceAddress(dis);
			m_redirect_failures.add(redirect_failure);
		}

	}

	public ClientRedirectDataTransferObject(byte[] data) throws IOException {
		this(new DataInputStream(new ByteArrayInputStream(data)));
	}

	public byte[] getBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			DataOutputStream dos = new DataOutputStream(baos);
			// Values are swapped before DataOutputStream's big-endian writes, mirroring the swap
			// applied when the state is read.
			dos.writeInt(Conversion.toggleEndian(m_state));

			dos.writeInt(Conversion.toggleEndian(m_ptsia.getIpAddressV4()));
			dos.writeShort(Conversion.toggleEndian(m_ptsia.getPort()));

			for (PassThroughServerInstanceAddress rf : m_redirect_failures) {
				// Failure entries whose byte form is under six bytes (four for IPv4, two for the
				// port) are skipped, so only full records are written.
				if (rf.getBytes().length < 6) {
					continue;
				}

				dos.writeInt(Conversion.toggleEndian(rf.getIpAddressV4()));
				dos.writeShort(Conversion.toggleEndian(rf.getPort()));
			}

		} catch (Exception e) {
			// The bytes written before the failure are still returned.
			LogOutput.errorln("Could not convert " + this.getClass().getName() + " to byte array", e);
		}
		return baos.toByteArray();
	}

	@Override
	public String toString() {
		KeyValueString kv = new KeyValueString();

		kv.append("[Client state", m_state + "=" + this.getStateAsString());
		kv.append("Client ptsia", m_ptsia);
		kv.append("Client Redirect failures", m_redirect_failures);

		return kv.toStringFilterZeroValues() + "]";
	}
}
