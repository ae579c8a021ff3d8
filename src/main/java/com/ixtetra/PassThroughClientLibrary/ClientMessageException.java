/*
 * Checked exception for client message failures, built from either a text description or a wrapped
 * cause.
 */
package com.ixtetra.PassThroughClientLibrary;

public class ClientMessageException extends Exception
{
    // Constructors
    public ClientMessageException(String error_string) {
        super(error_string);
    }
    public ClientMessageException(Exception exception) {
        super(exception);
    }
}
