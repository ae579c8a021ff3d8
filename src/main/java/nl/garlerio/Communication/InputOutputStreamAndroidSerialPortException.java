/*
 * IOException type for serial stream failures, built from a message or by wrapping another
 * exception.
 */
package nl.garlerio.Communication;

import java.io.IOException;

public class InputOutputStreamAndroidSerialPortException extends IOException {
    public InputOutputStreamAndroidSerialPortException(String s) {
        super(s);
    }

    public InputOutputStreamAndroidSerialPortException(Exception e) {
        super(e);
    }
}
