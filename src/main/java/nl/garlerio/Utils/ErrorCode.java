/*
 * Holds a serializable error record made of an exception name, message, numeric code, type,
 * severity and classification, plus an optional nested record that forms a cause chain.
 * Constructors that take a Throwable turn it into the nested record. They reuse the ErrorCode of a
 * wrapped ErrorCodeException and otherwise build one from the throwable's text. The shorter
 * constructor overloads fill the dropped trailing values with the undefined constants, and
 * toString flattens the record, nested one included, into key-value text.
 */
package nl.garlerio.Utils;

import java.io.Serializable;

/**
 * What: Generic error code and error handling.
 */
public class ErrorCode implements Serializable
{
    /**
     * Zero marks each numeric field as undefined, so a record built with only a name has all of
     * them at 0.
     */
    static public final int ECEX_ERROR_CODE_UNDEFINED = 0x0;

    static public final int ECEX_TYPE_UNDEFINED        = 0x0;
    static public final int ECEX_CLASSIFICATION_UNDEFINED = 0x0;

    static public final int ECEX_SEVERITY_UNDEFINED    = 0x0;
    /**
     * Severities run from 1, fatal, to 9, the most verbose level; 0 is reserved for undefined.
     */
    static public final int ECEX_SEVERITY_FATAL        = 0x1;
    static public final int ECEX_SEVERITY_ERROR        = 0x2;
    static public final int ECEX_SEVERITY_WARNING      = 0x3;
    static public final int ECEX_SEVERITY_PRINT        = 0x4;
    static public final int ECEX_SEVERITY_INFO         = 0x5;
    static public final int ECEX_SEVERITY_VERBOSE      = 0x6;
    static public final int ECEX_SEVERITY_TRACE        = 0x7;
    static public final int ECEX_SEVERITY_DEBUG        = 0x8;
    static public final int ECEX_SEVERITY_DIARRHEA     = 0x9;

    /**
     * OR-ing with zero leaves 0x01F4, which is 500 decimal.
     */
    static public final int ECEX_CLASSIFICATION_GENERIC_SERVER_ERROR = 0x0000 | 0x01F4;    // 500


    // ===================================================================================================================================================
    // General properties of the error.
    // ===================================================================================================================================================

    private String m_exception;
    /**
     * Stays null unless a constructor or setMessage supplies text.
     */
    private String m_message;
    private int m_code;
    private int m_type;
    private int m_severity;
    private int m_classification;

    // ===================================================================================================================================================
    // Nested error handling.
    // ===================================================================================================================================================

    private ErrorCode m_nested_error_code;              // Containing an exception inside an Exception type of class requires the nested structure to be known.

    /**
     * Names the record "Undefined"; Throwable-taking constructors store this same kind of record
     * as the nested one when given a null throwable.
     */
    public ErrorCode()
    {
        this ( "Undefined" );
    }

    /**
     * Deep-copies the nested chain by recursing through this constructor, so the copy's nested
     * records can be changed without touching the source; a null source throws
     * NullPointerException.
     */
    public ErrorCode ( ErrorCode error_code )
    {
        this.m_exception = error_code.m_exception;
        this.m_message = error_code.m_message;
        this.m_code = error_code.m_code;
        this.m_type = error_code.m_type;
        this.m_severity = error_code.m_severity;
        this.m_classification = error_code.m_classification;
        // The conditional stops the recursion at the first null nested record.
        this.m_nested_error_code = error_code.m_nested_error_code != null ? new ErrorCode ( error_code.m_nested_error_code ) : null;

    }

    /**
     * Only the name is set; the message and nested record are null and all numbers are 0.
     */
    public ErrorCode ( final String exception )
    {
        this.m_exception = exception;
        this.m_message = null;
        this.m_code = ECEX_ERROR_CODE_UNDEFINED;
        this.m_type = ECEX_TYPE_UNDEFINED;
        this.m_severity = ECEX_SEVERITY_UNDEFINED;
        this.m_classification = ECEX_CLASSIFICATION_UNDEFINED;
        this.m_nested_error_code = null;
    }

    /**
     * The nested record is never left null here. An ErrorCodeException contributes its own
     * ErrorCode instance, which is shared rather than copied. Any other throwable becomes a record
     * named by its toString with its getMessage as the message, and null becomes an "Undefined"
     * record.
     */
    public ErrorCode ( final String exception, final Throwable nested_exception, int code, int type, int severity, int classification )
    {
        this.m_exception = exception;
        this.m_message = null;
        this.m_code = code;
        this.m_type = type;
        this.m_severity = severity;
        this.m_classification = classification;

        if ( nested_exception instanceof ErrorCodeException )
            this.m_nested_error_code = ((ErrorCodeException) nested_exception).getErrorCode();
        else
            if ( nested_exception != null )
                this.m_nested_error_code = new ErrorCode ( nested_exception.toString(), nested_exception.getMessage()  );
            else
                this.m_nested_error_code = new ErrorCode();
    }

