package standin;

import com.ixtetra.PassThroughClientLibrary.ClientDefines;
import com.ixtetra.PassThroughClientLibrary.ClientMessage;
import com.ixtetra.PassThroughClientLibrary.ClientMessageClientCommand;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import nl.garlerio.Communication.FastPacketStreamScanner;
import nl.garlerio.Utils.Conversion;

/**
 * Stand-in for the pass-through server (a server that commands other machines, not rebuilt here).
 * It listens on the given ports, sends the client commands it is given as type-10 frames to every
 * open connection, and prints every packet it receives, decoded as a ClientMessage where it is one.
 */
public class PtServerStandIn implements Closeable
{
    private final List<ServerSocket> m_server_sockets = new ArrayList<>();
    private final Map<Socket, Long> m_connections = new ConcurrentHashMap<>();
    private final List<String> m_received = new CopyOnWriteArrayList<>();
    private final PrintStream m_log;

    public PtServerStandIn(String host, PrintStream log, int... ports) throws IOException
    {
        m_log = log;
        for (int port : ports) {
            ServerSocket serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
            m_server_sockets.add(serverSocket);
            daemon(() -> accept(serverSocket));
        }
    }

    private static void daemon(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "pt server stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(ServerSocket serverSocket)
    {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                m_connections.put(socket, System.currentTimeMillis());
                daemon(() -> receive(socket));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void receive(Socket socket)
    {
        try {
            FastPacketStreamScanner scanner = new FastPacketStreamScanner(socket.getInputStream());
            while (true) {
                String packet = scanner.next();
                m_received.add(packet);
                m_log.println("PT server received " + describe(packet));
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            m_connections.remove(socket);
        }
    }

    /**
     * A packet as text: its client message where the stream (type 1 or 10) holds one.
     */
    public static String describe(String packet)
    {
        ClientMessage message = decode(packet);
        return message == null ? packet : message.toString();
    }

    /**
     * The client message in a packet of stream type 1 or 10, or null.
     */
    public static ClientMessage decode(String packet)
    {
        try {
            byte[] stream = Conversion.fromHexString(packet.substring(1, packet.indexOf('|')));
            if (stream[0] != ClientDefines.STREAM_PLAIN && stream[0] != ClientDefines.STREAM_CLIENT_MESSAGE_PLAINTEXT) return null;
            return ClientMessage.fromBytes(Conversion.subByteArray(stream, 1));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Waits until a connection has stayed open for half a second (the port scan's close at once).
     */
    public boolean awaitClient(long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (long since : m_connections.values()) {
                if (System.currentTimeMillis() - since >= 500) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Sends a client command (source server, destination client) to every open connection.
     */
    public void sendCommand(int command, int arg1, byte[] payload) throws IOException
    {
        ClientMessageClientCommand message = new ClientMessageClientCommand((short) command, payload);
        message.setArg1(arg1);
        m_log.println("PT server sends " + message);
        sendPacket(ConnectorStandIn.frame(message));
    }

    public void sendPacket(String packet) throws IOException
    {
        for (Socket socket : m_connections.keySet()) {
            try {
                socket.getOutputStream().write(packet.getBytes());
            } catch (IOException e) {
                m_connections.remove(socket);
            }
        }
    }

    /**
     * Waits for a received client message that matches, from the client's side; null when none
     * came.
     */
    public ClientMessage awaitMessage(Predicate<ClientMessage> match, long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (String packet : m_received) {
                ClientMessage message = decode(packet);
                if (message != null && message.getSource() == ClientDefines.ENTITY_CLIENT && match.test(message)) return message;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * The port the first listening socket is bound to (a port given as 0 is chosen by the system).
     */
    public int getLocalPort()
    {
        return m_server_sockets.get(0).getLocalPort();
    }

    public int getConnectionCount()
    {
        return m_connections.size();
    }

    public List<String> getReceived()
    {
        return m_received;
    }

    /**
     * Parses "command[:arg1[:payload hex]]", e.g. "17:1:414243".
     */
    public void sendCommand(String spec) throws IOException
    {
        String[] parts = spec.trim().split(":");
        sendCommand(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0,
                parts.length > 2 ? Conversion.fromHexString(parts[2]) : new byte[0]);
    }

    /**
     * Sends the commands (given as arguments, or read one a line from a file named with @) once a
     * client stays connected, one a second.
     */
    public void sendCommands(List<String> specs, long timeoutMillis) throws IOException, InterruptedException
    {
        if (!awaitClient(timeoutMillis)) {
            m_log.println("PT server: no client connected");
            return;
        }
        for (String spec : specs) {
            if (spec.startsWith("@")) {
                sendCommands(Files.readAllLines(Paths.get(spec.substring(1))), timeoutMillis);
            } else if (!spec.isBlank()) {
                sendCommand(spec);
                Thread.sleep(1000);
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        for (ServerSocket serverSocket : m_server_sockets) serverSocket.close();
        for (Socket socket : m_connections.keySet()) socket.close();
    }
}
