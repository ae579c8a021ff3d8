package nl.garlerio.Utils;

import java.io.File;
import java.time.Instant;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class can be used to monitor an AWS S3 object.
 * It will check for changes of an object and download/store the object at regular
 * times notifying the caller in case of updates.
 *  
 */
public 
class AwsS3Monitor 
{
	private File m_destination_file;
	private String m_bucket;
	private String m_object;
	private AwsS3MonitorCallback m_callback;
	private AwsS3Storage m_s3_storage;
	private ScheduledExecutorService m_executor_service;
	private Instant m_last_check;

	

	/**
	 * Will monitor an AWS S3 object at given bucket and object path.
	 * 
	 * @param destination_file Location to store the downloaded file
	 * @param bucket The S3 bucket holding the object
	 * @param object Key of the object
	 * @param callback Object for callbacks 
	 * @param initial_delay_in_seconds First check delay in seconds
	 * @param period_in_seconds Time between the checks in seconds
	 * @param last_check Time of last check, earlier changes should not cause a trigger
	 */
	public
	AwsS3Monitor(File destination_file, 
			String bucket,
			String object,
			AwsS3MonitorCallback callback,
			int initial_delay_in_seconds,
			int period_in_seconds,
			Instant last_check)
	{
		m_destination_file = destination_file;
		m_bucket = bucket;
		m_object = object;
		m_callback = callback;
		
		m_s3_storage = null;
		m_executor_service = null; 

		// Changes at or before last_check should not trigger. The shorter constructors pass
		// Instant.now(), so only changes after construction count.
		m_last_check = last_check;
		
		try
		{
			m_s3_storage = new AwsS3Storage(
				m_bucket,
				period_in_seconds*5,
				3);
		
			m_executor_service = new ScheduledThreadPoolExecutor(1); 
			m_executor_service.scheduleWithFixedDelay(
				this::monitorS3Object, 
				initial_delay_in_seconds, 
				period_in_seconds, 
				TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			// On failure no checks are scheduled unless the executor was already created. The
			// storage is shut down here, and a null m_s3_storage makes close() skip it.
			if (m_s3_storage != null) m_s3_storage.shutdown();
			m_s3_storage = null;
			e.printStackTrace();
			LogOutput.errorln(e.toString(),e);
		}

	}

	/**
	 * Will monitor an AWS S3 object at given bucket and object path.
	 * 
	 * @param destination_file Location to store the downloaded file
	 * @param bucket The S3 bucket holding the object
	 * @param object Key of the object
	 * @param callback Object for callbacks 
	 * @param initial_delay_in_seconds First check delay in seconds
	 * @param period_in_seconds Time between the checks in seconds
	 */
	public
	AwsS3Monitor(File destination_file, 
			String bucket,
			String object,
			AwsS3MonitorCallback callback,
			int initial_delay_in_seconds,
			int period_in_seconds)
	{
		this(
				destination_file,
				bucket,
				object,
				callback,
				initial_delay_in_seconds,
				period_in_seconds,
				Instant.now());
	}

	/**
	 * Will monitor an AWS S3 object at given bucket and object path.
	 * 
	 * @param destination_file Location to store the downloaded file
	 * @param bucket The S3 bucket holding the object
	 * @param object Key of the object
	 * @param callback Object for callbacks 
	 */
	public
	AwsS3Monitor(File destination_file, String bucket, String object, AwsS3MonitorCallback callback)
	{
		// Defaults: first check after 60 s, then 60 s after each previous check ends.
		this(
				destination_file,
				bucket,
				object,
				callback,
				60,
				60);
	}

	private
	void monitorS3Object()
	{
		File f = new File(m_destination_file.getAbsolutePath());
		// Taken before the download, so a change made while it runs is found next time.
		Instant check_time = Instant.now();
		// m_last_check only advances after a successful download, so a failed or unchanged check
		// is compared against the same point next time.
		Future<Boolean> new_file_downloaded = m_s3_storage.downloadFile(f, m_bucket, m_object, m_last_check); 
		
		// Exceptions here, including those from the callbacks, are logged rather than thrown. A
		// scheduled task that throws gets no further runs.
		try
		{
			// get() blocks this thread until the download ends. With a fixed delay, the next check
			// waits for it.
			if (new_file_downloaded.get().booleanValue())
			{
				m_last_check = check_time;
				m_callback.downloadedFile(f);
			}
			else
			{
				m_callback.noChanges();
			}
		}
		catch (Exception e)
		{
			LogOutput.errorln("[AwsS3Monitor] Monitoring S3 object failed. "+e.getMessage());
		}
	}
	
	/**
	 * Stops scheduling new checks; a check already running is allowed to finish.
	 */
	public void close()
	{
		if (m_executor_service != null)
		{
			m_executor_service.shutdown();
		}
		if (m_s3_storage != null)
		{
			m_s3_storage.shutdown();
		}
		
	}
	
}