    /**
     * Each shorter overload passes the undefined constant for the values it drops, down to code 0.
     */
    public ErrorCode ( final String exception, final Throwable exception_instance, int code, int type, int severity )
    {
        this ( exception, exception_instance, code, type, severity, ECEX_CLASSIFICATION_UNDEFINED );
    }

    public ErrorCode ( final String exception, final Throwable exception_instance, int code, int type )
    {
        this ( exception, exception_instance, code, type, ECEX_SEVERITY_UNDEFINED );
    }

    public ErrorCode ( final String exception, final Throwable exception_instance, int code )
    {
        this ( exception, exception_instance, code, ECEX_TYPE_UNDEFINED );
    }

    public ErrorCode ( final String exception, final Throwable exception_instance )
    {
        this ( exception, exception_instance, ECEX_ERROR_CODE_UNDEFINED );
    }

    /**
     * Unlike the Throwable forms, this one leaves the nested record null.
     */
    public ErrorCode ( final String exception, final String message, int code, int type, int severity, int classification )
    {
        this.m_exception = exception;
        this.m_message = message;
        this.m_code = code;
        this.m_type = type;
        this.m_severity = severity;
        this.m_classification = classification;
        this.m_nested_error_code = null;
    }

    public ErrorCode ( final String exception, final String message, int code, int type, int severity )
    {
        this ( exception, message, code, type, severity, ECEX_CLASSIFICATION_UNDEFINED);
    }

    public ErrorCode ( final String exception, final String message, int code, int type )
    {
        this ( exception, message, code, type, ECEX_SEVERITY_UNDEFINED );
    }

    public ErrorCode ( final String exception, final String message, int code )
    {
        this ( exception, message, code, ECEX_TYPE_UNDEFINED );
    }

    public ErrorCode ( final String exception, final String message )
    {
        this ( exception, message, ECEX_ERROR_CODE_UNDEFINED );
    }

    /**
     * Same rules as the Throwable-only form, except that a plain throwable's nested record carries
     * only its toString as the name and no message.
     */
    public ErrorCode ( final String exception, final String message, final Throwable nested_exception, int code, int type, int severity, int classification )
    {
        this.m_exception = exception;
        this.m_message = message;
        this.m_code = code;
        this.m_type = type;
        this.m_severity = severity;
        this.m_classification = classification;

        if ( nested_exception instanceof ErrorCodeException )
            this.m_nested_error_code = ((ErrorCodeException) nested_exception).getErrorCode();
        else
            if ( nested_exception != null )
                this.m_nested_error_code = new ErrorCode ( nested_exception.toString() );
            else
                this.m_nested_error_code = new ErrorCode();
    }

    public ErrorCode ( final String exception, final String message, final Throwable exception_instance, int code, int type, int severity )
    {
        this ( exception, message, exception_instance, code, type, severity, ECEX_CLASSIFICATION_UNDEFINED);
    }

    public ErrorCode ( final String exception, final String message, final Throwable exception_instance, int code, int type )
    {
        this ( exception, message, exception_instance, code, type, ECEX_SEVERITY_UNDEFINED );
    }

    public ErrorCode ( final String exception, final String message, final Throwable exception_instance, int code )
    {
        this ( exception, message, exception_instance, code, ECEX_TYPE_UNDEFINED );
    }

    public ErrorCode ( final String exception, final String message, final Throwable exception_instance )
    {
        this ( exception, message, exception_instance, ECEX_ERROR_CODE_UNDEFINED );
    }

    public String getException()
    {
        return m_exception;
    }

    public void setException ( String exception )
    {
        this.m_exception = exception;
    }

    public String getMessage()
    {
        return m_message;
    }

    public void setMessage ( String message )
    {
        this.m_message = message;
    }

    public int getCode()
    {
        return m_code;
    }

    public void setCode ( int code )
    {
        this.m_code = code;
    }

    public int getType()
    {
        return m_type;
    }

    public void setType ( int type )
    {
        this.m_type = type;
    }

    public int getSeverity()
    {
        return m_severity;
    }

    public void setSeverity ( int severity )
    {
        this.m_severity = severity;
    }

    public int getClassification()
    {
        return m_classification;
    }

    public void setClassification( int classification )
    {
        this.m_classification = classification;
    }

    /**
     * Returns the live nested record, not a copy.
     */
    public ErrorCode getNestedErrorCode()
    {
        return m_nested_error_code;
    }

    /**
     * Accepts null, which clears the chain. No copy is taken, so later changes to the passed
     * record show through.
     */
    public void setNestedErrorCode( ErrorCode nested_error_code )
    {
        this.m_nested_error_code = nested_error_code;
    }

    /**
     * Appends every field, with the message and nested entries carrying an extra true flag, then
     * lets toStringFilterZeroValues produce the final text.
     */
    @Override
    public String toString()
    {
        KeyValueString s = new KeyValueString();
        s.append ( "exception", getException() );
        s.append ( "message", getMessage(), true );
        s.append ( "code", getCode() );
        s.append ( "type", getType() );
        s.append ( "severity", getSeverity() );
        s.append ( "classification", getClassification());
        s.append ( "nested", getNestedErrorCode(), true );
        return s.toStringFilterZeroValues();
    }
}
