/*
 * Reads the ECS task metadata once, during construction. When ECS_CONTAINER_METADATA_URI_V4 holds
 * a non-empty value, readContainerMetaData issues a GET on that address plus "/task" and keeps the
 * JSON object parsed from a 200 reply. The success flag set here gates every later lookup, so
 * getCluster and getTaskARN return an empty string when the variable is unset, the request fails
 * or the key is missing. No exception leaves the constructor; failures are only logged.
 */
package nl.garlerio.Utils;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public 
class AwsEcsContainerMetadata 
{
	private JsonObject m_ecs_container_metadata;
	private boolean m_successfully_initialized;
	private String m_ecs_container_metadata_uri_v4;

	public AwsEcsContainerMetadata()
	{
		m_successfully_initialized = false;
		
		try
		{
			m_ecs_container_metadata_uri_v4  = EnvironmentVariables.getStringVariable(
				"ECS_CONTAINER_METADATA_URI_V4",
				"",
				"ECS Container metadata endpoint address (string)",
				false );
			
			// The empty default stands for an absent variable, so no request is made and the flag
			// stays false.
			if (m_ecs_container_metadata_uri_v4.length() > 0)
			{
				m_successfully_initialized = readContainerMetaData();
			}
			else
			{
				LogOutput.infoln("[AwsEcsContainerMetadata] No AWS ECS container meta data endpoint " + 
					"defined at [ECS_CONTAINER_METADATA_URI_V4], continuing without access to " + 
					"container meta data");
			}
		}
		catch(Exception e)
		{
			m_successfully_initialized = false;
			LogOutput.warningln("[AwsEcsContainerMetadata] Could not initialize the AWS ECS " +
				"container metadata: " + e.getMessage());
		}
		
		return;
	}
	
	private
	boolean readContainerMetaData()
	{
		try
		{
			String url = m_ecs_container_metadata_uri_v4 + "/task";
			LogOutput.debugln("[AwsEcsContainerMetadata] Attempt to read container meta data from [" + url + "]");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			
			// The status is read before the body; a status of 400 or above makes getInputStream
			// throw, so that case ends in the catch below with only a generic error.
			int responseCode = connection.getResponseCode();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuilder jsonString = new StringBuilder();

			while ((inputLine = reader.readLine()) != null)
			{
			    jsonString.append(inputLine);
			}
			reader.close();
			connection.disconnect();

			// The body is read whatever the status, but only a 200 body is parsed; a parse failure
			// also returns false through the catch.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				m_ecs_container_metadata = Json.parse(jsonString.toString()).asObject();
				LogOutput.debugln("[AwsEcsContainerMetadata] Successfully read container meta data from [" + url + "]");
				return true; 
			}
			else
			{
				LogOutput.errorln("[AwsEcsContainerMetadata] Failed to read the container meta data. Got status response [" + responseCode + "]: " + connection.getResponseMessage());
				return false;
			}
			
		}
		catch (Exception e)
		{
			LogOutput.errorln("[AwsEcsContainerMetadata] Failed to read the container meta data");
			return false;
		}
	}
	
	public 
	boolean isAvailable()
	{
		return(m_successfully_initialized);
	}

	private 
	String getVariable(String variable_name)
	{
		
		if (!m_successfully_initialized)
		{
			return "";
		}
		
		try
		{
			// A missing key yields the empty default, and any lookup exception is logged and also
			// returns an empty string.
			return(m_ecs_container_metadata.getString(variable_name, ""));
		}
		catch (Exception e)
		{
			LogOutput.warningln("[AwsEcsContainerMetadata] Could not lookup variable '" + variable_name + "': " + e.getMessage());
			return("");
		}
	}
	
	public 
	String getCluster()
	{
		return getVariable("Cluster");
	}
	
	public 
	String getTaskARN()
	{
		return getVariable("TaskARN");
	}


}
