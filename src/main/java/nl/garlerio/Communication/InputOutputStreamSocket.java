package nl.garlerio.Communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * <p>Implements the {@link InputStream}
 * and {@link OutputStream} object as the functional objects 
 * for reading and writing to a {@link Socket}. 
 * <p>This object is also responsible for closing the {@link Socket}
 * object when {@link InputOutputStream#close()} is called.
 *
 */
public 
class InputOutputStreamSocket extends InputOutputStream
{

	/** The socket used for accessing the input/output streams */
	private Socket m_socket;
	
	/**
	 * Implement the close method for this type of {@link InputOutputStream} object.
	 */
	@Override
	protected void cleanup() throws IOException
	{
		// The check lets close() run more than once without closing the socket a second time.
		// Closing the socket also closes both of its streams.
		try 
		{
			if (!m_socket.isClosed()) {m_socket.close();}
		} 
		catch (IOException e) 
		{
			throw new InputOutputStreamSocketException(e);
		}
	}

	/**
	 * Through the constructor the {@link Socket} object is set. 
	 * The created {@link InputOutputStreamSocket} object will be
	 * responsible for closing the socket when {@link InputOutputStream#close} 
	 * is called.
	 * @param socket The socket to be used for accessing the input/output streams
	 * @throws IOException 
	 */
	public InputOutputStreamSocket(Socket socket) throws IOException  
	{
		try 
		{
			m_socket = socket;
			// Keep-alive probes an idle connection, so a peer that has silently gone away is
			// eventually reported as an error.
			m_socket.setKeepAlive(true);
			// Turns off Nagle's algorithm, so small writes are sent at once instead of being held
			// back to join later data.
			m_socket.setTcpNoDelay(true);
			// A timeout of 0 makes reads block indefinitely. A read returns only on data, end of
			// stream or an error.
			m_socket.setSoTimeout(0);

			// Uses super so the overrides below, which always throw, are bypassed. From here on
			// every stream IOException surfaces as InputOutputStreamSocketException.
			super.setInputStream(new InputStreamSocket(m_socket.getInputStream()));
			super.setOutputStream(new OutputStreamSocket(m_socket.getOutputStream()));
			
			InetSocketAddress socket_address = (InetSocketAddress)m_socket.getRemoteSocketAddress();
			super.setDescription(socket_address.getAddress().getHostAddress()+":"+socket_address.getPort());
		} 
		catch (IOException e)
		{
			throw new InputOutputStreamSocketException(e);
		}
	}

	/**
	 * Returns the actual socket object used by this {@link InputOutputStreamSocket} object.
	 * @return The actual Socket object
	 */
	public 
	Socket getSocket()
	{
		return m_socket;
	}
	
	@Override
	public 
	void setInputStream(InputStream stream) throws IOException 
	{
		// The streams are bound to the socket for the object's lifetime, so replacing them is
		// refused.
		throw new IOException("Can not set the input stream of an InputOutputStreamSocket object");
	}

	public 
	void setOutputStream(InputStream stream) throws IOException 
	{
		throw new IOException("Can not set the output stream of an InputOutputStreamSocket object");
	}

	/**
	 * Special (private) inner classes implementing the {@link OutputStream} object
	 * to write data to the {@link Socket}.
	 * This inner class guarantees that {@link IOException} errors are transformed to
	 * {@link InputOutputStreamSocketException} occurrences.
	 * 
	 */
	private 
	class OutputStreamSocket extends OutputStream
	{
		private OutputStream m_output_stream;

		/**
		 * Constructor, setting the {@link OutputStream} object being used.
		 * @param os The {@link OutputStream} object to be used.
		 */
		public OutputStreamSocket(OutputStream os)
		{
			m_output_stream = os;
		}

		@Override
		public 
		void write(int b) throws IOException 
		{
			try 
			{
				m_output_stream.write(b);
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}

		@Override
		public 
		void write(byte[] b) throws IOException 
		{
			try 
			{
				m_output_stream.write(b,0,b.length);
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}

		@Override
		public 
		void write(byte[] b, int off, int len) throws IOException 
		{
			try 
			{
				m_output_stream.write(b,off,len);
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}

		@Override
		public 
		void flush() throws IOException 
		{
			try 
			{
				m_output_stream.flush();
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}

		@Override
		public 
		void close() throws IOException 
		{
			try 
			{
				// For a socket's output stream, closing it also closes the socket itself.
				m_output_stream.close();
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}
	}

	/**
	 * Special (private) inner classes implementing the {@link InputStream} object
	 * to read data from the {@link Socket}.
	 * This inner class guarantees that {@link IOException} errors are transformed to
	 * {@link InputOutputStreamSocketException} occurrences. Also the single byte
	 * {@link #read()} is synchronized to avoid problems related to multi-threading. 
	 * 
	 */
	private 
	class InputStreamSocket extends InputStream
	{
		
		/** The {@link InputStream} object being used */
		private InputStream m_input_stream;
		
		/** The {@link #read()} function uses a small buffer for reading  */
		private int m_buffer_pos;
		/**
		 * m_available_bytes is the count of valid bytes in m_buffer, and m_buffer_pos is the next
		 * unread one. The buffer is empty when m_buffer_pos >= m_available_bytes.
		 */
		private int m_available_bytes;
		private byte m_buffer[];
		
		/**
		 * Constructor, setting the {@link InputStream} object being used.
		 * @param is The {@link InputStream} object to be used.
		 */
		public InputStreamSocket(InputStream is)
		{
			m_input_stream = is;
			m_buffer_pos = 0;
			m_available_bytes = 0;
			m_buffer = new byte[8192];
		}

		/**
		 * Only this method uses m_buffer. The bulk reads, skip() and available() below go straight
		 * to the wrapped stream.
		 */
		@Override
		synchronized
		public 
		int read() throws IOException 
		{
			int c;
			try 
			{
				if (m_buffer_pos >= m_available_bytes)
				{
					// The refill asks only for bytes already available, so it does not wait for a
					// full buffer. Example: 300 available gives one read of up to 300 bytes; the
					// first is returned and the rest stay buffered.
					c = Math.min(m_input_stream.available(),m_buffer.length);
					m_available_bytes = c;
					// With nothing available, a single blocking read waits for the next byte.
					// m_available_bytes stays 0, so the next call checks again.
					if (c == 0)
					{
						// Nothing buffered yet, just wait for the next upcoming byte.
						c = m_input_stream.read();
						// End of stream becomes an exception, so callers of read() never receive
						// -1.
						if (c == -1)
						{
							throw new InputOutputStreamSocketException("socket closed");
						}
						return(c);
					}
					m_buffer_pos = 0;
					// This may return fewer than c bytes, so m_available_bytes is reset to the
					// actual count below.
					c = m_input_stream.read(m_buffer,0,c);
					if (c == -1)
					{
						m_available_bytes = 0;
						throw new InputOutputStreamSocketException("socket closed");
					}
					m_available_bytes = c;
				}
				// The mask maps the signed byte to 0..255, so a 0xFF byte is not mistaken for end
				// of stream (-1).
				c = m_buffer[m_buffer_pos++] & 0xFF;
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
			return(c);
		}

		/**
		 * An additional function for fast reading a larger chunk of data at once.
		 * @param b The receiving byte array
		 * @return Number of bytes actually read.
		 */
		@Override
		public 
		int read(byte[] b) throws IOException
		{
			int c;
			try
			{
				// End of stream throws here as well. An empty array returns 0.
				c = read(b, 0, b.length);
				if (c == -1)
				{
					throw new InputOutputStreamSocketException("socket closed");
				}
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
			return(c);
		}

		/**
		 * An additional function for reading a byte chunk of data from the {@link InputStream} into
		 * the given buffer. 
		 * @param b The buffer to read the data into
		 * @param off The starting position in the buffer 
		 * @param len The maximum amount of bytes to be read
		 * @return Number of bytes actually read.
		 */
		@Override
		public 
		int read(byte[] b, int off, int len) throws IOException 
		{
			int c;
			try 
			{
				// Bytes that read() has already buffered come first.
				if (m_buffer_pos < m_available_bytes)
				{
					c = Math.min(len, m_available_bytes - m_buffer_pos);
					System.arraycopy(m_buffer, m_buffer_pos, b, off, c);
					m_buffer_pos += c;
					return(c);
				}
				c = m_input_stream.read(b, off, len);
				if (c == -1)
				{
					throw new InputOutputStreamSocketException("socket closed");
				}
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
			return(c);
		}

		/**
		 * Support for skipping bytes in the {@link InputStream} object.
		 * @param n The amount of bytes to be skipped in the {@link InputStream}
		 * @return Number of bytes actually skipped.
		 */
		@Override
		public 
		long skip(long n) throws IOException 
		{
			try 
			{
				return(m_input_stream.skip(n));
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}

		/**
		 * How many bytes may be read in an instance.
		 * @return Number of bytes available in the {@link InputStream}
		 */
		@Override
		public 
		int available() throws IOException 
		{
			try 
			{
				// Bytes that read() has buffered count as well.
				return(Math.max(m_available_bytes - m_buffer_pos, 0) + m_input_stream.available());
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}

		/**
		 * Support for closing the {@link InputStream}.
		 */
		@Override
		public 
		void close() throws IOException 
		{
			try 
			{
				m_input_stream.close();
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}

		/**
		 * Support for resetting the {@link InputStream} position.
		 */
		@Override
		public 
		void reset() throws IOException 
		{
			try 
			{
				m_input_stream.reset();
			} 
			catch (IOException e) 
			{
				throw new InputOutputStreamSocketException(e);
			}
		}

		/**
		 * Whether marking the {@link InputStream} position is supported.
		 * @return Whether or not marking the stream is supported
		 */
		@Override
		public 
		boolean markSupported() 
		{
			return(m_input_stream.markSupported());
		}
		
	}
	
}
