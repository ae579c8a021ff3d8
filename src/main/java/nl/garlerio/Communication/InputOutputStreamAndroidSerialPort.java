/*
 * Exposes a USB serial port as the input and output streams of InputOutputStream. A background
 * reader thread pulls chunks from the port into a queue and keeps a count of unread bytes; read
 * takes chunks from the queue one byte at a time, while writes go straight to the port. Closing
 * either stream closes the whole object, whose cleanup interrupts the reader and closes the port.
 */
package nl.garlerio.Communication;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeQueue;

public class InputOutputStreamAndroidSerialPort extends InputOutputStream {
    private UsbSerialPort m_serial_port;
    private InputStreamAndroidSerialPort m_android_serial_input_stream;
    /**
     * Position and length within the chunk being read; they are held by the outer object but read
     * and reset by the inner input stream.
     */
    private int m_buffer_pos = 0;
    private int m_buffer_len = 0;
    private byte[] m_buffer;

    public InputOutputStreamAndroidSerialPort(UsbSerialPort serialPort) throws IOException {
        super();
        this.m_serial_port = serialPort;

        // Construction fails when the port reports an empty serial string; that string later
        // becomes the description.
        if (m_serial_port.getSerial().isEmpty()) {
            throw new InputOutputStreamAndroidSerialPortException("Serial port must be opened first [" + m_serial_port.getSerial() + "]");
        }

        m_android_serial_input_stream = new InputStreamAndroidSerialPort();
        // The super calls bypass this class's setInputStream override, which always throws; the
        // reader thread starts inside the input stream's constructor.
        super.setInputStream(m_android_serial_input_stream);
        super.setOutputStream(new OutputStreamAndroidSerialPort());
        super.setDescription(m_serial_port.getSerial());
    }

    @Override
    protected void cleanup() throws IOException {
        // The reader is interrupted before the port is closed and the field cleared; getSerialPort
        // returns null afterwards.
        m_android_serial_input_stream.cleanup();
        if (m_serial_port != null) {
            m_serial_port.close();
            m_serial_port = null;
        }
    }

    public UsbSerialPort getSerialPort() {
        return m_serial_port;
    }

    @Override
    public void setInputStream(InputStream is) throws IOException {
        throw new InputOutputStreamAndroidSerialPortException("Can not set the input stream of an InputOutputStreamSerialPort object");
    }

    public void setOutputStream(InputStream is) throws IOException {
        throw new InputOutputStreamAndroidSerialPortException("Can not set the output stream of an InputOutputStreamSerialPort object");
    }

    private class InputStreamAndroidSerialPort extends InputStream {
        private ThreadSafeQueue<byte[]> m_read_queue;
        private AtomicInteger m_bytes_available = new AtomicInteger();
        private AndroidSerialPortReader m_android_serial_port_reader;

        /**
         * Runs until interrupted or until a port read fails or returns nothing, then marks itself
         * finished.
         */
        private class AndroidSerialPortReader extends Thread {
            private byte[] m_read_buffer = new byte[8192];
            private volatile Exception m_exception = null;
            private volatile boolean m_finished = false;

            public AndroidSerialPortReader() {
                super();
            }

            public void run() {
                try {
                    // Thread.interrupted is static and clears the flag of the current thread,
                    // which is the reader itself here.
                    while(!Thread.currentThread().interrupted()) {
                        int bytes_read = m_serial_port.read(m_read_buffer, 0);

                        // A result below 1 ends the reader as a closed port; only the end marker
                        // below is an empty chunk.
                        if(bytes_read < 1) {
                            throw new IOException("AndroidSerialPort is closed");
                        }

                        // The read buffer is reused for every port read, so each chunk is copied
                        // out at its own length before being queued.
                        m_read_queue.put(Arrays.copyOf(m_read_buffer, bytes_read));
                        m_bytes_available.addAndGet(bytes_read);
                    }
                }
                catch(Exception e) {
                    // The error is kept for validateReaderThread to rethrow on a read past the
                    // queued chunks or on the next available call.
                    m_exception = e;
                }

                m_finished = true;
                // The empty end marker wakes a read() waiting on the queue.
                m_read_queue.offer(new byte[0]);
            }

            public Exception getException() {
                return m_exception;
            }

            public boolean isFinished() {
                return m_finished;
            }
        }

        /**
         * Resets the outer read position so that the first read takes a chunk from the queue.
         */
        public InputStreamAndroidSerialPort() {
            super();
            m_buffer_pos = 0;
            m_buffer_len = 0;
            m_read_queue = new ThreadSafeQueue<byte[]>();
            m_android_serial_port_reader = new AndroidSerialPortReader();
            m_android_serial_port_reader.start();
        }

