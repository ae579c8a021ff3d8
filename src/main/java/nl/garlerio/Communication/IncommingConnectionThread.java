/*
 * Accepts TCP connections on one port in its own thread and queues each accepted socket, wrapped,
 * for another thread to pick up through getNewConnection. close shuts the listening socket, which
 * ends the accept loop through the exception path.
 */
package nl.garlerio.Communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeQueue;

public class IncommingConnectionThread extends Thread {
    private ServerSocket m_server_socket;
    private int m_port;
    private ThreadSafeQueue<InputOutputStreamSocket> m_io_stream_queue;

    public IncommingConnectionThread(int port) throws IOException {
        m_port = port;
        m_io_stream_queue = new ThreadSafeQueue<InputOutputStreamSocket>();
        m_server_socket = new ServerSocket();
    }

    public void run() {
        try {
            // Address reuse has to be set before bind to take effect, which is why the constructor
            // creates the socket unbound.
            m_server_socket.setReuseAddress(true);
            m_server_socket.bind(new InetSocketAddress(m_port));

            // The interrupt flag is checked only between connections; a thread blocked in accept
            // is stopped by close, whose socket error lands in the catch below.
            while(!Thread.currentThread().isInterrupted()) {
                Socket socket = m_server_socket.accept();
                InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
                LogOutput.debugln("Incoming connection accepted from ["
                        + socketAddress.getHostName()
                        + ":" + socketAddress.getPort()
                        + "]");
                m_io_stream_queue.add(new InputOutputStreamSocket(socket));
            }
        }
        catch(Exception e) {
            LogOutput.errorln("Accepting incoming connection on port: " + m_port + " failed", e);
        }
    }

    public InputOutputStreamSocket getNewConnection() {
        return m_io_stream_queue.poll();
    }

    public void close() {
        try {
            m_server_socket.close();
        } catch (IOException e) {
            LogOutput.errorln("Closing incomming connection socket", e);
        }
    }
}
