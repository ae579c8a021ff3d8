/*
 * Creates task protection only in an ECS context: ECS_AGENT_URI must be non-empty and the
 * container metadata must load, after which an EcsClient and an AwsEcsTaskProtection for that
 * cluster and task ARN are built. Any other outcome, including an exception, nulls all references,
 * so every public method then does nothing.
 */
package nl.garlerio.Utils;

import software.amazon.awssdk.services.ecs.EcsClient;

/**
 * Factory for creating the AWS task protection application interface object in case ECS agent variables exist.
 */
public class AwsEcsTaskManager
{

	private AwsEcsContainerMetadata m_container_metadata;
	private EcsClient m_ecs;
	private AwsEcsTaskProtection m_task_protection;
	
	public
	AwsEcsTaskManager()
	{
		try
		{
			if (EnvironmentVariables.getStringVariable("ECS_AGENT_URI","").length() > 0)
			{
				LogOutput.println("[AwsTaskProtectionManager] We are running in AWS ECS context.");
				m_container_metadata = new AwsEcsContainerMetadata();
				if (m_container_metadata.isAvailable())
				{
					m_ecs = EcsClient.builder().build();
					m_task_protection = new AwsEcsTaskProtection(m_ecs,
						m_container_metadata.getCluster(),
						m_container_metadata.getTaskARN());
				}
				else
				{
					resetReferences();
				}
			}
			else
			{
				LogOutput.println("[AwsTaskProtectionManager] We are NOT running in AWS ECS context.");
				resetReferences();
			}
		}
		catch (Exception e)
		{
			resetReferences();
			LogOutput.errorln("[AwsTaskProtectionManager] "+e.getMessage());
			LogOutput.errorln("[AwsTaskProtectionManager] Initialization failed! Task protection is not possible");
		}
	}
	
	private
	void resetReferences()
	{
		m_container_metadata = null;
		m_ecs = null;
		m_task_protection = null;
	}
	
	public
	void setTaskProtectionExpiryTimeInMinutes(int expiry_time_in_minutes)
	{
		// The protection object ignores a new expiry once protection is enabled, so set it before
		// enableTaskProtection.
		if (m_task_protection != null)
		{
			m_task_protection.setProtectionExpiryTime(expiry_time_in_minutes);
		}
	}	

	public 
	void enableTaskProtection()
	{
		if (m_task_protection != null)
		{
			m_task_protection.enableTaskProtection();
		}
	}
	
	public 
	void disableTaskProtection()
	{
		if (m_task_protection != null)
		{
			m_task_protection.disableTaskProtection();
		}
	}
	
	public 
	void close()
	{
		// Protection closes first because it disables protection through m_ecs, which must still
		// be open.
		if (m_task_protection != null)
		{
			m_task_protection.close();
		}
		if (m_ecs != null)
		{
			m_ecs.close();
		}
	}
	
}
