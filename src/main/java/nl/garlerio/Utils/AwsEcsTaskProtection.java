package nl.garlerio.Utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import software.amazon.awssdk.services.ecs.EcsClient;
import software.amazon.awssdk.services.ecs.model.Failure;
import software.amazon.awssdk.services.ecs.model.ProtectedTask;
import software.amazon.awssdk.services.ecs.model.UpdateTaskProtectionRequest;
import software.amazon.awssdk.services.ecs.model.UpdateTaskProtectionResponse;

/**
 * Callers set a desired state. A single background thread compares it with ECS every 60 seconds
 * and renews protection at half the expiry time.
 */
public 
class AwsEcsTaskProtection
{

	
	/**
	 * Using the AWS ECS API we can protect our task from being un-provisioned. 
	 * Default task protection expiry time in minutes.
	 */
	static final int TASK_DEFAULT_PROTECTION_EXPIRY_TIME_IN_MINUTES = 120;

	/** Number of minutes a requested task protection lasts */
	private int m_task_protection_expires_in_minutes;
	
	/** 
	 * The task protection state updating will renew protection of the task after approximately
	 * this half period time. 
	 */  
	private int m_task_protection_renewal_in_minutes;
	
	/** The AWS ECS client for talking to the server */
	private final EcsClient m_ecs;
	
	/** AWS ECS cluster */
	private final String m_cluster;
	
	/** The internal ECS task ARN reference */
	private final String m_task_arn;
	
	/** The desired state */
	private boolean m_task_protection_desired_state;

	/** Whether the protection state is satisfied */
	private boolean m_task_protection_current_state;
	
	/** When the last protection state was enabled */
	private long m_task_last_protection_state_enabled_time;

	/** Make sure we do not waste our time */
	private boolean m_request_for_protection_allowed;
	
	/** For independently updating the task protection state */
	private final ScheduledExecutorService m_executor_service;

	/**
	 * Creates an AWS ECS task protection object.
	 * 
	 * @param ecs AWS ECS client
	 * @param cluster ECS cluster to connect to
	 * @param task_arn ECS task ARN
	 */
	public
	AwsEcsTaskProtection(EcsClient ecs, String cluster, String task_arn)
	{
		m_ecs = ecs;
		m_cluster = cluster;
		m_task_arn = task_arn;

		m_task_protection_desired_state = false;
		m_task_protection_current_state = false;
		m_task_last_protection_state_enabled_time = 0;
		
		m_request_for_protection_allowed = true;
		
		// One thread: the first run starts immediately, then each next run starts 60 s after the
		// previous one ends. The synchronized methods stop caller calls and scheduled runs from
		// interleaving.
		m_executor_service = new ScheduledThreadPoolExecutor(1); 
		m_executor_service.scheduleWithFixedDelay(
			this::updateTaskProtection, 
			0, 
			60, 
			TimeUnit.SECONDS);

		// The first scheduled run may start before this line. It returns at once, because the
		// desired and current states are both still false.
		updateTaskProtectionExpiryTime(TASK_DEFAULT_PROTECTION_EXPIRY_TIME_IN_MINUTES);
		
	}

	/**
	 * Give a new task protection expiry time in minutes.
	 * The function can only be executed if the task protection state is not
	 * yet enabled.
	 * @param protection_expires_in_minutes
	 */
	private
	synchronized 
	void updateTaskProtectionExpiryTime(int protection_expires_in_minutes)
	{
		// Refused while protection is active, because the renewal interval in use is derived from
		// the expiry.
		if (!m_task_protection_current_state)
		{
			m_task_protection_expires_in_minutes = protection_expires_in_minutes;
			// The expiry is clamped to 2..2880 and renewal is half of it, floored. Example: 120
			// gives renewal after 60, 5 gives 2, and 1 becomes 2 with renewal after 1.
			m_task_protection_expires_in_minutes = Math.max(m_task_protection_expires_in_minutes,2);
			// Limit the expiry time to at most 2880 minutes (48 hrs.)
			m_task_protection_expires_in_minutes = Math.min(m_task_protection_expires_in_minutes,2880);
			m_task_protection_renewal_in_minutes = Math.floorDiv(m_task_protection_expires_in_minutes, 2);
		}
		else
		{
			LogOutput.warningln("[AwsEcsTaskProtection] Could not update the task protection expiry time since we are already protecting the task.");
			LogOutput.warningln("[AwsEcsTaskProtection] The expiry time should be set before requesting task protection!");
		}
		return;
	}
	
