/*
 * Tests the task metadata lookup and task protection against a local EcsStandIn server, which
 * serves container metadata and records every protection request it receives as a JsonObject.
 * Before each test, environment variables point the agent URI, the metadata URI and the ECS
 * endpoint at that server and supply a region and credentials. After each test the server is
 * closed and the two URI variables are removed. The tests then read ecs.getRequests() to see how
 * many requests AwsEcsTaskManager sent, and with which fields.
 */
package nl.garlerio.Utils;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.EcsStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Task protection through AwsEcsTaskManager, with the ECS stand-in as metadata endpoint and
 * control plane.
 */
public class AwsEcsTest
{
    /**
     * The server reports this task ARN in its metadata, and every protection request must name
     * this same task.
     */
    private static final String TASK_ARN = "arn:aws:ecs:us-east-1:000000000000:task/obd/0f1e2d3c";
    private EcsStandIn ecs;

    @Before
    public void pointTheSettingsAtTheStandIn() throws Exception
    {
        ecs = new EcsStandIn("obd", TASK_ARN);
        // Setting ECS_AGENT_URI is what lets the manager send requests; the second test removes it
        // and expects nothing to be sent.
        Environment.set("ECS_AGENT_URI", ecs.getUrl() + "/api/agent");
        Environment.set("ECS_CONTAINER_METADATA_URI_V4", ecs.getMetadataUri());
        Environment.set("AWS_ENDPOINT_URL_ECS", ecs.getUrl());
        Environment.set("AWS_REGION", "us-east-1");
        Environment.set("AWS_ACCESS_KEY_ID", "local");
        Environment.set("AWS_SECRET_ACCESS_KEY", "local");
    }

    @After
    public void stop() throws Exception
    {
        ecs.close();
        // Only the two URI variables are removed; the region, credentials and endpoint stay set
        // for the rest of the JVM.
        Environment.set("ECS_AGENT_URI", null);
        Environment.set("ECS_CONTAINER_METADATA_URI_V4", null);
    }

    @Test
    public void protectionIsEnabledRenewedDisabledAndClosed() throws Exception
    {
        AwsEcsContainerMetadata metadata = new AwsEcsContainerMetadata();
        assertEquals("obd", metadata.getCluster());
        assertEquals(TASK_ARN, metadata.getTaskARN());

        AwsEcsTaskManager manager = new AwsEcsTaskManager();
        manager.setTaskProtectionExpiryTimeInMinutes(1);
        manager.enableTaskProtection();
        JsonObject enable = ecs.getRequests().get(0);
        assertTrue(enable.getBoolean("protectionEnabled", false));
        // With the expiry set to 1 minute, the request asks for 2 minutes. It also names the
        // cluster and task taken from the metadata.
        assertEquals(2, enable.getInt("expiresInMinutes", 0));
        assertEquals("obd", enable.getString("cluster", ""));
        assertEquals(TASK_ARN, enable.get("tasks").asArray().get(0).asString());

        manager.enableTaskProtection();
        // A second enable made straight after the first sends nothing.
        assertEquals("no renewal before half the expiry time", 1, ecs.getRequests().size());
        // The 41-second wait goes past half of the one-minute setting, after which the next enable
        // is expected to send a renewal. This makes the test slow.
        Thread.sleep(41000);
        manager.enableTaskProtection();
        assertEquals(2, ecs.getRequests().size());
        assertTrue(ecs.getRequests().get(1).getBoolean("protectionEnabled", false));

        // Disabling sends the third request. The following enable sends a fourth because
        // protection is off again, and close sends a fifth that disables it.
        manager.disableTaskProtection();
        assertFalse(ecs.getRequests().get(2).getBoolean("protectionEnabled", true));
        manager.enableTaskProtection();
        manager.close();
        assertEquals(5, ecs.getRequests().size());
        assertFalse(ecs.getRequests().get(4).getBoolean("protectionEnabled", true));
    }

    @Test
    public void nothingIsAskedOutsideEcsOrWithoutMetadata() throws Exception
    {
        // While the metadata endpoint fails, enabling protection sends nothing, and the metadata
        // reports itself unavailable.
        ecs.setMetadataFails(true);
        AwsEcsTaskManager withoutMetadata = new AwsEcsTaskManager();
        withoutMetadata.enableTaskProtection();
        assertFalse(new AwsEcsContainerMetadata().isAvailable());

        ecs.setMetadataFails(false);
        // With metadata working but ECS_AGENT_URI removed, neither enable nor close sends
        // anything, so the request list stays empty across both cases.
        Environment.set("ECS_AGENT_URI", null);
        AwsEcsTaskManager outside = new AwsEcsTaskManager();
        outside.enableTaskProtection();
        outside.close();

        assertTrue(ecs.getRequests().isEmpty());
    }
}
