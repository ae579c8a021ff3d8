/*
 * Checked exception that is not an IOException, built from a message or from a cause.
 */
package nl.garlerio.Communication;

public class InputOutputStreamException extends Exception {
    public InputOutputStreamException(String s) {
        super(s);
    }

    public InputOutputStreamException(Exception e) {
        super(e);
    }
}
