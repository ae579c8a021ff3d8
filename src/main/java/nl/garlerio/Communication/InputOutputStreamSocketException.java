package nl.garlerio.Communication;

import java.io.IOException;

/**
 * {@link IOException} occurrences received and thrown by {@link InputOutputStreamSocket}
 * are "converted" to this {@link InputOutputStreamSocketException}.
 *
 */
public 
class InputOutputStreamSocketException extends IOException
{

	/**
	 * For creating an {@link IOException} object with a message
	 * @param message The error message to be contained in the object
	 */
	public 
	InputOutputStreamSocketException(String message)
	{
		// Used where there is no underlying exception, such as the "socket closed" end-of-stream
		// case.
		super(message);
	}

	/**
	 * For "converting" all other kinds of {@link IOException} errors to 
	 * {@link InputOutputStreamSocketException} objects.
	 * @param source_exception The source type of error
	 */
	public 
	InputOutputStreamSocketException(Exception source_exception)
	{
		// The message becomes the cause's toString(), and the original exception stays reachable
		// through getCause().
		super(source_exception);
	}

}