        @Override
        public void close()
                throws IOException {
            LogOutput.debugln("closing AndroidSerialPortInputStream ");
            // Closing this stream closes the whole object; the outer close has already set its
            // closed flag when it calls back here, so the round trip stops there.
            InputOutputStreamAndroidSerialPort.this.close();
        }

        public void cleanup() {
            m_android_serial_port_reader.interrupt();
        }

        /**
         * Throws only once the reader has finished with a recorded error; a reader still running,
         * or one that ended without error, passes.
         */
        public void validateReaderThread() throws IOException {
            if(m_android_serial_port_reader.isFinished()) {
                if(m_android_serial_port_reader.getException() != null) {
                    throw new InputOutputStreamAndroidSerialPortException(m_android_serial_port_reader.getException());
                }
            }
        }

        /**
         * Serves bytes from the current chunk and takes the next chunk from the queue when it is
         * used up, waiting while the queue is empty. Every failure, including an interrupted wait,
         * reaches the caller as InputOutputStreamAndroidSerialPortException.
         */
        synchronized public int read() throws IOException {
            try {
                if (m_buffer_pos >= m_buffer_len) {
                    m_buffer = m_read_queue.take();
                    m_buffer_len = m_buffer.length;

                    if (m_buffer_len == 0) {
                        // Chunks queued before the end are read first; then the reader's error.
                        // The marker goes back, so every later read ends here too.
                        m_read_queue.offer(m_buffer);
                        validateReaderThread();
                        throw new InputOutputStreamAndroidSerialPortException("AndroidSerialPort closed");
                    }

                    m_buffer_pos = 0;
                }

                // Each byte taken lowers the count that available reports.
                m_bytes_available.decrementAndGet();

                // Masking returns the byte as 0 to 255, so byte 0xF0 gives 240 rather than -16; -1
                // is never returned, because the end is reported by an exception.
                return m_buffer[m_buffer_pos++] & 0xFF;
            } catch (Exception e) {
                throw new InputOutputStreamAndroidSerialPortException(e);
            }
        }

        public int available() throws IOException {
            validateReaderThread();

            // Counts bytes queued or left in the current chunk and not yet read, even after the
            // reader has ended without error.
            return m_bytes_available.get();
        }

        /**
         * Gives two uppercase hex digits per byte, high nibble first; {0x0A, 0xFF} becomes "0AFF".
         */
        public String toHexString(byte[] bytes) {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            int len = bytes.length;
            char[] hexChars = new char[len * 2];
            for ( int j = 0; j < len; j++ ){
                int v = bytes[ j ] & 0xFF;
                hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
                hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F ];
            }
            return new String(hexChars);
        }
    }

    private class OutputStreamAndroidSerialPort extends OutputStream {

        public OutputStreamAndroidSerialPort() {
            super();
        }

        @Override
        public void close()
                throws IOException {
            LogOutput.debugln("closing AndroidSerialPortOutputStream");
            InputOutputStreamAndroidSerialPort.this.close();
        }

        public void write(int b) throws IOException {
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)b;
                // Sends one byte with a timeout argument of 1000; any result other than one byte
                // written counts as failure.
                int bytesWritten = m_serial_port.write(buffer, 1000);
                if (bytesWritten != 1)
                    throw new InputOutputStreamAndroidSerialPortException("sending to serial port failed");
            } catch (Exception e) {
                throw new InputOutputStreamAndroidSerialPortException(e);
            }
        }


        public void write(byte[] b) throws IOException {
            try {
                // A short write counts as failure; InputOutputStream.write reaches the port
                // through this method.
                int bytesWritten = m_serial_port.write(b, 1000);
                if (bytesWritten != b.length)
                    throw new InputOutputStreamAndroidSerialPortException("sending to serial port failed");
            } catch (Exception e) {
                throw new InputOutputStreamAndroidSerialPortException(e);
            }
        }

        /**
         * Offset writes are refused, so callers must pass whole arrays to write(byte[]).
         */
        public void write(byte[] b, int off, int len) throws IOException {
            throw new InputOutputStreamAndroidSerialPortException("write function not supported");
        }

        /**
         * Same hex formatting as the input stream's toHexString.
         */
        public String toHexString(byte[] bytes) {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            int len = bytes.length;
            char[] hexChars = new char[len * 2];
            for ( int j = 0; j < len; j++ ){
                int v = bytes[ j ] & 0xFF;
                hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
                hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F ];
            }
            return new String(hexChars);
        }

    }
}
