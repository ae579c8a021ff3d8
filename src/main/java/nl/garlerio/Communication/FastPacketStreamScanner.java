/*
 * Splits a byte stream into messages framed by '<' and '>', returning each as a string with both
 * markers kept. hasNext reads and stores one message, and next hands it out and clears it, calling
 * hasNext itself when nothing is stored; both are synchronized on the scanner.
 */
package nl.garlerio.Communication;

import java.io.IOException;
import java.io.InputStream;

public class FastPacketStreamScanner {
    static public final char SOT = '<'; // messages start
    static public final char EOT = '>'; // messages end
    private StringBuilder m_sb;
    private InputStream m_in;
    private volatile String m_available_string;

    public FastPacketStreamScanner(InputStream in) {
        m_sb = new StringBuilder();
        m_in = in;
        m_available_string = null;
    }

    /**
     * Skips bytes up to the next '<', then gathers bytes up to '>'; for input "xx<abc>yy" it
     * stores "<abc>" and leaves "yy" unread. Each byte becomes one char, and each call replaces
     * any message already stored.
     */
    synchronized public boolean hasNext() throws IOException {
        m_sb.append(SOT);

        // skip everything up to the start of the next message
        while(!Thread.currentThread().isInterrupted()) {
            int c = m_in.read();

            if (c == -1) {
                return false;
            } else if (c == SOT) {
                break;
            }
        }

        // collect the message body up to the end marker
        while (!Thread.currentThread().isInterrupted()) {
            int c = m_in.read();
            if (c == -1) {
                return false;
            } else if (c == EOT) {
                break;
            }
            m_sb.append((char) c);
        }

        m_sb.append(EOT);
        m_available_string = m_sb.toString();
        m_sb.setLength(0);
        return true;
    }

    synchronized public String next() throws IOException {
        // Throws when nothing is stored and hasNext reaches the end of the stream.
        if (m_available_string == null && hasNext() == false)
            throw new IOException("The end of the stream is reached, did the connection close?");

        String retval = m_available_string;
        m_available_string = null;
        return retval;
    }
}
