package example;

import com.ixtetra.PassThroughClientLibrary.ClientCommandThread;
import com.ixtetra.PassThroughClientLibrary.ClientThread;

import java.util.Arrays;

import standin.ConnectorStandIn;
import standin.PtServerStandIn;

/**
 * The client library as another client uses it: a ClientThread bridges a connector stream (the
 * connector stand-in on an in-memory stream pair) to the PT server stand-in on 127.0.0.1:46329, and
 * the Java ClientCommandThread answers the commands the server sends. Settings: -Dseconds=5
 * -Dserial=00A1B2C3 -Dcommands=1,2,99 (command:arg1:payload hex, or @file).
 */
public class LibraryExample
{
    public static void main(String[] args) throws Exception
    {
        String commands = System.getProperty("commands", "1,2,99");
        try (PtServerStandIn server = new PtServerStandIn("127.0.0.1", System.out, 46329)) {
            ConnectorStandIn.Channel toConnector = new ConnectorStandIn.Channel();
            ConnectorStandIn.Channel fromConnector = new ConnectorStandIn.Channel();
            new ConnectorStandIn(System.getProperty("serial", "00A1B2C3")).start(toConnector.in, fromConnector.out);

            ClientThread client = new ClientThread(fromConnector.in, toConnector.out);
            client.setDescription("example");
            client.connect("127.0.0.1", 46329);
            System.out.println("Connector identifier: " + client.getConnectorIdentifier());
            client.start();
            new ClientCommandThread(client).start();

            server.sendCommands(Arrays.asList(commands.split(",")), 10000);
            Thread.sleep(Integer.getInteger("seconds", 5) * 1000L);
            client.setShutdown(true);
            client.join();
            System.out.println("Client finished: " + client.isFinished() + ", error: " + client.getClientException());
        }
        System.exit(0);
    }
}
