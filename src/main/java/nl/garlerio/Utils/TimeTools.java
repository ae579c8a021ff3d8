package nl.garlerio.Utils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * <h1>TimeTools</h1>
 * 
 * <p>Provide tools for time manipulation.</p> 
 *
 ********************************************************************************/
public class TimeTools
{

	/**
	 * SimpleDateFormat instances are not thread-safe. Every method using df or tf is synchronized
	 * on TimeTools.class. Both format in the default time zone.
	 */
	private static  DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	private static  DateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS");

	// ------------------------------------------------------------------------
	
   /**
    * @return The unix timestamp of the current time in milliseconds. 
    */
	public static long getTimestampNow()
	{
		// Milliseconds since the epoch, UTC.
		return System.currentTimeMillis();
	}
	
	// ------------------------------------------------------------------------
	
	public static synchronized String getDateTimeNow()
	{
	     Date now = new Date();
	     
	     return df.format(now);
	}
	
	// ------------------------------------------------------------------------
	
	public static synchronized String getTimeNow()
	{
	     Date now = new Date();
	     
	     return tf.format(now);
	}
	
	// ------------------------------------------------------------------------
	
	public static synchronized String getDateTimeFromTimeStamp(long timestamp_in)
	{
		// The Timestamp round trip gives the same millisecond value as new Date(timestamp_in).
		Timestamp ts = new Timestamp(timestamp_in); 
		Date dt = new Date(ts.getTime());
		
        return df.format(dt);
	}

	// ------------------------------------------------------------------------
	
	public static synchronized String getTimeFromTimeStamp(long timestamp_in)
	{
		Timestamp ts = new Timestamp(timestamp_in); 
		Date dt = new Date(ts.getTime());
		
        return tf.format(dt);
	}

	// ------------------------------------------------------------------------
	
	/*
	 * Parse a date in the format 'yyyy-MM-dd HH:mm:ss.SSS'
	*/
	public static synchronized long getTimeStampFromDateTime(String timestamp_in)
			            throws ParseException
	{
		// Parses in the default time zone and is lenient, so an out-of-range field rolls over
		// instead of failing. Text after a valid match is ignored.
		Date ts = df.parse(timestamp_in);
		
        return ts.getTime();
	}
	
	// ------------------------------------------------------------------------
	
	public static String getTimeStampWithDateTime(long timestamp_in)
	{
		// Result reads "<millis> (yyyy-MM-dd HH:mm:ss.SSS)".
		return String.valueOf(timestamp_in) + " (" + 
			                  getDateTimeFromTimeStamp(timestamp_in) + ")";
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * @param timestamp_in The unix timestamp (a timestamp value, as found using getTimestampNow())
	 * @param milliseconds_in The number of milliseconds to add to the timestamp.
	 * @return true is the resulting milliseconds after starting timestamp has passed, 
	 *         false if it has not. 
	 */
	public static boolean reachedMilisecondsAfterTimestamp(long timestamp_in, 
			                                               int milliseconds_in)
	{
	      // Strictly greater: with timestamp 1000 and 500 ms, true only once now is at least 1501.
	      return timestamp_in + milliseconds_in < getTimestampNow() ? true : false;
	}
	
	// ------------------------------------------------------------------------

	/**
	 * @param timestamp_in The unix timestamp (a timestamp value, as found using getTimestampNow())
	 * @param seconds_in The number of seconds to add to the timestamp.
	 * @return true is the resulting seconds after starting timestamp has passed, 
	 *         false if it has not. 
	 */
	public static boolean reachedSecondsAfterTimestamp(long timestamp_in, int seconds_in)
	{
		// seconds_in*1000 is int arithmetic and overflows above 2147483 seconds.
		return reachedMilisecondsAfterTimestamp(timestamp_in, seconds_in*1000);
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * @param timestamp_in The unix timestamp (a timestamp value, as found using getTimestampNow())
	 * @param minutes_in The number of minutes to add to the timestamp.
	 * @return true is the resulting minutes after starting timestamp has passed, 
	 *         false if it has not. 
	 */
	public static boolean reachedMinutesAfterTimestamp(long timestamp_in, int minutes_in)
	{
		// The int product minutes_in*60*1000 overflows above 35791 minutes.
		return reachedSecondsAfterTimestamp(timestamp_in, minutes_in*60);
	}
	
	// ------------------------------------------------------------------------
	
}
