package standin;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AWS ECS task metadata endpoint and the ECS control plane (servers that command
 * other machines, not rebuilt here), on 127.0.0.1. It serves the task metadata document (Cluster,
 * TaskARN) at {metadata URI}/task, or fails it with 500 when told to, and answers
 * UpdateTaskProtection with the protection state it was asked for, recording each request.
 */
public class EcsStandIn implements Closeable
{
    private final HttpServer m_server;
    private final String m_cluster;
    private final String m_task_arn;
    private final List<JsonObject> m_requests = new CopyOnWriteArrayList<>();
    private volatile boolean m_metadata_fails;

    public EcsStandIn(String cluster, String taskArn) throws IOException
    {
        m_cluster = cluster;
        m_task_arn = taskArn;
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/v4/task", this::metadata);
        m_server.createContext("/", this::updateTaskProtection);
        m_server.start();
    }

    private void metadata(HttpExchange exchange) throws IOException
    {
        JsonObject task = new JsonObject().add("Cluster", m_cluster).add("TaskARN", m_task_arn);
        reply(exchange, m_metadata_fails ? 500 : 200, m_metadata_fails ? "{}" : task.toString());
    }

    private void updateTaskProtection(HttpExchange exchange) throws IOException
    {
        JsonObject request = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).asObject();
        m_requests.add(request);
        boolean enabled = request.getBoolean("protectionEnabled", false);
        JsonArray tasks = new JsonArray();
        for (var arn : request.get("tasks").asArray()) {
            JsonObject task = new JsonObject().add("taskArn", arn.asString()).add("protectionEnabled", enabled);
            if (enabled) task.add("expirationDate", System.currentTimeMillis() / 1000 + 60L * request.getInt("expiresInMinutes", 120));
            tasks.add(task);
        }
        reply(exchange, 200, new JsonObject().add("protectedTasks", tasks).add("failures", new JsonArray()).toString());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The base address, for the SDK's ECS endpoint setting and ECS_AGENT_URI. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    /** The value for ECS_CONTAINER_METADATA_URI_V4. */
    public String getMetadataUri()
    {
        return getUrl() + "/v4";
    }

    public void setMetadataFails(boolean fails)
    {
        m_metadata_fails = fails;
    }

    /** The UpdateTaskProtection requests received, oldest first. */
    public List<JsonObject> getRequests()
    {
        return m_requests;
    }

    @Override
    public void close()
    {
        m_server.stop(0);
    }
}
