/*
 * Checked exception that carries an ErrorCode record built at construction and named by the
 * exception's runtime simple class name, so subclasses appear under their own class name. Its
 * constructors mirror those of ErrorCode: a cause, a message, or both, each with optional code,
 * type, severity and classification. They also hand the message and cause to Exception. getMessage
 * and toString both return the record's text rather than the plain message.
 */
package nl.garlerio.Utils;

/**
 * What: Generic exception class, wrapper for ErrorCode.
 */
public class ErrorCodeException extends Exception
{
    private ErrorCode m_error_code;

    /**
     * No message or cause; the record holds only the class name.
     */
    public ErrorCodeException()
    {
        m_error_code = new ErrorCode ( getClass().getSimpleName() );
    }

    public ErrorCodeException ( Throwable nested_exception, int code, int type, int severity, int classification )
    {
        // Exception keeps the cause for stack traces, and the cause is also folded into the
        // record's nested entry. A wrapped ErrorCodeException shares its record instance with this
        // one.
        super ( nested_exception );
        m_error_code = new ErrorCode ( this.getClass().getSimpleName(), nested_exception, code, type, severity, classification );
    }

    public ErrorCodeException ( Throwable nested_exception, int code, int type, int severity )
    {
        this ( nested_exception, code, type, severity, ErrorCode.ECEX_CLASSIFICATION_UNDEFINED);
    }

    public ErrorCodeException ( Throwable nested_exception, int code, int type )
    {
        this ( nested_exception, code, type, ErrorCode.ECEX_SEVERITY_UNDEFINED );
    }

    public ErrorCodeException ( Throwable nested_exception, int code )
    {
        this ( nested_exception, code,  ErrorCode.ECEX_TYPE_UNDEFINED );
    }

    public ErrorCodeException ( Throwable nested_exception )
    {
        this ( nested_exception , ErrorCode.ECEX_ERROR_CODE_UNDEFINED );
    }

    public ErrorCodeException ( String message, int code, int type, int severity, int classification )
    {
        // The nested entry stays null here because ErrorCode's message constructor creates none.
        super ( message );
        m_error_code = new ErrorCode ( this.getClass().getSimpleName(), message, code, type, severity, classification );
    }

    public ErrorCodeException ( String message, int code, int type, int severity )
    {
        this ( message, code, type, severity, ErrorCode.ECEX_CLASSIFICATION_UNDEFINED );
    }

    public ErrorCodeException ( String message, int code, int type )
    {
        this ( message, code, type, ErrorCode.ECEX_SEVERITY_UNDEFINED );
    }

    public ErrorCodeException ( String message, int code )
    {
        this ( message, code,  ErrorCode.ECEX_TYPE_UNDEFINED );
    }

    public ErrorCodeException ( String message )
    {
        this ( message , ErrorCode.ECEX_ERROR_CODE_UNDEFINED );
    }

    public ErrorCodeException ( String message, Throwable nested_exception, int code, int type, int severity, int classification )
    {
        super ( message, nested_exception );

        // Both message and cause are recorded; a plain cause contributes only its toString to the
        // nested entry.
        m_error_code = new ErrorCode ( this.getClass().getSimpleName(), message, nested_exception, code, type, severity, classification );
    }

    public ErrorCodeException ( String message, Throwable nested_exception, int code, int type, int severity )
    {
        this ( message, nested_exception, code, type, severity, ErrorCode.ECEX_CLASSIFICATION_UNDEFINED );
    }

    public ErrorCodeException ( String message, Throwable nested_exception, int code, int type )
    {
        this ( message, nested_exception, code, type, ErrorCode.ECEX_SEVERITY_UNDEFINED );
    }

    public ErrorCodeException ( String message, Throwable nested_exception, int code )
    {
        this ( message, nested_exception, code,  ErrorCode.ECEX_TYPE_UNDEFINED );
    }

    public ErrorCodeException ( String message, Throwable nested_exception )
    {
        this ( message, nested_exception, ErrorCode.ECEX_ERROR_CODE_UNDEFINED );
    }

    public ErrorCode getErrorCode()
    {
        return m_error_code;
    }

    public void setErrorCode ( ErrorCode error_code )
    {
        // Replaces the record used by getMessage and toString; passing null makes both throw
        // NullPointerException.
        m_error_code = error_code;
    }

    // ===================================================================================================================================================
    // Overrides
    // ===================================================================================================================================================

    @Override
    public String getMessage()
    {
        // For example, new ErrorCodeException("disk full", 7) reports text built from a record
        // holding exception ErrorCodeException, message disk full and code 7, not just "disk
        // full".
        return m_error_code.toString();
    }

    @Override
    public String toString()
    {
        return m_error_code.toString();
    }

}
