/*
 * ClientException adds numeric error codes on top of ErrorCodeException. Every constructor passes
 * its arguments unchanged to the superclass constructor with the same parameter list, so the
 * message, the cause and up to three codes (error, sub and detail) are stored and reported there.
 * The constants group codes by prefix: CEX in the 1000s, CMEX in the 2000s and CCEX in the 3000s,
 * with CEX_ERROR_CODE_CLIENT_LIBRARY_FAILED as the single low value 1.
 */
package com.ixtetra.PassThroughClientLibrary;

import nl.garlerio.Utils.ErrorCodeException;

public class ClientException extends ErrorCodeException
{
  public static final int CEX_ERROR_CODE_CLIENT_LIBRARY_FAILED = 1;

  /**
   * Within each group the codes count up from 1001, 2001 and 3001 without gaps.
   */
  public static final int CEX_ERROR_CODE_CANNOT_CONNECT          = 1001;
  public static final int CEX_ERROR_CODE_IO_EXCEPTION            = 1002;
  public static final int CEX_ERROR_CODE_INTERRUPTED_EXCEPTION   = 1003;
  public static final int CEX_ERROR_CODE_UNKOWN_EXCEPTION        = 1004;
  public static final int CEX_ERROR_CODE_IO_SOCKET_EXCEPTION     = 1005;

  public static final int CMEX_ERROR_CODE_UNKOWN_EXCEPTION              = 2001;
  public static final int CMEX_ERROR_CODE_VERSION_INFO_EXCEPTION        = 2002;
  public static final int CMEX_ERROR_CODE_REDIRECT_STATE_FATAL_EXCEPTION= 2003;

  public static final int CCEX_ERROR_CODE_UNKOWN_EXCEPTION        = 3001;
  public static final int CCEX_ERROR_CODE_MAX_SIZE_EXCEPTION        = 3002;


  public ClientException()
  {
    super();
  }

  /**
   * The overloads differ only in which of message, cause and the three codes they pass. Any code
   * that is omitted is left to whatever ErrorCodeException sets for it.
   */
  public ClientException(final Throwable cause,
      final int errorcode,
      final int subErrorcode,
      final int detailErrorcode)
  {
    super(cause, errorcode, subErrorcode, detailErrorcode);
  }

  public ClientException(final Throwable cause,
      final int errorcode,
      final int subErrorcode)
  {
    super(cause, errorcode, subErrorcode);
  }

  public ClientException(final Throwable cause,
      final int errorcode)
  {
    super(cause, errorcode);
  }

  public ClientException(final Throwable cause)
  {
    super(cause);
  }

  public ClientException(final String message,
      final int errorcode,
      final int subErrorcode,
      final int detailErrorcode)
  {
    super(message, errorcode, subErrorcode, detailErrorcode);
  }

  public ClientException(final String message,
      final int errorcode,
      final int subErrorcode)
  {
    super(message, errorcode, subErrorcode);
  }

  public ClientException(final String message,
      final int errorcode)
  {
    super(message, errorcode);
  }

  public ClientException(final String message)
  {
    super(message);
  }

  public ClientException(final String message,
      final Throwable cause,
      final int errorcode,
      final int subErrorcode,
      final int detailErrorcode)
  {
    super(message, cause, errorcode, subErrorcode, detailErrorcode);
  }

  public ClientException(final String message,
      final Throwable cause,
      final int errorcode,
      final int subErrorcode)
  {
    super(message, cause, errorcode, subErrorcode);
  }

  public ClientException(final String message,
      final Throwable cause,
      final int errorcode)
  {
    super(message, cause, errorcode);
  }

  public ClientException(final String message,
      final Throwable cause)
  {
    super(message, cause);
  }

}