	private 
	boolean equalEcsTaskArn(String task_arn_1,String task_arn_2)
	{
		// Only compare the part after the last slash, which identifies the ECS task itself
		int pos_1 = task_arn_1.lastIndexOf('/');
		// With no slash, lastIndexOf returns -1 and substring(0) keeps the whole string. A bare
		// task ID therefore matches a full ARN that ends in it.
		int pos_2 = task_arn_2.lastIndexOf('/');
		
		if (task_arn_1.substring(pos_1+1).equals(task_arn_2.substring(pos_2+1)))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * The actual task protection updating. 
	 * It checks whether the most current desired state is also the same state as 
	 * the current state.
	 * The function is also responsible for requesting for new protection time prior the
	 * protection expiry time is reached. 
	 */
	private 
	synchronized
	void updateTaskProtection()
	{
		
		try
		{
			if (!m_task_protection_desired_state && !m_task_protection_current_state)
			{
				/*
				 * Nothing to do
				 */
				return;
			}

			if (m_task_protection_desired_state)
			{
				// Once ECS has reported the task stopping, enabling is never requested again.
				// Disable requests are still sent.
				if (!m_request_for_protection_allowed)
				{
					LogOutput.debugln("[AwsEcsTaskProtection] We are no longer allowed to ask for task protection.");
					return;
				}
				
				// Example: renewal 60 min gives 3,600,000 − 20,000 ms, so protection is renewed
				// once 59 min 40 s have passed. A last-enabled time of 0 makes the first request
				// go out at once.
				if (m_task_last_protection_state_enabled_time +
						m_task_protection_renewal_in_minutes*60*1000L // Convert to milliseconds
						- 20*1000L // Introduce a safety window of 20 seconds. 
					> System.currentTimeMillis())
				{
					LogOutput.debugln("[AwsEcsTaskProtection] No need to prolong the task protection state right now");
					return;
				}
			}
			
			// The same request both enables and disables, depending on the desired state. The
			// expiry is sent either way.
			UpdateTaskProtectionRequest protection_request = 
					UpdateTaskProtectionRequest.builder()
						.cluster(m_cluster)
						.tasks(m_task_arn)
						.protectionEnabled(m_task_protection_desired_state)
						.expiresInMinutes(m_task_protection_expires_in_minutes)
						.build();
	
			// Service errors throw and are caught at the end. The current state is left unchanged,
			// so the next run retries.
			UpdateTaskProtectionResponse protection_response = m_ecs.updateTaskProtection(protection_request); 
			
			boolean task_protection_updated = false;
			for (ProtectedTask protected_task : protection_response.protectedTasks())
			{
				LogOutput.println("[AwsEcsTaskProtection] Updated protection state: "+protected_task);
				if (equalEcsTaskArn(protected_task.taskArn(),m_task_arn))
				{
					// Looks like we are receiving the same task protection state back as requested.
					// This means the state is successfully updated.
					if (protected_task.protectionEnabled().booleanValue() == m_task_protection_desired_state)
					{
						task_protection_updated = true;
					}
				}
			}
			if (!task_protection_updated)
			{
				// Can not find the task in the list. Probably there is a failure during the update requested. 
				String failure_reason = "<unknown>";
				for (Failure failure : protection_response.failures())
				{
					if (equalEcsTaskArn(failure.arn(),m_task_arn))
					{
						failure_reason = failure.reason();
					}
				}
				LogOutput.println("[AwsEcsTaskProtection] Task protection state is not successfully updated. Reason: "+failure_reason);
				// For this reason nothing further is requested to enable protection. Any other
				// failure is retried on the next run.
				if (failure_reason.equals("TASK_STOPPING_OR_STOPPED"))
				{
					LogOutput.println("[AwsEcsTaskProtection] "+
						"This task can no longer make new requests for task protection "+
						"since task needs to be shut down");
					m_request_for_protection_allowed = false;
				}
				return;
			}
			
			if (m_task_protection_desired_state)
			{
				LogOutput.println("[AwsEcsTaskProtection] Task protection is ENABLED for "+m_task_protection_expires_in_minutes+" minutes.");
				m_task_protection_current_state = true;
				// This timestamp drives the renewal check above, so it is set only after ECS
				// confirms.
				m_task_last_protection_state_enabled_time = System.currentTimeMillis();
			}
			else
			{
				LogOutput.println("[AwsEcsTaskProtection] Task protection is DISABLED");
				m_task_protection_current_state = false;
				m_task_last_protection_state_enabled_time = 0;
			}
		}
		catch (Exception e)
		{
			LogOutput.warningln("[AwsEcsTaskProtection] Task protection state updating failed: "+e.getMessage());
		}
	}

	/**
	 * Sets the task protection expiry time in minutes.
	 * 
	 * @param protection_expires_in_minutes Number of minutes a task protection lasts
	 */
	public 
	void setProtectionExpiryTime(int protection_expires_in_minutes)
	{
		// Not synchronized itself, but it delegates to a synchronized method.
		updateTaskProtectionExpiryTime(protection_expires_in_minutes);
		return;
	}	


	/**
	 * Set the desired state to true then kick of the updating.
	 */
	public 
	synchronized 
	void enableTaskProtection()
	{
		m_task_protection_desired_state = true;
		// Tries at once on the caller's thread, so the caller blocks on the ECS call while holding
		// the lock.
		updateTaskProtection();
		return;
	}
	
	/**
	 * Set the desired state to false then kick of the updating.
	 */
	public 
	synchronized
	void disableTaskProtection()
	{
		m_task_protection_desired_state = false;
		updateTaskProtection();
		return;
	}

	/**
	 * Close the enabled protection and stop the updating service.
	 */
	public 
	void close()
	{
		// Disables first, synchronously, then stops scheduling. shutdown() lets a run already in
		// progress finish.
		disableTaskProtection();
		m_executor_service.shutdown();
		return;
	}

}
