/*
 * Static logger that filters messages against a numeric output level, builds each line from an
 * optional datetime, a level tag, a thread prefix and the text, and prints it to standard output.
 * When file logging is on, it mirrors each line into a size-capped log file. Settings come from
 * environment variables read by the static field initializers in declaration order, so the file is
 * opened before the S3 storage is created and before the datetime suppression setting is read.
 * Once the counted size reaches its limit, logToFile archives the file under a timestamped name,
 * reopens the original path and uploads the archive when an S3 bucket is set. File writes and
 * archiving synchronize on the class.
 */
package nl.garlerio.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogOutput {

  /**
   * Returned by the string parsers for unknown text; output() tags a message at this level as
   * [UNKNOWN], and because output_level always stays between 0 and 9, such a message always passes
   * the level filter.
   */
  public static final int LOG_OUTPUT_LEVEL_UNDEFINED        = -1;

  /**
   * Levels rise with verbosity: at WARNING (3), FATAL, ERROR and WARNING messages appear, while
   * PRINT (4) and everything above it are dropped.
   */
  public static final int LOG_OUTPUT_LEVEL_NONE             = 0;
  public static final int LOG_OUTPUT_LEVEL_FATAL            = 1;
  public static final int LOG_OUTPUT_LEVEL_ERROR            = 2;
  public static final int LOG_OUTPUT_LEVEL_WARNING          = 3;
  public static final int LOG_OUTPUT_LEVEL_PRINT            = 4;
  public static final int LOG_OUTPUT_LEVEL_INFO             = 5;
  public static final int LOG_OUTPUT_LEVEL_VERBOSE          = 6;
  public static final int LOG_OUTPUT_LEVEL_TRACE            = 7;
  public static final int LOG_OUTPUT_LEVEL_DEBUG            = 8;
  public static final int LOG_OUTPUT_LEVEL_DIARRHEA         = 9;

  /**
   * Size limits count characters in binary megabytes: 1MB is 1048576 and 50MB is 52428800, while
   * 1GB is 1000 such megabytes, 1048576000, which still fits an int.
   */
  public static final int LOG_OUTPUT_SIZE_UNDEFINED         = -1;
  public static final int LOG_OUTPUT_SIZE_1MB               = 1024 * 1024;
  public static final int LOG_OUTPUT_SIZE_10MB              = 10 * LOG_OUTPUT_SIZE_1MB;
  public static final int LOG_OUTPUT_SIZE_20MB              = 20 * LOG_OUTPUT_SIZE_1MB;
  public static final int LOG_OUTPUT_SIZE_50MB              = 50 * LOG_OUTPUT_SIZE_1MB;
  public static final int LOG_OUTPUT_SIZE_100MB             = 100 * LOG_OUTPUT_SIZE_1MB;
  public static final int LOG_OUTPUT_SIZE_250MB             = 250 * LOG_OUTPUT_SIZE_1MB;
  public static final int LOG_OUTPUT_SIZE_500MB             = 500 * LOG_OUTPUT_SIZE_1MB;
  public static final int LOG_OUTPUT_SIZE_1GB               = 1000 * LOG_OUTPUT_SIZE_1MB;



  // Initial log level; can be overridden with the environment variable LOG_OUTPUT_LEVEL
  private static int output_level = getInitialLogOutputlevel();

  /**
   * Set by initializeLogToFile during class initialization; it is the path that archiving moves
   * and that reopening writes to.
   */
  private static File log_file = null;
  /**
   * Default path, used when LOG_OUTPUT_FILE_NAME gives nothing else; initializeLogToFile replaces
   * it with the chosen path.
   */
  private static String log_file_name = "/tmp/log_output.log";
  /**
   * Must stay above log_file_initialized: opening the file logs a line through logToFile, and
   * while the limit is still 0 the check log_file_size >= log_file_size_limit would drop that
   * line.
   */
  private static int log_file_size_limit = getInitialLogFileSizeLimit();
  /**
   * Base of archived file names and S3 keys; initializeLogToFile overwrites this default with the
   * log file's own name, e.g. log_output.log for /tmp/log_output.log.
   */
  private static String log_s3_object_name = "log_output";

  private static FileOutputStream log_file_stream = null;
  private static PrintStream log_file_printer = null;
  /**
   * Characters written since the last open, counting one per newline; openFileStreams resets it to
   * 0.
   */
  private static int log_file_size = 0;
  /**
   * Can already open the file and set log_to_file; suppress_datetime_prefix is still false at this
   * point, so the open notice written to the file always carries a datetime.
   */
  private static boolean log_file_initialized = LogOutput.initializeLogToFile();
  /**
   * No initializer: openFileStreams() above may already have set it, and an initializer here would
   * run after that and switch file logging off again.
   */
  private static boolean log_to_file;

  /**
   * Initialized after the file setup so it can read log_file_initialized and log_to_file; it is
   * null when no bucket is set or the file could not be set up, and archiveLog and shutdown check
   * for that.
   */
  final private static AwsS3Storage aws_s3_logging = initializeAwsS3Storage();
  /**
   * When true, console lines omit the datetime, but logToFile still adds it to newline-terminated
   * file lines.
   */
  private static boolean suppress_datetime_prefix = LogOutput.getSuppressDateTimePrefixSetting();

  public static String getDateTime() {
    return TimeTools.getDateTimeNow();
  }

  public static String getTime() {
    return TimeTools.getTimeNow();
  }

  /**
   * With the usual stack layout, index 0 is Thread.getStackTrace, 1 is this method and 2 its
   * caller, so index 3 names the caller's caller, e.g. "Foo.bar()".
   */
  public static String getParentClassMethod() {
    StackTraceElement[] st = Thread.currentThread().getStackTrace();
    return st[3].getClassName() + "." + st[3].getMethodName() + "()";
  }

  /**
   * Stored under the key log_thread_prefix in ThreadAttributes; output() reads it on each call and
   * adds it after the level tag, e.g. "[INFO]: [worker-1] text".
   */
  public static void setThreadPrefix(String thread_prefix) {
    ThreadAttributes.set("log_thread_prefix", thread_prefix);
  }

  public static String getThreadPrefix() {
    return ThreadAttributes.get("log_thread_prefix");
  }

  public static void clearThreadPrefix() {
    ThreadAttributes.remove("log_thread_prefix");
  }

  /**
   * The show and showln variants skip the level filter and every prefix; show writes to the file
   * without a newline, so no datetime is added there either.
   */
  public static void show(int integer) {
    System.out.print(integer);
    logToFile(String.valueOf(integer), false);
  }

  public static void show(String string) {
    System.out.print(string);
    logToFile(string, false);
  }

  public static void showln() {
    System.out.println();
    logToFile("");
  }

  public static void showln(int integer) {
    System.out.println(integer);
    logToFile(String.valueOf(integer));
  }

  /**
   * Goes to logToFile with a newline, so when the datetime is suppressed the file line gets
   * "<datetime> | " in front while the console line stays bare.
   */
  public static void showln(String string) {
    System.out.println(string);
    logToFile(string);
  }

  /**
   * Builds the line as datetime, tag, thread prefix, text and exception, e.g. "<datetime> |
   * [ERROR]: disk full | [EXCEPTION]: java.io.IOException: ...", prints it and passes the same
   * text to logToFile.
   */
  public static void output(int log_output_level, String contents, Throwable throwable, boolean terminate_with_newline) {

    // A message passes only when its level is at most output_level: at PRINT (4), a DEBUG (8) call
    // returns here with nothing written.
    if (output_level < log_output_level) {
      return;
    }

    StringBuilder sb = new StringBuilder();

    // Preparation
    if (suppress_datetime_prefix == false) {
      sb.append(getDateTime());
      sb.append(" | ");
    }

    // PRINT gets no tag, so println lines show only the datetime and the text.
    switch (log_output_level) {
      case LOG_OUTPUT_LEVEL_NONE:
        sb.append("[NONE]: ");
        break;
      case LOG_OUTPUT_LEVEL_FATAL:
        sb.append("[FATAL]: ");
        break;
      case LOG_OUTPUT_LEVEL_ERROR:
        sb.append("[ERROR]: ");
        break;
      case LOG_OUTPUT_LEVEL_WARNING:
        sb.append("[WARNING]: ");
        break;
      case LOG_OUTPUT_LEVEL_PRINT:
        sb.append("");
        break;
      case LOG_OUTPUT_LEVEL_INFO:
        sb.append("[INFO]: ");
        break;
      case LOG_OUTPUT_LEVEL_VERBOSE:
        sb.append("[VERBOSE]: ");
        break;
      case LOG_OUTPUT_LEVEL_TRACE:
        sb.append("[TRACE]: ");
        break;
      case LOG_OUTPUT_LEVEL_DEBUG:
        sb.append("[DEBUG]: ");
        break;
      case LOG_OUTPUT_LEVEL_DIARRHEA:
        sb.append("[DIARRHEA]: ");
        break;
      case LOG_OUTPUT_LEVEL_UNDEFINED:
      default:
        sb.append("[UNKNOWN]: ");
        break;
    }
    if (getThreadPrefix() != null && getThreadPrefix().isEmpty() == false) {
      sb.append("[" + getThreadPrefix() + "] ");
    }

    // Contents
    sb.append(contents);

    // Throwable
    if (throwable != null) {
      // Only the throwable's toString goes on the line; stack traces come from the *ln(message,
      // throwable) wrappers.
      sb.append(" | [EXCEPTION]: ");
      sb.append(throwable.toString());
    }

    final String output_text = sb.toString();

    if (terminate_with_newline) {
      System.out.println(output_text);
    } else {
      System.out.print(output_text);
    }

    logToFile(output_text, terminate_with_newline);

  }

  /**
   * These overloads only fix the throwable and the newline flag; the forms without ln leave the
   * line open for a following call.
   */
  public static void output(int log_output_level, String contents, Throwable throwable) {
    output(log_output_level, contents, throwable, false);
  }

  public static void output(int log_output_level, String contents) {
    output(log_output_level, contents, null, false);
  }

  public static void outputln(int log_output_level, String contents, Throwable throwable) {
    output(log_output_level, contents, throwable, true);
  }

  public static void outputln(int log_output_level, String contents) {
    outputln(log_output_level, contents, null);
  }

  /**
   * Each is* check is true when output() would let a message of that level through; isNone is true
   * at every level setOutputLevel can store.
   */
  public static boolean isNone() {
    return output_level >= LOG_OUTPUT_LEVEL_NONE;
  }

  public static boolean isFatal() {
    return output_level >= LOG_OUTPUT_LEVEL_FATAL;
  }

  public static void fatalln(String message) {

    outputln(LOG_OUTPUT_LEVEL_FATAL, message);

  }

  /**
   * The stack trace goes to standard error on every call, even when the FATAL line was filtered
   * out, and it is never written to the log file.
   */
  public static void fatalln(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_FATAL, message, throwable);
    throwable.printStackTrace();

  }

  public static boolean isError() {
    return output_level >= LOG_OUTPUT_LEVEL_ERROR;
  }

  public static void errorln(String message) {

    outputln(LOG_OUTPUT_LEVEL_ERROR, message);

  }

  /**
   * The stack trace goes to standard error and the log file only at DEBUG or above, whatever the
   * message's own level; below DEBUG only throwable.toString() appears on the line.
   */
  public static void errorln(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_ERROR, message, throwable);
    if(getOutputLevel() >= LOG_OUTPUT_LEVEL_DEBUG) {
  		throwable.printStackTrace();
      logStackTraceToFile(throwable);
    }

  }

  public static boolean isWarning() {
    return output_level >= LOG_OUTPUT_LEVEL_WARNING;
  }

  public static void warningln(String message) {

    outputln(LOG_OUTPUT_LEVEL_WARNING, message);

  }

  public static void warningln(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_WARNING, message, throwable);
    if(getOutputLevel() >= LOG_OUTPUT_LEVEL_DEBUG) {
  		throwable.printStackTrace();
      logStackTraceToFile(throwable);
    }

  }

  public static boolean isPrint() {
    return output_level >= LOG_OUTPUT_LEVEL_PRINT;
  }


  public static void print(String message) {

    output(LOG_OUTPUT_LEVEL_PRINT, message);

  }

  public static void println(String message) {

    outputln(LOG_OUTPUT_LEVEL_PRINT, message);

  }

  public static void println(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_PRINT, message, throwable);
    if(getOutputLevel() >= LOG_OUTPUT_LEVEL_DEBUG) {
  		throwable.printStackTrace();
      logStackTraceToFile(throwable);
    }

  }

  public static boolean isInfo() {
    return output_level >= LOG_OUTPUT_LEVEL_INFO;
  }

  public static void infoln(String message ) {
    outputln(LOG_OUTPUT_LEVEL_INFO, message);
  }

  public static void infoln(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_INFO, message, throwable);
    if(getOutputLevel() >= LOG_OUTPUT_LEVEL_DEBUG) {
  		throwable.printStackTrace();
      logStackTraceToFile(throwable);
    }

  }

  public static boolean isVerbose() {
    return output_level >= LOG_OUTPUT_LEVEL_VERBOSE;
  }

  public static void verboseln(String message) {
    outputln(LOG_OUTPUT_LEVEL_VERBOSE, message);
  }

  public static void verboseln(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_VERBOSE, message, throwable);
    if(getOutputLevel() >= LOG_OUTPUT_LEVEL_DEBUG) {
  		throwable.printStackTrace();
      logStackTraceToFile(throwable);
    }

  }

  public static boolean isTrace() {
    return output_level >= LOG_OUTPUT_LEVEL_TRACE;
  }

  public static void traceln(String message) {
    outputln(LOG_OUTPUT_LEVEL_TRACE, message);
  }

  public static void traceln(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_TRACE, message, throwable);
    if(getOutputLevel() >= LOG_OUTPUT_LEVEL_DEBUG) {
  		throwable.printStackTrace();
      logStackTraceToFile(throwable);
    }

  }

  public static boolean isDebug() {
    return output_level >= LOG_OUTPUT_LEVEL_DEBUG;
  }

  public static void debugln(String message) {
    outputln(LOG_OUTPUT_LEVEL_DEBUG, message);
  }

  /**
   * Here the message and the stack trace share one condition, so both appear or neither does.
   */
  public static void debugln(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_DEBUG, message, throwable);
    if(getOutputLevel() >= LOG_OUTPUT_LEVEL_DEBUG) {
  		throwable.printStackTrace();
      logStackTraceToFile(throwable);
    }

  }

  public static boolean isDiarrhea() {
    return output_level >= LOG_OUTPUT_LEVEL_DIARRHEA;
  }

  public static void diarrhealn(String message) {
    outputln(LOG_OUTPUT_LEVEL_DIARRHEA, message);
  }

  /**
   * The stack trace needs DIARRHEA rather than DEBUG, matching this message's own filter.
   */
  public static void diarrhealn(String message, Throwable throwable) {

    outputln(LOG_OUTPUT_LEVEL_DIARRHEA, message, throwable);
    if(getOutputLevel() >= LOG_OUTPUT_LEVEL_DIARRHEA) {
  		throwable.printStackTrace();
      logStackTraceToFile(throwable);
    }

  }

  public static int getOutputLevel() {
    return output_level;
  }

  public static String getOutputLevelDescription() {
    return getOutputLevelDescription(output_level);
  }

  /**
   * Names match what getOutputLevel(String) parses, so a description maps back to the same level;
   * values outside 0 to 9 give "unknown".
   */
  public static String getOutputLevelDescription(int output_level) {
    switch (output_level) {
      case LOG_OUTPUT_LEVEL_NONE:
        return "none";
      case LOG_OUTPUT_LEVEL_FATAL:
        return "fatal";
      case LOG_OUTPUT_LEVEL_ERROR:
        return "error";
      case LOG_OUTPUT_LEVEL_WARNING:
        return "warning";
      case LOG_OUTPUT_LEVEL_PRINT:
        return "print";
      case LOG_OUTPUT_LEVEL_INFO:
        return "info";
      case LOG_OUTPUT_LEVEL_VERBOSE:
        return "verbose";
      case LOG_OUTPUT_LEVEL_TRACE:
        return "trace";
      case LOG_OUTPUT_LEVEL_DEBUG:
        return "debug";
      case LOG_OUTPUT_LEVEL_DIARRHEA:
        return "diarrhea";
      case LOG_OUTPUT_LEVEL_UNDEFINED:
      default:
        return "unknown";
    }
  }

  /**
   * Same names that getOutputLevel(String) accepts, in rising order of verbosity.
   */
  public static String getOutputLevelOptions() {

    return ("none|fatal|error|warning|print|info|verbose|trace|debug|diarrhea");

  }

  /**
   * Shares the class lock with archiveLog, so counting, writing and archiving don't interleave
   * across threads. The early return also keeps lines logged during a size-triggered archive off
   * the file until openFileStreams resets the count.
   */
  private static synchronized void logToFile(String contents, boolean terminate_with_newline) {

    if (log_file_size >= log_file_size_limit) {
      return;
    }

    if (log_to_file) {
      int contents_length = 0;

      if(terminate_with_newline) {
        if(suppress_datetime_prefix) {
          // The datetime prefix was left out of the console output, add it for the log file
          contents = getDateTime()+" | "+contents;
        }
        log_file_printer.println(contents);
        log_file_printer.flush();
        // Counts characters plus one for the newline that println adds: "abc" adds 4.
        contents_length = contents.length() + 1;
      } else {
        log_file_printer.print(contents);
        log_file_printer.flush();
        contents_length = contents.length();
      }

      log_file_size += contents_length;

      // With the 1MB limit, a count of 1048570 plus an 11-character line gives 1048581, so the
      // notice is appended past the limit and the file is archived.
      if (log_file_size >= log_file_size_limit) {
        String message = "[LogOutput] Maximal log file size "+log_file_size_limit+" has been reached (log is "+log_file_size+" bytes).";
        log_file_printer.println(message);
        log_file_printer.flush();
        log_file_size += message.length() + 1;
        // archiveLog locks the same class monitor, which this thread already holds; Java monitors
        // are reentrant, so the call does not block.
        archiveLog();
      }
    }

  }

  /**
   * Turns log_to_file off first, so the verboseln reports below reach only the console and never
   * the stream being closed; log_file is kept for a later reopen.
   */
  private static void closeFileStreams() {
    log_to_file = false;
    if(log_file_printer!=null) {
      try {
        log_file_printer.flush();
      } catch(Exception ex) {
        LogOutput.verboseln("[LogOutput] Error flushing logfile printer ["+log_file.getAbsolutePath()+"]", ex);
      }
      try {
        log_file_printer.close();
      } catch(Exception ex) {
        LogOutput.verboseln("[LogOutput] Error closing logfile printer ["+log_file.getAbsolutePath()+"]", ex);
      }
      log_file_printer = null;
    }
    if(log_file_stream!=null) {
      try {
        log_file_stream.flush();
      } catch(IOException ex) {
        LogOutput.verboseln("[LogOutput] Error flushing logfile output stream ["+log_file.getAbsolutePath()+"]", ex);
      }
      try {
        log_file_stream.close();
      } catch(IOException ex) {
        LogOutput.verboseln("[LogOutput] Error closing logfile output stream ["+log_file.getAbsolutePath()+"]", ex);
      }
      log_file_stream = null;
    }
  }

  /**
   * Closes any current streams first so a reopen never leaves the old ones open. On success it
   * turns file logging on with the count at 0 and returns true; otherwise file logging stays off
   * and it returns false.
   */
  private static boolean openFileStreams() {

    closeFileStreams();
    boolean result = false;

    try {
      // Appends to a file still at this path, such as a log that failed to archive; after
      // archiving this starts an empty log.
      log_file_stream = new FileOutputStream(log_file.getAbsolutePath(), true);
      log_file_printer = new PrintStream(log_file_stream);
      log_file_size = 0;
      log_to_file = true;
      // Sent at PRINT level, so when output_level is below PRINT this notice is neither shown nor
      // written.
      LogOutput.println("[LogOutput] Successfully opened file ["+log_file.getAbsolutePath()+"]");
      result = true;
    } catch (Exception exception) {
      // Printed directly rather than through output(), so it shows at every level.
      System.out.println("[LogOutput] Failed to log the file ["+log_file.getAbsolutePath()+"], reason ["+exception.getMessage()+"]");
      log_to_file = false;
      closeFileStreams();
    }
    return result;

  }

  /**
   * Takes effect at the next archive, naming both the archived file and its S3 key.
   */
  public static void setLogS3ObjectName(String log_s3_object_name) {
    LogOutput.log_s3_object_name = log_s3_object_name;
  }

  public static void archiveLog() {
    archiveLog(null);
  }

  /**
   * Does nothing while file logging is off. Otherwise it renames the file to
   * "<yyyyMMddHHmmssSSS>_<object name>" in the same directory, reopens the original path and
   * uploads the renamed file; for example, /tmp/log_output.log becomes /tmp/<17
   * digits>_log_output.log.
   */
  public static synchronized void archiveLog(String log_s3_object_name) {
    if (log_to_file) {
      if(log_s3_object_name != null) {
        // Optionally change the object name to write to when uploading to S3
        LogOutput.log_s3_object_name = log_s3_object_name;
      }
      File new_log_file = null;
      try {
        // Archive the file
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String date_string = sdf.format(now);
        new_log_file = new File(log_file.getParent(), date_string + "_" + LogOutput.log_s3_object_name);
        // When the size limit triggered the archive, logToFile drops this line because the count
        // is past the limit; when called from shutdown, the line ends up in the archived file.
        LogOutput.println("[LogOutput] Archiving log ["+log_file.getName() + "] as ["+new_log_file.getName()+"]");
        // Closing before the move also keeps log_to_file off until the reopen below.
        closeFileStreams();
        // With no replace option, this throws an IOException if the target name already exists,
        // e.g. two archives in the same millisecond, which the catch below handles.
        Files.move(log_file.toPath(), new_log_file.toPath());
      } catch (IOException exception) {
        // These reports reach only the console, because closeFileStreams already turned file
        // logging off.
        LogOutput.errorln("[LogOutput] "+exception.toString());
        LogOutput.errorln("[LogOutput] Failed to archive the log output file!");
        // The log stays in place: nothing to upload, and the reopen below appends to it.
        new_log_file = null;
      }
      // Reopen the log file, empty once it has been moved
      openFileStreams();

      // Optionally save the log to AWS S3
      if(new_log_file == null) {
        // null when the log was not archived.
        return;
      }

      if(aws_s3_logging != null) {
        final String object_name = aws_s3_logging.getObjectName(LogOutput.log_s3_object_name, true, true);
        aws_s3_logging.uploadFile(new_log_file, object_name);
      }
    }
  }

  /**
   * Archiving reopens the log at its original path, so file logging is still on after this
   * returns; the S3 storage is shut down last, after any upload from archiveLog.
   */
  public static void shutdown(boolean archive_output) {
    if(archive_output) {
      LogOutput.archiveLog();
    }
    if(aws_s3_logging != null) {
      aws_s3_logging.shutdown();
    }
  }

  public static void shutdown() {
    shutdown(true);
  }

  private static void logToFile(String contents) {
    logToFile(contents, true);
  }

  /**
   * Writes the whole trace as one newline-terminated entry, so it counts toward the size limit and
   * gets the datetime when console datetimes are suppressed.
   */
  private static void logStackTraceToFile(Throwable throwable) {
    if (log_to_file) {
      StringWriter writer = new StringWriter();
      PrintWriter print_writer = new PrintWriter(writer);
      throwable.printStackTrace(print_writer);
      logToFile(writer.toString());
    }
  }

  /**
   * Skips the level filter: the trace always goes to standard error, and to the file when file
   * logging is on.
   */
  public static void logStackTrace(Throwable throwable) {
		throwable.printStackTrace();
    logStackTraceToFile(throwable);
  }

  /**
   * Accepts only 0 to 9; anything else falls back to PRINT and returns false. The level is stored
   * before the PRINT-level notice, so setOutputLevel(LOG_OUTPUT_LEVEL_ERROR) prints nothing, since
   * 4 > 2.
   */
  public static boolean setOutputLevel(int log_output_level) {

    switch (log_output_level) {
      case LOG_OUTPUT_LEVEL_NONE:
      case LOG_OUTPUT_LEVEL_FATAL:
      case LOG_OUTPUT_LEVEL_ERROR:
      case LOG_OUTPUT_LEVEL_WARNING:
      case LOG_OUTPUT_LEVEL_PRINT:
      case LOG_OUTPUT_LEVEL_INFO:
      case LOG_OUTPUT_LEVEL_VERBOSE:
      case LOG_OUTPUT_LEVEL_TRACE:
      case LOG_OUTPUT_LEVEL_DEBUG:
      case LOG_OUTPUT_LEVEL_DIARRHEA:

        output_level = log_output_level;
        println("[LogOutput] Updated output level to [" + getOutputLevelDescription() + "]");
        return true;

    }

    output_level = LOG_OUTPUT_LEVEL_PRINT;
    println("[LogOutput] Unknown output level [" + log_output_level + "], falling back to output level [" + getOutputLevelDescription(LOG_OUTPUT_LEVEL_PRINT) + "]");

    return false;

  }

  /**
   * Case-insensitive: "Debug" gives 8, while "dbg" gives LOG_OUTPUT_LEVEL_UNDEFINED.
   */
  private static int getOutputLevel(String log_output_level_description) {

    String description = log_output_level_description.toLowerCase();

    if (description.equals("diarrhea")) { return LOG_OUTPUT_LEVEL_DIARRHEA; }
    if (description.equals("debug")) { return LOG_OUTPUT_LEVEL_DEBUG; }
    if (description.equals("trace")) { return LOG_OUTPUT_LEVEL_TRACE; }
    if (description.equals("verbose")) { return LOG_OUTPUT_LEVEL_VERBOSE; }
    if (description.equals("info")) { return LOG_OUTPUT_LEVEL_INFO; }
    if (description.equals("print")) { return LOG_OUTPUT_LEVEL_PRINT; }
    if (description.equals("warning")) { return LOG_OUTPUT_LEVEL_WARNING; }
    if (description.equals("error")) { return LOG_OUTPUT_LEVEL_ERROR; }
    if (description.equals("fatal")) { return LOG_OUTPUT_LEVEL_FATAL; }
    if (description.equals("none")) { return LOG_OUTPUT_LEVEL_NONE; }

    return LOG_OUTPUT_LEVEL_UNDEFINED;

  }

  /**
   * Case-insensitive and exact: "50MB" gives 52428800, while "50 mb" or "64mb" give
   * LOG_OUTPUT_SIZE_UNDEFINED.
   */
  private static int getFileSizeLimit(String log_file_size_limit_description) {

    String file_size_limit = log_file_size_limit_description.toLowerCase();

    if (file_size_limit.equals("1mb")) { return LOG_OUTPUT_SIZE_1MB; }
    if (file_size_limit.equals("10mb")) { return LOG_OUTPUT_SIZE_10MB; }
    if (file_size_limit.equals("20mb")) { return LOG_OUTPUT_SIZE_20MB; }
    if (file_size_limit.equals("50mb")) { return LOG_OUTPUT_SIZE_50MB; }
    if (file_size_limit.equals("100mb")) { return LOG_OUTPUT_SIZE_100MB; }
    if (file_size_limit.equals("250mb")) { return LOG_OUTPUT_SIZE_250MB; }
    if (file_size_limit.equals("500mb")) { return LOG_OUTPUT_SIZE_500MB; }
    if (file_size_limit.equals("1gb")) { return LOG_OUTPUT_SIZE_1GB; }

    return LOG_OUTPUT_SIZE_UNDEFINED;

  }

  /**
   * Same fallback to PRINT as the int overload; the unknown text is echoed in lower case.
   */
  public static boolean setOutputLevel(String log_output_level_description) {

    final int log_output_level = getOutputLevel(log_output_level_description);

    if (log_output_level == LOG_OUTPUT_LEVEL_UNDEFINED) {
      output_level = LOG_OUTPUT_LEVEL_PRINT;
      println("[LogOutput] Unknown output level [" + log_output_level_description.toLowerCase() + "], falling back to output level [" + getOutputLevelDescription(LOG_OUTPUT_LEVEL_PRINT) + "]");

      return false;
    }
    output_level = log_output_level;
    println("[LogOutput] Updated output level to [" + getOutputLevelDescription() + "]");

    return true;

  }

  /**
   * Stored inverted in suppress_datetime_prefix: false drops the datetime from console lines,
   * while newline-terminated file lines keep it.
   */
  public static void setOutputTimestamp(boolean output_date_timestamp) {
    suppress_datetime_prefix = !output_date_timestamp;
  }

  /**
   * Runs in the first static initializer and reports with System.out directly. An empty value
   * keeps PRINT silently; an unknown value keeps PRINT with a notice.
   */
  private static int getInitialLogOutputlevel() {

    final String log_output_level = EnvironmentVariables.getStringVariable("LOG_OUTPUT_LEVEL", "");
    if(log_output_level.isEmpty()) {
      // Keep the default output level LOG_OUTPUT_LEVEL_PRINT
      return LOG_OUTPUT_LEVEL_PRINT;
    }

    int output_level = getOutputLevel(log_output_level);
    if (output_level == LOG_OUTPUT_LEVEL_UNDEFINED) {
      System.out.println("[LogOutput] The environment variable LOG_OUTPUT_LEVEL with value [" + log_output_level + "] is invalid, using default log output level [" + getOutputLevelDescription(LOG_OUTPUT_LEVEL_PRINT) + "]");
      output_level = LOG_OUTPUT_LEVEL_PRINT;
    } else {
      System.out.println("[LogOutput] Log level changed to [" + log_output_level + "], as specified in the environment variable LOG_OUTPUT_LEVEL");
    }

    return output_level;

  }

  /**
   * An empty value means the 50MB default of 52428800 counted characters; an unknown value also
   * falls back to 50MB, with a notice.
   */
  private static int getInitialLogFileSizeLimit() {

    final String log_file_size_limit = EnvironmentVariables.getStringVariable("LOG_OUTPUT_FILE_SIZE_LIMIT", "");
    if(log_file_size_limit.isEmpty()) {
      return LOG_OUTPUT_SIZE_50MB;
    }

    int file_size_limit = 0;

    file_size_limit = getFileSizeLimit(log_file_size_limit);
    if (file_size_limit == LOG_OUTPUT_SIZE_UNDEFINED) {
      System.out.println("[LogOutput] The environment variable LOG_OUTPUT_FILE_SIZE_LIMIT with value [" + log_file_size_limit + "] is invalid, using default log file size limit [50MB]");
      file_size_limit = LOG_OUTPUT_SIZE_50MB;
    } else {
      System.out.println("[LogOutput] Log file size limit set to [" + log_file_size_limit + "], as specified in the environment variable LOG_OUTPUT_FILE_SIZE_LIMIT");
    }

    return file_size_limit;
  }

  /**
   * LOG_OUTPUT_TO_FILE decides whether the file is opened now; LOG_OUTPUT_FILE_NAME sets the path
   * even when the file is not opened.
   */
  private static boolean initializeLogToFile() {
    return initializeLogToFile(EnvironmentVariables.getBoolVariable("LOG_OUTPUT_TO_FILE", false));
  }

  private static boolean initializeLogToFile(boolean create_log_file) {
    final String log_file_name = EnvironmentVariables.getStringVariable("LOG_OUTPUT_FILE_NAME", LogOutput.log_file_name);
    return initializeLogToFile(create_log_file, log_file_name);
  }

  /**
   * Always records the path and resets the S3 object name to the file's name. A file already at
   * that path disables file logging and returns false whatever create_log_file says; when
   * create_log_file is false, && skips openFileStreams.
   */
  private static boolean initializeLogToFile(boolean create_log_file, String log_file_name) {
    LogOutput.log_file_name = log_file_name;
    log_file = new File(LogOutput.log_file_name);
    log_s3_object_name = log_file.getName();

    if (log_file.exists()) {
      System.out.println("[LogOutput] The log output file [" + log_file.getAbsolutePath() + "] already exists, disabling logging to file feature");
      return false;
    }
    return (create_log_file && openFileStreams());
  }

  /**
   * Returns null when no bucket is set. Uploads need archived files, so with a bucket it turns
   * file logging on even when LOG_OUTPUT_TO_FILE was false, and returns null if that fails.
   */
  private static AwsS3Storage initializeAwsS3Storage() {
    AwsS3Storage aws_s3_storage = null;
    boolean success = false;
    final String bucket_name = EnvironmentVariables.getStringVariable("LOG_OUTPUT_S3_BUCKET", "");
    if(bucket_name.length() == 0) {
      return aws_s3_storage;
    }

    if(!log_to_file) {
      if(log_file_initialized == false) {
        // S3 object name should be the name / filename of the log output file (without containing the base directory where the logs are located)
        log_file_initialized = initializeLogToFile(true);
        if(!log_file_initialized) {
          System.out.println("[LogOutput] Unable to initialize the log output file ["+log_file.getAbsolutePath()+"], disabling logging to S3 feature");
          return null;
        }
      } else {
        // The file was set up earlier but log_to_file is false here. Reopening appends to the file
        // and resets the size.
        success = openFileStreams();
        if(!success) {
          System.out.println("[LogOutput] Unable to (re)open file streams for the log output file ["+log_file.getAbsolutePath()+"], disabling logging to S3 feature");
          return null;
        }
      }
    }

    aws_s3_storage = new AwsS3Storage(bucket_name);
    System.out.println("[LogOutput] Successfully initialized logging to S3 feature");
    return aws_s3_storage;
  }

  /**
   * Defaults to false; setOutputTimestamp can change it later.
   */
  private static boolean getSuppressDateTimePrefixSetting() {
    boolean suppress_datetime_prefix = EnvironmentVariables.getBoolVariable("LOG_OUTPUT_SUPPRESS_DATETIME_PREFIX", false);
    if(suppress_datetime_prefix == true) {
      System.out.println("[LogOutput] Detected environment variable LOG_OUTPUT_SUPPRESS_DATETIME_PREFIX that specified that the datetime prefix should be suppressed");
    }
    return suppress_datetime_prefix;
  }

}
