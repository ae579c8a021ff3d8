package com.ixtetra.PassThroughDoipLibrary;

/**
 * Checked error raised when bytes do not form a DoIP service command.
 */
public class DoipException extends Exception
{
    public DoipException(String error_string) {
        super(error_string);
    }
}
