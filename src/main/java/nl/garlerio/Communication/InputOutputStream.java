/*
 * Pairs an input and an output stream behind one object, with a text description used by toString.
 * Subclasses supply the streams and may override cleanup, which close runs after closing both
 * streams. close does its work at most once, and isClosed detects a dead input stream by probing
 * it and then closing the pair.
 */
package nl.garlerio.Communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputOutputStream {
    private InputStream m_input_stream;
    private OutputStream m_output_stream;
    private String m_description;
    volatile private boolean m_closed = false;

    /**
     * Leaves both streams null; they must be set before flush, read, write or close.
     */
    public InputOutputStream() throws IOException {
    }

    public InputOutputStream(InputStream is, OutputStream os) throws IOException {
        this();
        setInputStream(is);
        setOutputStream(os);
        setDescription("Undefined");
    }

    public void setDescription(String description) {
        m_description = description;
    }

    @Override
    public String toString() {
        return m_description;
    }

    public void setInputStream(InputStream inputStream) throws IOException {
        m_input_stream = inputStream;
    }

    public InputStream getInputStream() {
        return m_input_stream;
    }

    public void setOutputStream(OutputStream outputStream) throws IOException {
        m_output_stream = outputStream;
    }

    public OutputStream getOutputStream() {
        return m_output_stream;
    }

    /**
     * Discards as many bytes as available reports at call time, then flushes output; with 3 bytes
     * waiting it reads 3 and returns true, and with none it returns false.
     */
    public boolean flush() throws IOException {
        boolean data_available = false;
        int bytes_available = m_input_stream.available();

        if (bytes_available > 0) {
            for (int i = 0; i < bytes_available; ++i) {
                m_input_stream.read();
            }

            data_available = true;
        }

        m_output_stream.flush();
        return data_available;
    }

    public int read() throws IOException {
        return m_input_stream.read();
    }

    public void write(byte[] bytes) throws IOException {
        m_output_stream.write(bytes);
    }

    public void write(String string) throws IOException {
        // Encodes with the platform default charset.
        m_output_stream.write(string.getBytes());
    }

    synchronized public void close() throws IOException {
        if(m_closed) {
            return;
        }

        // The flag is set before the streams are closed, so a stream whose close calls back into
        // this method returns at once.
        m_closed = true;
        // Each step is tried even if an earlier one fails, and the failures are reported as one
        // IOException at the end.
        boolean exception_thrown = false;

        try{
            m_input_stream.close();}
        catch(IOException e){exception_thrown = true;}

        try{m_output_stream.close();}
        catch(IOException e){exception_thrown = true;}

        try{
            cleanup();}
        catch(IOException e){exception_thrown = true;}

        if (exception_thrown)
            throw new IOException("Error occured while closing and cleaning up the in/output streams");
    }

    synchronized public boolean isClosed() {
        if(!m_closed) {
            try {
                m_input_stream.available();
            } catch (IOException e) {
                try{close();}
                catch(IOException closeException){}
            }
        }

        return m_closed;
    }

    protected void cleanup() throws IOException {
    }
}
